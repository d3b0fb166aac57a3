/*
 * Builds and posts the single ongoing notification for screen sharing, reading the context,
 * config, connection state and mirroring state from the ScreenShare singleton. A shared instance
 * holds the notification manager, the device name set through init, and an optional listener and
 * factory. The show methods first decide whether anything should appear, then either hand off to
 * the factory or build a notification for the running API level; addAction adds the start or stop
 * and open-app buttons. Every notification, including the foreground-service one, uses the fixed
 * id 1024, so each post replaces the previous one and dismissNotification removes whichever is
 * showing.
 */
package com.evrebex.maxhub.screensharesdk.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.evrebex.maxhub.mobile.modules.R;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.status.ConnectStatus;

/**
 * 投屏中的通知栏
 */
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";

    /**
     * The start and stop buttons broadcast intents that carry these actions.
     */
    public static final String ACTION_START_MIRROR = "action_start_mirror";
    public static final String ACTION_STOP_MIRROR = "action_stop_mirror";

    /**
     * Put as true on every intent that opens the configured activity from the notification, which
     * lets that activity tell such launches apart.
     */
    public static final String EXTRA_OPEN_APP_FROM_NOTIFICATION = "extra_open_app_from_notification";

    private static final String CHANNEL_ID = "maxhubmobile_id";
    private static final String CHANNEL_NAME = "maxhubmobile_name";
    private static final int NOTIFICAIONT_ID = 1024;
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile NotificationHelper sInstance;
    private NotificationManager mNotificationManager;
    private String mDeviceName = "";
    private NotificationChannel mNotificationChannel = null;
    private NotificationListener mNotificationListener;

    private IMirroringNotificationFactory mIMirroringNotificationFactory;

    /**
     * Takes the notification service from the ScreenShare context, so that context must already be
     * set when this runs.
     */
    private NotificationHelper() {
        mNotificationManager = (NotificationManager) ScreenShare.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private NotificationHelper(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Whichever getInstance overload runs first creates the instance; a context passed to a later
     * call is ignored.
     */
    public static NotificationHelper getInstance() {
        if (sInstance == null) {
            synchronized (NotificationHelper.class) {
                if (sInstance == null) {
                    sInstance = new NotificationHelper();
                }
            }
        }
        return sInstance;
    }

    public static NotificationHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (NotificationHelper.class) {
                if (sInstance == null) {
                    sInstance = new NotificationHelper(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Stores the name shown in the mirroring text; until this is called, the text gets an empty
     * name.
     */
    public void init(String deviceName) {
        mDeviceName = deviceName;
    }

    public void setNotificationListener(NotificationListener notificationListener) {
        mNotificationListener = notificationListener;
    }

    public void setIMirroringNotificationFactory(IMirroringNotificationFactory factory) {
        mIMirroringNotificationFactory = factory;
    }

    /**
     * 显示投屏通知
     *
     * @param isMirroring 是否正在投屏
     */
    public void showMirroringNotification(boolean isMirroring) {
        if (!ScreenShare.getInstance().isShowNotification() && !ScreenShare.getInstance().getScreenMirrorManager().isMirroring()) {//  如果不展示通知、又没有进行镜像，那就不展示了
            return;
        }
        Notification.Builder builder;
        // Nothing is shown while the connection is IDLE, even when an active mirroring session let
        // the call past the previous check.
        if (ScreenShare.getInstance().getConnectManager().getConnectStatus() == ConnectStatus.IDLE) {
            return;
        }

        // A registered factory takes over completely: its notification is posted as it is, no
        // channel is created and onShow is not called.
        if (mIMirroringNotificationFactory != null) {
            Notification notification = mIMirroringNotificationFactory.createNotification(isMirroring);
            mNotificationManager.notify(NOTIFICAIONT_ID, notification);
            return;
        }

        // Channels are required from API 26; registering the same id again on each call does not
        // create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {   //  8.0
            mNotificationManager.createNotificationChannel(getNotificationChannel());

            builder = new Notification.Builder(ScreenShare.getInstance().getContext(), CHANNEL_ID);
            addAction(ScreenShare.getInstance().getContext(), builder, isMirroring);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder = new Notification.Builder(ScreenShare.getInstance().getContext());
            builder.setPriority(Notification.PRIORITY_MAX);

            addAction(ScreenShare.getInstance().getContext(), builder, isMirroring);
        } else {
            // Below API 24 no buttons are added: when not mirroring, the normal notification
            // pointing back to the configured activity is shown instead, and when mirroring only a
            // tap-to-open intent is set.
            if (!isMirroring) {
                showNormalNotification(ScreenShare.getInstance().getConfig().getNotificationActivity());
                return;
            }

            builder = new Notification.Builder(ScreenShare.getInstance().getContext());
            builder.setPriority(Notification.PRIORITY_MAX);
            if (ScreenShare.getInstance().getConfig().getNotificationActivity() != null) {
                Intent intent = new Intent(ScreenShare.getInstance().getContext(),
                        ScreenShare.getInstance().getConfig().getNotificationActivity());
                intent.putExtra(EXTRA_OPEN_APP_FROM_NOTIFICATION, true);

                // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this
                // activity and updates its extras instead of creating another; FLAG_IMMUTABLE
                // stops the receiving side from filling in the intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(ScreenShare.getInstance().getContext(),
                        1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
            }
        }
        //  动态变换文本
        if (isMirroring) {
            // The mirroring string is a format template that takes mDeviceName as its argument.
            builder.setContentText(String.format(ScreenShare.getInstance().getContext().getString(
                    R.string.notification_mirroring), mDeviceName));
        } else {
            builder.setContentText(ScreenShare.getInstance().getContext().getResources().getString(R.string.notification_click_mirror));
        }
        // Later posts under the same id update the text without sounding or vibrating again.
        builder.setOnlyAlertOnce(true);
        builder.setSmallIcon(R.mipmap.ic_launcher_app)
                .setContentTitle(ScreenShare.getInstance().getContext().getResources().getString(R.string.app_name))
                .build();
        // Posting under the fixed id replaces whatever this helper showed before, including the
        // normal notification.
        mNotificationManager.notify(NOTIFICAIONT_ID, builder.build());
        if (mNotificationListener != null) {
            mNotificationListener.onShow();
        }
    }

    /**
     * 需要将服务提拉起来，设置为前台服务
     *
     * @param service 为投屏服务的引用
     */
    public void showMirroringNotification(Service service, boolean isMirroring) {
        // Uses the same gating as the plain variant, but the result goes to startForeground so the
        // given service runs in the foreground; on the factory path, the factory's foreground
        // variant is used.
        if (!ScreenShare.getInstance().isShowNotification() && !ScreenShare.getInstance().getScreenMirrorManager().isMirroring()) {//  如果不展示通知、又没有进行镜像，那就不展示了
            return;
        }
        if (ScreenShare.getInstance().getConnectManager().getConnectStatus() == ConnectStatus.IDLE) {
            return;
        }

        if (mIMirroringNotificationFactory != null) {
            Notification notification = mIMirroringNotificationFactory.createNotificationForForegroundService(isMirroring);
            service.startForeground(NOTIFICAIONT_ID, notification);
            return;
        }

        Notification.Builder builder;
        // The built-in notification is built and passed to startForeground only on API 26 and
        // above; on older versions nothing is posted here, but onShow still fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {   //  8.0
            mNotificationManager.createNotificationChannel(getNotificationChannel());

            builder = new Notification.Builder(ScreenShare.getInstance().getContext(), CHANNEL_ID);
            addAction(ScreenShare.getInstance().getContext(), builder, isMirroring);
            //  动态变换文本
            if (isMirroring) {
                builder.setContentText(String.format(ScreenShare.getInstance().getContext().getString(
                        R.string.notification_mirroring), mDeviceName));
            } else {
                builder.setContentText(ScreenShare.getInstance().getContext().getResources().getString(R.string.notification_click_mirror));
            }
            builder.setOnlyAlertOnce(true);
            // The icon and title come from the package's application info here, not from module
            // resources as in the variant without a service.
            builder.setSmallIcon(getAppIcon(ScreenShare.getInstance().getContext()))
                    .setContentTitle(getAppName(ScreenShare.getInstance().getContext()))
                    .build();
            service.startForeground(NOTIFICAIONT_ID, builder.build());
        }
        if (mNotificationListener != null) {
            mNotificationListener.onShow();
        }
    }


    /**
     * Shows a notification that opens cls on tap, with the return-to-app text and no buttons. It
     * is skipped when the config turns notifications off, when no notification activity is
     * configured, or when the connection is IDLE; unlike the mirroring variants, an active
     * mirroring session does not override the config switch.
     */
    public void showNormalNotification(Class<?> cls) {
        if (!ScreenShare.getInstance().getConfig().isShowNotification() || ScreenShare.getInstance().getConfig().getNotificationActivity() == null) {   //  如果配置成不显示投屏通知或者没有设置通知跳转的界面
            return;
        }

        Notification.Builder builder;
        if (ScreenShare.getInstance().getConnectManager().getConnectStatus() == ConnectStatus.IDLE) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {   //  8.0
            mNotificationManager.createNotificationChannel(getNotificationChannel());

            builder = new Notification.Builder(ScreenShare.getInstance().getContext(), CHANNEL_ID);
        } else {
            builder = new Notification.Builder(ScreenShare.getInstance().getContext());
            builder.setPriority(Notification.PRIORITY_MAX);
        }

        if (cls != null) {    //  设置点击跳转
            Intent intent = new Intent(ScreenShare.getInstance().getContext(), cls);
            intent.putExtra(EXTRA_OPEN_APP_FROM_NOTIFICATION, true);

            // Shares request code 1 with the other open-app intents, so for the same activity they
            // resolve to one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(ScreenShare.getInstance().getContext()
                    , 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }


        builder.setOnlyAlertOnce(true);
        builder.setSmallIcon(getAppIcon(ScreenShare.getInstance().getContext()))
                .setContentTitle(getAppName(ScreenShare.getInstance().getContext()))
                .setContentText(ScreenShare.getInstance().getContext().getString(R.string.notification_return_app))
                .build();

        mNotificationManager.notify(NOTIFICAIONT_ID, builder.build());
        if (mNotificationListener != null) {
            mNotificationListener.onShow();
        }
    }


    /**
     * Returns the icon resource id from the app's ApplicationInfo, or -1 when the package lookup
     * throws.
     */
    private int getAppIcon(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            return ai.icon;
        } catch (Exception e) {
            e.printStackTrace();
            RLog.d(TAG, "如果程序走到这里说明凉了");
        }
        return -1;
    }

    /**
     * Returns null when the lookup throws. A label set as a literal string is read as it is.
     */
    private String getAppName(Context context) {
        String appName = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            appName = packageInfo.applicationInfo.loadLabel(pm).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * Sets the tap intent to the configured activity when there is one, then adds two buttons:
     * stop when mirroring or start when not, followed by open app.
     */
    private void addAction(Context context, Notification.Builder builder, boolean isMirroring) {
        PendingIntent pendingIntentForOpenApp = null;
        if (ScreenShare.getInstance().getConfig().getNotificationActivity() != null) {   //  设置了通知跳转的界面
            Intent openAppMirrorPageIntent = new Intent(context, ScreenShare.getInstance().getConfig().getNotificationActivity());
            openAppMirrorPageIntent.putExtra(EXTRA_OPEN_APP_FROM_NOTIFICATION, true);


            pendingIntentForOpenApp = PendingIntent.getActivity(context,
                    1, openAppMirrorPageIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntentForOpenApp);
        }

        if (isMirroring) {
            Intent intentForAddAction = new Intent(ACTION_STOP_MIRROR);
            // The request code is the uptime in milliseconds cast to int; for example, 73000 ms
            // gives 73000. Because the value changes from call to call, each call usually gets its
            // own PendingIntent instead of updating the previous one.
            PendingIntent pendingIntentForAction = PendingIntent.getBroadcast(context, (int) SystemClock.uptimeMillis(),
                    intentForAddAction, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Action stopAction = new Notification.Action.Builder(null,
                    context.getString(R.string.notification_stop_mirror), pendingIntentForAction).build();
            builder.addAction(stopAction);
        } else {
            Intent intentForAddAction = new Intent(ACTION_START_MIRROR);
            PendingIntent pendingIntentForAction = PendingIntent.getBroadcast(context, (int) SystemClock.uptimeMillis(),
                    intentForAddAction, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Action startAction = new Notification.Action.Builder(null,
                    context.getString(R.string.notification_start_mirror), pendingIntentForAction).build();
            builder.addAction(startAction);
        }


        // The open-app button is added even when no activity is configured, and then its intent is
        // null.
        Notification.Action openAppAction = new Notification.Action.Builder(null,
                context.getString(R.string.notification_open_app), pendingIntentForOpenApp).build();
        builder.addAction(openAppAction);
    }

    /**
     * Cancels the fixed id whichever show method posted it, then reports onDismiss.
     */
    public void dismissNotification() {
        mNotificationManager.cancel(NOTIFICAIONT_ID);
        if (mNotificationListener != null) {
            mNotificationListener.onDismiss();
        }
    }

    /**
     * Created once and cached; IMPORTANCE_HIGH applies to every notification posted through this
     * channel.
     */
    private NotificationChannel getNotificationChannel() {
        if (mNotificationChannel == null) {
            mNotificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        }
        return mNotificationChannel;
    }

    /**
     * Lets the host app supply its own notifications; when set, both mirroring show methods use it
     * instead of building one and pass whether mirroring is active.
     */
    public interface IMirroringNotificationFactory {
        Notification createNotification(boolean isMirroring);

        Notification createNotificationForForegroundService(boolean isMirroring);
    }

    /**
     * Receives onShow after a notification is posted through the non-factory paths, and onDismiss
     * after dismissNotification.
     */
    public interface NotificationListener {
        void onShow();

        void onDismiss();
    }
}
