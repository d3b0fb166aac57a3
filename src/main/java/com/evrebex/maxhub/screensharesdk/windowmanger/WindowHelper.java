/*
 * A lazily created singleton finds the "window" service binder on first use and caches its
 * interface. Registering and unregistering a rotation watcher both go through that cached
 * interface, and both turn every failure into a log line, so callers never see an exception.
 */
package com.evrebex.maxhub.screensharesdk.windowmanger;

import android.os.IBinder;
import android.os.ServiceManager;
import android.view.Display;
import android.view.IRotationWatcher;
import android.view.IWindowManager;

import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

/**
 * Reaches the system window manager through the hidden IWindowManager binder to watch the
 * rotation of the default display. Where the service is missing or refuses the call, the failure
 * is logged and mirroring goes on without rotation updates.
 */
public class WindowHelper {
    private static final String TAG = "WindowHelper";

    /**
     * Volatile, so double-checked locking never hands out a half-built instance.
     */
    private static volatile WindowHelper sInstance;

    private IWindowManager mWindowManager;

    public static WindowHelper getInstance() {
        if (sInstance == null) {
            synchronized (WindowHelper.class) {
                if (sInstance == null) {
                    sInstance = new WindowHelper();
                }
            }
        }
        return sInstance;
    }

    private WindowHelper() {
    }

    /**
     * Synchronized so only one thread does the lookup. When the service is not found, null is not
     * cached, and the next call tries again.
     */
    private synchronized IWindowManager getWindowManager() {
        if (mWindowManager == null) {
            IBinder binder = ServiceManager.getService("window");
            if (binder != null) {
                mWindowManager = IWindowManager.Stub.asInterface(binder);
            }
        }
        return mWindowManager;
    }

    public void registerRotationWatcher(IRotationWatcher watcher) {
        try {
            IWindowManager windowManager = getWindowManager();
            if (windowManager == null) {
                RLog.e(TAG, "registerRotationWatcher fail, window service not found");
                return;
            }
            // watchRotation returns the default display's current rotation, which is only logged
            // here.
            int rotation = windowManager.watchRotation(watcher, Display.DEFAULT_DISPLAY);
            RLog.d(TAG, "registerRotationWatcher, current rotation: " + rotation);
        } catch (Throwable e) {
            RLog.e(TAG, "registerRotationWatcher error: " + e);
        }
    }

    public void unregisterRotationWatcher(IRotationWatcher watcher) {
        try {
            IWindowManager windowManager = getWindowManager();
            if (windowManager == null) {
                RLog.e(TAG, "unregisterRotationWatcher fail, window service not found");
                return;
            }
            // The watcher must be the same object that was registered.
            windowManager.removeRotationWatcher(watcher);
            RLog.d(TAG, "unregisterRotationWatcher");
        } catch (Throwable e) {
            RLog.e(TAG, "unregisterRotationWatcher error: " + e);
        }
    }
}
