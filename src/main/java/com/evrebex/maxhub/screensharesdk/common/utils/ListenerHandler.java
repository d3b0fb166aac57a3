package com.evrebex.maxhub.screensharesdk.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe list of listeners. A listener is held once however often it is added; callers
 * iterate the snapshot that {@link #getListeners()} returns, so listeners may add or remove
 * listeners while being called.
 *
 * @param <T> the listener type
 */
public class ListenerHandler<T> {

    private final CopyOnWriteArrayList<T> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Adds the listener unless it is null or already held.
     */
    public void addListener(T listener) {
        if (listener != null) {
            mListeners.addIfAbsent(listener);
        }
    }

    public void removeListener(T listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    public void removeAllListeners() {
        mListeners.clear();
    }

    /**
     * @return a copy of the listeners in the order they were added
     */
    public List<T> getListeners() {
        return new ArrayList<>(mListeners);
    }
}
