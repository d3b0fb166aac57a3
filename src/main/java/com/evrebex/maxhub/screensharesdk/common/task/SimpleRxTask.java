package com.evrebex.maxhub.screensharesdk.common.task;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * A one-shot background task on RxJava 2: {@link #doInBackground()} runs on Schedulers.io(), its
 * result or error is handed to {@link #onSuccess} or {@link #onError} on the main thread.
 * <p>
 * Order of the callbacks:
 * <ul>
 * <li>{@link #onPrepare()} runs in {@link #start()}, on the caller's thread, before the work is
 * scheduled.</li>
 * <li>{@link #cancel()} disposes the work (interrupting doInBackground if it is running) and calls
 * {@link #onCancelled()} at once on the thread that cancels, so its clean-up is done before a task
 * started next. After a cancel neither onSuccess nor onError is called.</li>
 * <li>The task counts as running from start until its result has been handed over or it was
 * cancelled; isRunning is already false inside onSuccess and onError, so they may start a new
 * task.</li>
 * </ul>
 * A task runs once; a second start is ignored.
 *
 * @param <P> the progress type of subclasses' declarations; this class reports no progress
 * @param <R> the result type; null results are allowed
 */
public abstract class SimpleRxTask<P, R> {

    private final Object mLock = new Object();
    private Disposable mDisposable;
    private boolean mStarted;
    private volatile boolean mRunning;
    private volatile boolean mCancelled;

    /**
     * The work, on an io thread.
     */
    protected abstract R doInBackground() throws Exception;

    /**
     * Runs in start before the work is scheduled.
     */
    protected void onPrepare() {
    }

    /**
     * The work returned; on the main thread.
     */
    protected void onSuccess(R result) {
    }

    /**
     * The work threw; on the main thread.
     */
    protected void onError(Throwable t) {
    }

    /**
     * The task was cancelled; on the thread that called cancel.
     */
    protected void onCancelled() {
    }

    /**
     * Runs onPrepare, then schedules doInBackground on Schedulers.io().
     */
    public void start() {
        synchronized (mLock) {
            if (mStarted || mCancelled) {
                return;
            }
            mStarted = true;
            mRunning = true;
        }
        onPrepare();
        synchronized (mLock) {
            if (mCancelled) {
                return;
            }
            mDisposable = Single.fromCallable(this::runWork)
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::deliver, t -> deliver(Outcome.failure(t)));
        }
    }

    /**
     * Stops the task; see the class comment. Does nothing when the task has already been cancelled
     * or has handed over its result.
     */
    public void cancel() {
        Disposable disposable;
        synchronized (mLock) {
            if (mCancelled || (mStarted && !mRunning)) {
                return;
            }
            mCancelled = true;
            mRunning = false;
            disposable = mDisposable;
            mDisposable = null;
        }
        if (disposable != null) {
            disposable.dispose();
        }
        onCancelled();
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Catches what doInBackground throws, so that nothing reaches RxJava's global error handler
     * when the task is disposed while the work is failing.
     */
    private Outcome<R> runWork() {
        try {
            return Outcome.success(doInBackground());
        } catch (Throwable t) {
            return Outcome.failure(t);
        }
    }

    private void deliver(Outcome<R> outcome) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (mLock) {
                if (mCancelled || !mRunning) {
                    return;
                }
                mRunning = false;
                mDisposable = null;
            }
            if (outcome.error == null) {
                onSuccess(outcome.value);
            } else {
                onError(outcome.error);
            }
        });
    }

    /**
     * The result of doInBackground or what it threw.
     */
    private static final class Outcome<R> {
        final R value;
        final Throwable error;

        private Outcome(R value, Throwable error) {
            this.value = value;
            this.error = error;
        }

        static <R> Outcome<R> success(R value) {
            return new Outcome<>(value, null);
        }

        static <R> Outcome<R> failure(Throwable error) {
            return new Outcome<>(null, error);
        }
    }
}
