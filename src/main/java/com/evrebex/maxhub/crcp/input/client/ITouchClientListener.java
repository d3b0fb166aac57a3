/*
 * Per-id touch client events; onStart also says whether the remote runs the old version.
 */
package com.evrebex.maxhub.crcp.input.client;

public interface ITouchClientListener {

    void onStart(String id, boolean isOldVersionRemote);

    void onStop(String id);

    void onError(String id, int code);
}
