/*
 * Runs screen mirroring in an Android service and merges bursts of resolution requests into one.
 * startMe adds each requested size to a shared static list and, for the first request of a batch,
 * schedules one background task 500 ms later. That task takes the last size in the list and
 * empties it. It then either restarts projection in-process, when a MediaProjection still exists,
 * or starts this service with the size as extras. The service rebuilds the projection from saved
 * permission results, starts projection, shows the mirroring notification, and listens for
 * broadcasts that start or stop mirroring or only change the notification.
 */
package com.evrebex.maxhub.screensharesdk.mirror;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.codec.CodecLimit;
import com.evrebex.maxhub.screensharesdk.common.codec.Resolution;
import com.evrebex.maxhub.screensharesdk.common.utils.AudioUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.common.utils.ThreadUtils;
import com.evrebex.maxhub.screensharesdk.mirror.audio.MirrorAudioManager;
import com.evrebex.maxhub.screensharesdk.notification.NotificationHelper;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * 镜像服务
 */
public class MirrorService extends Service {

    private static final String TAG = "MirrorService";

    /**
     * Actions handled by this service's own receiver; they switch the notification between its
     * started and stopped states without touching mirroring.
     */
    public static final String ACTION_SHOW_STOP_MIRROR_NOTIFICATION = "action_show_stop_mirror_notification";
    public static final String ACTION_SHOW_START_MIRROR_NOTIFICATION = "action_show_start_mirror_notification";
    /**
     * 使用 MirrorService.class.getName()时若进行了代码混淆 此处服务名会不对
     */
    public static final String SERVICE_NAME = "com.evrebex.maxhub.screensharesdk.mirror.MirrorService";

    /**
     * Intent extra keys that carry the requested encode size from the delayed task to
     * onStartCommand.
     */
    private static final String KEY_WIDTH = "key_width";
    private static final String KEY_HEIGHT = "key_height";

    private BroadcastReceiver mNotificationReceiver;
    private BroadcastReceiver mOrientationReceiver;

    /**
     * 按照上一次请求的分辨率和当前时间来判断是接着上次的请求合并设置分辨率，还是重新发起一次新的请求。
     * 间隔时间内的多次请求只取最后一次的分辨率。
     */
    private static final int START_INTERVAL = 500;//ms
    /**
     * Static so every startMe call joins one shared batch; the copy-on-write list lets the
     * background task read it while startMe appends.
     */
    private static CopyOnWriteArrayList<Resolution> requestResolutions = new CopyOnWriteArrayList<>();
    /**
     * Time the current batch began; a batch older than 1000 ms is thrown away by the next startMe.
     */
    private static long sStartTime;
    /**
     * The pending delayed task, or null; finishTask compares against it so an older task cannot
     * clear a newer task's state.
     */
    private static ThreadUtils.Task sTask;

    /**
     * Synchronized on the class so checking the list and scheduling a task happen together for
     * concurrent callers. Example: a call at 0 ms with 1920x1080 and one at 200 ms with 1280x720
     * make one task that runs near 500 ms and uses 1280x720.
     */
    public static synchronized void startMe(Context context, int width, int height) {
        RLog.d(TAG, "startMe,width: " + width + ", height: " + height +",requestResolutions size: " + requestResolutions.size() + ", currentTime: " + System.currentTimeMillis());
        // Muting runs on every request before batching, so the volume drops even when this call
        // only joins an existing batch.
        if (needMute()) {
            RLog.d(TAG, "start to set volume 0");
            if (AudioUtil.getMediaVolume(context) > 0) {
                RLog.d(TAG, "set volume to 0");
                AudioUtil.setMediaVolume(context, 0);
            }
        }
        // Requests waiting more than a second count as stale: the list is emptied, so this call
        // starts a fresh batch and a new task.
        if (System.currentTimeMillis() - sStartTime > 1000 && requestResolutions.size() > 0) {
            requestResolutions.clear();
            sStartTime = System.currentTimeMillis();
        }
        if (requestResolutions.size() > 0) {  //说明中间请求的分辨率还没发起
            requestResolutions.add(new Resolution(width, height));
        } else {           //判断这次请求是否是一次新的请求，接着之前循环的还是重新创建记录的
            sStartTime = System.currentTimeMillis();
            requestResolutions.add(new Resolution(width, height));
            // A new task is built for each batch and delayed by START_INTERVAL, so later calls
            // inside the window only append their sizes.
            initTask(context);
            ThreadUtils.executeByCachedWithDelay(sTask, START_INTERVAL, TimeUnit.MILLISECONDS, 1);
        }
    }

