package com.evrebex.maxhub.screensharesdk.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs {@link Task}s on shared thread pools and hands their outcome to the main thread.
 * <p>
 * The cached pool grows as needed and keeps idle threads for a minute; the single pool runs its
 * tasks one after another in order. Pools are made per thread priority. A delay is waited on a
 * scheduler thread before the task is handed to its pool. All pool threads are daemon threads.
 */
public final class ThreadUtils {

    private static final String TAG = "ThreadUtils";

    private static final int TYPE_CACHED = 0;
    private static final int TYPE_SINGLE = 1;

    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();
    private static volatile ScheduledExecutorService sDelayScheduler;

    private ThreadUtils() {
    }

    /**
     * Runs the task on the cached pool at normal priority.
     */
    public static <T> void executeByCached(Task<T> task) {
        execute(getPool(TYPE_CACHED, Thread.NORM_PRIORITY), task);
    }

    /**
     * Runs the task on the cached pool after the delay.
     *
     * @param priority the pool threads' priority, from {@link Thread#MIN_PRIORITY} to
     *                 {@link Thread#MAX_PRIORITY}
     */
    public static <T> void executeByCachedWithDelay(Task<T> task, long delay, TimeUnit unit, int priority) {
        executeWithDelay(getPool(TYPE_CACHED, priority), task, delay, unit);
    }

    /**
     * Runs the task on the single pool, at normal priority, after the delay.
     */
    public static <T> void executeBySingleWithDelay(Task<T> task, long delay, TimeUnit unit) {
        executeWithDelay(getPool(TYPE_SINGLE, Thread.NORM_PRIORITY), task, delay, unit);
    }

    private static <T> void execute(ExecutorService pool, Task<T> task) {
        if (task == null) {
            return;
        }
        try {
            pool.execute(task);
        } catch (RejectedExecutionException e) {
            task.fail(e);
        }
    }

    private static <T> void executeWithDelay(ExecutorService pool, Task<T> task, long delay, TimeUnit unit) {
        if (task == null) {
            return;
        }
        if (delay <= 0) {
            execute(pool, task);
            return;
        }
        try {
            getDelayScheduler().schedule(() -> execute(pool, task), delay, unit);
        } catch (RejectedExecutionException e) {
            task.fail(e);
        }
    }

    private static ExecutorService getPool(int type, int priority) {
        int threadPriority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
        String key = type + "_" + threadPriority;
        ExecutorService pool = POOLS.get(key);
        if (pool == null) {
            synchronized (POOLS) {
                pool = POOLS.get(key);
                if (pool == null) {
                    String name = (type == TYPE_SINGLE ? "single" : "cached") + "-" + threadPriority;
                    ThreadFactory factory = new NamedThreadFactory(name, threadPriority);
                    pool = type == TYPE_SINGLE
                            ? Executors.newSingleThreadExecutor(factory)
                            : Executors.newCachedThreadPool(factory);
                    POOLS.put(key, pool);
                }
            }
        }
        return pool;
    }

    private static ScheduledExecutorService getDelayScheduler() {
        if (sDelayScheduler == null) {
            synchronized (ThreadUtils.class) {
                if (sDelayScheduler == null) {
                    sDelayScheduler = Executors.newSingleThreadScheduledExecutor(
                            new NamedThreadFactory("delay", Thread.NORM_PRIORITY));
                }
            }
        }
        return sDelayScheduler;
    }

    private static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);
        private final String mName;
        private final int mPriority;

        NamedThreadFactory(String name, int priority) {
            mName = name;
            mPriority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ThreadUtils-" + mName + "-" + mCount.getAndIncrement());
            thread.setDaemon(true);
            thread.setPriority(mPriority);
            return thread;
        }
    }

    /**
     * A unit of background work. {@link #doInBackground()} runs on a pool thread; exactly one of
     * {@link #onSuccess}, {@link #onFail} or {@link #onCancel} is then called on the main thread.
     * {@link #cancel()} before the work starts skips it; during the work it interrupts the thread,
     * and the result is dropped.
     *
     * @param <T> the result type
     */
    public abstract static class Task<T> implements Runnable {

        private static final int NEW = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        private static final int CANCELLED = 3;

        private final AtomicInteger mState = new AtomicInteger(NEW);
        private Thread mRunner;

        public abstract T doInBackground() throws Throwable;

        public abstract void onSuccess(T result);

        public abstract void onCancel();

        public abstract void onFail(Throwable t);

        @Override
        public void run() {
            if (!mState.compareAndSet(NEW, RUNNING)) {
                return;
            }
            synchronized (this) {
                mRunner = Thread.currentThread();
            }
            try {
                final T result = doInBackground();
                if (mState.compareAndSet(RUNNING, DONE)) {
                    runOnMain(() -> onSuccess(result));
                }
            } catch (final Throwable t) {
                if (mState.compareAndSet(RUNNING, DONE)) {
                    runOnMain(() -> onFail(t));
                }
            } finally {
                synchronized (this) {
                    mRunner = null;
                }
                // An interrupt from cancel must not stay on the pool thread for its next task.
                Thread.interrupted();
            }
        }

        /**
         * Cancels the task if it has not finished; see the class comment.
         */
        public void cancel() {
            int state = mState.get();
            while (state == NEW || state == RUNNING) {
                if (mState.compareAndSet(state, CANCELLED)) {
                    if (state == RUNNING) {
                        synchronized (this) {
                            if (mRunner != null) {
                                mRunner.interrupt();
                            }
                        }
                    }
                    runOnMain(this::onCancel);
                    return;
                }
                state = mState.get();
            }
        }

        /**
         * The task could not be handed to a pool.
         */
        void fail(Throwable t) {
            if (mState.compareAndSet(NEW, DONE)) {
                RLog.e(TAG, "task rejected: " + t);
                runOnMain(() -> onFail(t));
            }
        }
    }

    /**
     * A task that only needs {@link #doInBackground()} and {@link #onSuccess}: a cancel is ignored
     * and a failure is logged.
     */
    public abstract static class SimpleTask<T> extends Task<T> {

        @Override
        public void onCancel() {
            RLog.d(TAG, "task cancelled: " + getClass().getName());
        }

        @Override
        public void onFail(Throwable t) {
            RLog.e(TAG, "task failed: " + getClass().getName(), t);
        }
    }
}
