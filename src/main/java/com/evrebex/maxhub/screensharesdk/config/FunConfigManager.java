/*
 * Keeps one IManager per simple class name in a concurrent map, reached through a lazily created
 * singleton. get returns the cached manager or builds one by reflection on first use, and put can
 * register an instance directly. release runs disConnect before clearing the map, so every manager
 * except DiscoverManager instances has destroy() called before the map empties.
 */
package com.evrebex.maxhub.screensharesdk.config;

import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.callback.IManager;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.discover.DiscoverManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 配置管理
 */
public class FunConfigManager {

    private static final String TAG = "FunConfigManager";
    private final Map<String, IManager> mMap = new ConcurrentHashMap<>();

    private static volatile FunConfigManager sInstance = null;

    private FunConfigManager() {
    }

    /**
     * 双重校验锁单例，获取单例
     *
     * @return 单例
     */
    public static FunConfigManager getInstance() {
        if (sInstance == null) {
            // The lock is on the ScreenShare class object, not this class; the inner null check
            // stops two threads that both passed the outer check from each creating an instance.
            synchronized (ScreenShare.class) {
                if (sInstance == null) {
                    sInstance = new FunConfigManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 获取相应功能的管理类
     *
     * @param clazz clazz to the implementation
     * @return the manager instance
     */
    @SuppressWarnings("unchecked")
    public <T extends IManager> T get(Class<T> clazz) {
        IManager manager = null;
        try {
            // Keys are simple names, so get(DiscoverManager.class) looks up "DiscoverManager"; a
            // value stored through put is found here only if its key equals that simple name.
            String key = clazz.getSimpleName();
            manager = mMap.get(key);
            if (manager != null) {
                return (T) manager;
            }

            // Needs an accessible no-argument constructor; if instantiation throws, the error is
            // logged and null is returned rather than propagated.
            manager = clazz.newInstance();
            if (manager != null) {
                mMap.put(key, manager);
                return (T) manager;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            RLog.e(TAG, "get: " + clazz + " " + ex);
        }
        return null;
    }

    public void put(String key, IManager value) {
        try {
            mMap.put(key, value);
        } catch (Exception e) {
            RLog.e(TAG, "put error: " + e.getMessage());
        }
    }

    /**
     * 从配置表中移除配置类
     *
     * @param clazz 配置类
     */
    public boolean remove(Class<?> clazz) {
        String key = clazz.getSimpleName();
        IManager manager = mMap.get(key);
        // Returns false when nothing was stored under the simple name; the removed manager is not
        // destroyed.
        return manager != null && mMap.remove(key) != null;
    }

    /**
     * 释放功能管理者
     */
    public void release() {
        this.disConnect();
        mMap.clear();
    }

    private boolean isNotDestroy(IManager manager) {
        return manager instanceof DiscoverManager;
    }

    /**
     * 断开没必要的任务
     * 但是有些一直存活
     */
    public synchronized void disConnect() {
        if (!mMap.isEmpty()) {
            // 其他的都销毁
            for (Map.Entry<String, IManager> entry : mMap.entrySet()) {
                // DiscoverManager instances are neither destroyed nor removed, so they stay usable
                // after a disconnect.
                if (isNotDestroy(entry.getValue())) {
                    continue;
                }
                entry.getValue().destroy();
            }
            // 没必要存的
            mMap.remove("FileTransferSenderManager");
            mMap.remove("FileTransferReceiverManager");
            mMap.remove("RemoteControlManager");
            mMap.remove("SessionAuditManager");
            mMap.remove("BTManager");
            mMap.remove("PhotoCastManager");
            mMap.remove("MediaCastManager");
            mMap.remove("CameraMirrorManager");
            mMap.remove("MulScreenConnectManager");
        }
    }
}