    /**
     * Muting is the default; it is skipped when audio is not recorded, when the mirror-mute option
     * is off, or, with Bluetooth enabled, when the Bluetooth manager reports a connected device.
     */
    private static boolean needMute() {
        ScreenShare screenShare = ScreenShare.getInstance();
        boolean needMute = true;
        if (screenShare.getConfig().isEnableBluetooth()) {
            if (!MirrorAudioManager.isNeedRecordAudio() || !screenShare.getConfig().IsMirrorMute() || screenShare.getBtManager().isConnectedByCheckDevice()) {
                needMute = false;
            }
        } else {
            if (!MirrorAudioManager.isNeedRecordAudio() || !screenShare.getConfig().IsMirrorMute()) {
                needMute = false;
            }
        }
        return needMute;
    }

    private static void initTask(Context context) {
        sTask = new ThreadUtils.Task<Boolean>() {
            @Override
            public Boolean doInBackground() {
                /**
                 * 若移除了 MediaProjection 对象，则需要 startService 来重新建立
                 */
                boolean isMedia = MirrorHelper.getInstance().isMediaProjectionExisted();
                RLog.d(TAG, "doInBackground,MediaProjection exist status:" + isMedia);
                // Only the newest size in the batch is used; once the list is cleared, the next
                // startMe opens a new batch.
                Resolution resolution = requestResolutions.get(requestResolutions.size() - 1);
                clearRequest();
                // If mirroring stopped during the delay, the request is dropped and false is
                // returned; the list is already empty.
                if (!ScreenShare.getInstance().getScreenMirrorManager().isMirroring()) {
                    RLog.e(TAG, "doInBackground, Now is not in the mirror");
                    return false;
                }
                // With a live MediaProjection the service is not restarted; projection restarts at
                // the new size right here.
                if (isMedia) {
                    MirrorHelper.getInstance().startProjection(resolution.getWidth(), resolution.getHeight());
                    sendStartMirrorNotificationBroadcast();
                    return true;
                }
                Intent intent = new Intent(context, MirrorService.class);
                intent.putExtra(KEY_WIDTH, resolution.getWidth());
                intent.putExtra(KEY_HEIGHT, resolution.getHeight());
                // On O and later the service is started with startForegroundService, and
                // onStartCommand then passes the service itself to showMirroringNotification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
                return true;
            }

            @Override
            public void onSuccess(Boolean result) {
                // All three outcomes go through finishTask, so the pending reference is released
                // however the task ends.
                finishTask(this);
            }

            @Override
            public void onCancel() {
                finishTask(this);
            }

            @Override
            public void onFail(Throwable t) {
                finishTask(this);
            }
        };
    }

    /**
     * A request that came after the task took its resolution belongs to a newer task, which
     * keeps it and stays cancellable.
     */
    private static synchronized void finishTask(ThreadUtils.Task task) {
        if (sTask == task) {
            clearRequest();
            sTask = null;
        }
    }

    /**
     * Cancels the pending task if there is one; sTask itself is reset only in finishTask.
     */
    public static void cancelTask() {
        if (sTask != null) {
            RLog.d(TAG, "cancelTask");
            sTask.cancel();
        }
    }

    public static void startMe(Context context) {
        // Encode size that CodecLimit derives from MirrorHelper's server width and height.
        Resolution resolution = CodecLimit.getEncodeResolution(MirrorHelper.sServerWidth, MirrorHelper.sServerHeight);
        startMe(context, resolution.getWidth(), resolution.getHeight());
    }

    public static void stopMe(Context context) {
        // Drops the batched sizes before stopping the service.
        clearRequest();
        context.stopService(new Intent(context, MirrorService.class));
    }

    public static void sendStartMirrorNotificationBroadcast() {
        // Sent only when notifications are enabled, the only case in which onCreate registers the
        // receiver.
        if (ScreenShare.getInstance().getConfig().isShowNotification()) {
            Intent intent = new Intent();
            intent.setAction(ACTION_SHOW_START_MIRROR_NOTIFICATION);
            ScreenShare.getInstance().getContext().sendBroadcast(intent);
        }
    }

    public static void sendStopMirrorNotificationBroadcast() {
        if (ScreenShare.getInstance().getConfig().isShowNotification()) {
            if (ScreenShare.getInstance().getContext() != null) {
                Intent intent = new Intent();
                intent.setAction(ACTION_SHOW_STOP_MIRROR_NOTIFICATION);
                ScreenShare.getInstance().getContext().sendBroadcast(intent);
            }
        }
    }

