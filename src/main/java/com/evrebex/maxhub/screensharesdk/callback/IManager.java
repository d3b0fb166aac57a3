package com.evrebex.maxhub.screensharesdk.callback;

/**
 * A feature manager kept in FunConfigManager's registry. The registry calls destroy when it
 * disconnects or is released; managers with nothing to free keep the default.
 */
public interface IManager {

    /**
     * Frees what the manager holds. Does nothing by default.
     */
    default void destroy() {
    }
}
