/*
 * Keeps a static, bounded deque of up to twelve PayloadData objects for reuse: obtain fills it on
 * first use and takes one, recycle returns one, and release empties and drops the pool so the next
 * obtain refills it.
 */
package com.evrebex.maxhub.mobile.protocol.base;

import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class PayloadDataPool {
    private static final String TAG = "PayloadDataPool";
    private static LinkedBlockingDeque<PayloadData> sPool;
    private static final int MAX_POOL_SIZE = 12;

    private PayloadDataPool() {}

    public static PayloadData obtain() {
        if (sPool == null) {
            sPool = new LinkedBlockingDeque<>(MAX_POOL_SIZE);
            for (int i = 0; i < MAX_POOL_SIZE; ++i) {
                sPool.add(new PayloadData());
            }
        }

        PayloadData payloadData = null;
        try {
            // Waits up to two seconds for a free object; when one arrives it is the return value,
            // since the finally block's reassignment does not change a value already being
            // returned.
            payloadData = sPool.poll(2, TimeUnit.SECONDS);
            if (payloadData != null) {
                return payloadData;
            }
        } catch (InterruptedException e) {
            RLog.d(TAG, "Get PayloadData object from pool error: " + e.getMessage());
        } finally {
            // 池中取到的对象已作为返回值确定,此处仅在未取到时生效
            payloadData = new PayloadData();
        }
        return payloadData;
    }

    public static int size() {
        if (sPool == null) {
            return 0;
        }
        return sPool.size();
    }

    public static void recycle(PayloadData data) {
        try {
            // A full deque makes add throw, and a pool dropped by release makes this a
            // NullPointerException; both are caught and printed, so the object is simply not kept.
            sPool.add(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void release() {
        if (sPool != null) {
            sPool.clear();
            sPool = null;
        }
    }
}