    public static void clearRequest() {
        if (requestResolutions.size() > 0) {
            requestResolutions.clear();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver exists only when notifications are on, which is why onDestroy checks the
        // field before unregistering.
        if (ScreenShare.getInstance().getConfig().isShowNotification()) {
            initNotificationBroadcast();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 获取 Application Context
        Context applicationContext = getApplicationContext();
        // Fills in the SDK context if it is still unset, since later steps read it through
        // ScreenShare.
        if (ScreenShare.getInstance().getContext() == null) {
            ScreenShare.getInstance().setContext(applicationContext);
        }
        // The notification is shown before any projection work, with the service passed on O and
        // later to match the startForegroundService call used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 创建 Foreground
            NotificationHelper.getInstance(applicationContext).showMirroringNotification(MirrorService.this, true);
        } else {
            NotificationHelper.getInstance(applicationContext).showMirroringNotification(true);
        }

        if (intent != null) {
            // On Q and later the MediaProjection is rebuilt inside the running service from the
            // permission result code and data that MirrorHelper holds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                MirrorHelper mirrorHelper = MirrorHelper.getInstance();
                MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(mirrorHelper.getResultCode(),
                        mirrorHelper.getResultData());
                mirrorHelper.setMediaProjection(mediaProjection);
            }
            Resolution resolution = CodecLimit.getEncodeResolution(MirrorHelper.sServerWidth, MirrorHelper.sServerHeight);
            // Missing extras fall back to the CodecLimit encode size for the server dimensions.
            startProjection(intent.getIntExtra(KEY_WIDTH, resolution.getWidth()), intent.getIntExtra(KEY_HEIGHT, resolution.getHeight()));
        } else {
            // A null intent comes from the system restarting the service after killing it;
            // projection then uses MirrorHelper's parameterless start.
            startProjection();
        }

        // With notifications off, the notification just shown is removed again once projection has
        // started.
        if (!ScreenShare.getInstance().getConfig().isShowNotification()) {
            NotificationHelper.getInstance(applicationContext).dismissNotification();
        }
        // The base return value makes the service sticky, which is why a null intent is handled
        // above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The service stops along with the app's task only when configured; otherwise mirroring
        // continues after the task is removed.
        if (ScreenShare.getInstance().getConfig().getIsKillServiceWhenTaskRemove()) {
            dismissNotification();
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }

    private void initNotificationBroadcast() {
        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "onReceive,action: " + action);
                if (TextUtils.isEmpty(action)) {
                    RLog.e(TAG, "Action is null");
                    return;
                }
                // Notification buttons: stop or start mirroring, then switch the notification to
                // match.
                if (action.equals(NotificationHelper.ACTION_STOP_MIRROR)) {
                    ScreenShare.getInstance().getScreenMirrorManager().stopMirror();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        NotificationHelper.getInstance(context).showMirroringNotification(MirrorService.this, false);
                    } else {
                        NotificationHelper.getInstance(context).showMirroringNotification(false);
                    }
                } else if (action.equals(NotificationHelper.ACTION_START_MIRROR)) {
                    ScreenShare.getInstance().getScreenMirrorManager().startMirror();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        NotificationHelper.getInstance(context).showMirroringNotification(MirrorService.this, true);
                    } else {
                        NotificationHelper.getInstance(context).showMirroringNotification(true);
                    }
                } else if (action.equals(ACTION_SHOW_STOP_MIRROR_NOTIFICATION)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        NotificationHelper.getInstance(context).showMirroringNotification(MirrorService.this, false);
                    } else {
                        NotificationHelper.getInstance(context).showMirroringNotification(false);
                    }

                } else if (action.equals(ACTION_SHOW_START_MIRROR_NOTIFICATION)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        NotificationHelper.getInstance(context).showMirroringNotification(MirrorService.this, true);
                    } else {
                        NotificationHelper.getInstance(context).showMirroringNotification(true);
                    }
                }
            }

        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(NotificationHelper.ACTION_START_MIRROR);
        filter.addAction(NotificationHelper.ACTION_STOP_MIRROR);
        filter.addAction(ACTION_SHOW_STOP_MIRROR_NOTIFICATION);
        filter.addAction(ACTION_SHOW_START_MIRROR_NOTIFICATION);
        // Android 13 and later take an export flag; not exported limits delivery to broadcasts
        // from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mNotificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mNotificationReceiver, filter);
        }
    }

    private void startProjection() {
        MirrorHelper.getInstance().startProjection();
    }

    private void startProjection(int width, int height) {
        MirrorHelper.getInstance().startProjection(width, height);
    }

    @Override
    public void onDestroy() {
        // Teardown removes the notification, then the projection and pending sizes, then the
        // receiver, which exists only if notifications were on at creation.
        dismissNotification();
        stopProjection();
        if (mNotificationReceiver != null) {
            unregisterReceiver(mNotificationReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    private void stopProjection() {
        clearRequest();
        MirrorHelper.getInstance().stopProjection();
    }

    private void dismissNotification() {
        NotificationHelper.getInstance(getApplicationContext()).dismissNotification();
    }

}
