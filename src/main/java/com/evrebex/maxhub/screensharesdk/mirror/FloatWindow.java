/*
 * Shows a small overlay window on top of other apps, with optional FPS, speed and delay readouts.
 * show builds the window parameters, inflates the layout and queues the attach on a main-looper
 * Handler. dismiss queues the removal on that same Handler, so attach and detach run in the order
 * they were posted. The three setters queue text updates through the same Handler, and they act
 * only while the window is marked added and the SDK debug flag is on.
 */
package com.evrebex.maxhub.screensharesdk.mirror;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrebex.maxhub.mobile.modules.R;
import com.evrebex.maxhub.screensharesdk.ScreenShare;

public class FloatWindow {
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private android.os.Handler mUiHandler;
    private FrameLayout mFrameLayout;
    private TextView mTvFps;
    private TextView mTvSpeed;
    private TextView mTvDelay;
    /**
     * Set as soon as the attach is queued, not when it runs; it guards dismiss and the setters.
     */
    private boolean mIsAddView = false;

    public void show(final Context context) {
        // Below API 23, or without overlay permission, nothing is built and mIsAddView stays
        // false, so dismiss and every setter do nothing afterwards.
        if (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(context)) {
            // 系统弹窗
            mLayoutParams = new WindowManager.LayoutParams();
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // TYPE_APPLICATION_OVERLAY is used from API 26; older releases use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= 26) {
                mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            mLayoutParams.format = PixelFormat.RGBA_8888;
            // The window is not touchable and not focusable, so touches and key input go to the
            // windows beneath it and the overlay only displays.
            mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // With START|TOP gravity, x and y of 0 pin the content-sized window to the top-left
            // corner.
            mLayoutParams.gravity = Gravity.START | Gravity.TOP;
            mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mLayoutParams.x = 0;
            mLayoutParams.y = 0;

            // 需要再主线程显示出来
            mUiHandler = new android.os.Handler(Looper.getMainLooper());
            mFrameLayout = (FrameLayout) LayoutInflater.from(context)
                    .inflate(R.layout.float_window_layout, null);
            mUiHandler.post(() -> mWindowManager.addView(mFrameLayout, mLayoutParams));

            // The views are looked up on the inflated tree right away, before the queued addView
            // has run; inflation alone is enough for findViewById.
            mTvFps = (TextView) mFrameLayout.findViewById(R.id.tvFps);
            mTvSpeed = (TextView) mFrameLayout.findViewById(R.id.tvSpeed);
            mTvDelay = (TextView) mFrameLayout.findViewById(R.id.tvDelay);
            // The data board is shown only when debug is on at the time of show; turning debug on
            // later does not reveal it.
            if (ScreenShare.getInstance().getDebug()) {
                LinearLayout llDataBoard = (LinearLayout) mFrameLayout.findViewById(R.id.llDataBoard);
                llDataBoard.setVisibility(View.VISIBLE);
            }

            mIsAddView = true;
        }
    }

    public void dismiss() {
        if (mWindowManager != null && mIsAddView) {
            // Posted behind the addView that show posted, so the view is attached when removed.
            final WindowManager windowManager = mWindowManager;
            final FrameLayout frameLayout = mFrameLayout;
            mUiHandler.post(() -> windowManager.removeView(frameLayout));
            // Clearing the Handler turns later setter calls into no-ops; updates posted before
            // this still run on the main looper.
            mUiHandler = null;
            mIsAddView = false;
        }
    }

    // 设置到前台显示
    public void setFps(String fps) {
        // The text is applied on the main thread, where the window was attached, and the view is
        // made visible on its first update.
        if (mUiHandler != null && ScreenShare.getInstance().getDebug() && mIsAddView) {
            mUiHandler.post(() -> {
                if (mTvFps != null) {
                    mTvFps.setText(fps);
                    mTvFps.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void setSpeed(String speed) {
        if (mUiHandler != null && ScreenShare.getInstance().getDebug() && mIsAddView) {
            mUiHandler.post(() -> {
                if (mTvSpeed != null) {
                    mTvSpeed.setText(speed);
                    mTvSpeed.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void setDelay(String delay) {
        if (mUiHandler != null && ScreenShare.getInstance().getDebug() && mIsAddView) {
            mUiHandler.post(() -> {
                if (mTvDelay != null) {
                    mTvDelay.setText(delay);
                    mTvDelay.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
