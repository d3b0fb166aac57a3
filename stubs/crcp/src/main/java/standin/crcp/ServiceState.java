/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadows of the library's Java classes; this file is the native side of one service.
 */
package standin.crcp;

import android.util.Log;

import standin.board.Wire;

/**
 * The native side of a crcp Service: what its constructor handed over, its listener, and the Crcp it was added
 * to. Messages for the service ("svc" = its id) arrive in {@link #onMessage}; a service that takes messages
 * overrides it.
 */
class ServiceState {

    static final String TAG = "CrcpStandIn";

    /** The arguments the Java constructor passed to createNativeInstance. */
    final Object[] args;
    volatile Object listener;
    /** Set by Crcp.addService. */
    volatile CrcpState crcp;
    /** Set by Crcp.addService from the service's getId(). */
    volatile String id;

    ServiceState(Object... args) {
        this.args = args;
    }

    /** A key for one session's file: a file transfer's entries of two sessions never share a key or its start. */
    static String fileKey(String sessionId, String path) {
        return sessionId + "\n" + path;
    }

    @SuppressWarnings("unchecked")
    <T> T listener() {
        return (T) listener;
    }

    void onMessage(CrcpSession session, Wire.Msg msg) {
        Log.w(TAG, "service " + id + " has no use for " + msg);
    }
}
