/*
 * Camera events keyed by id and camera id; onRequest returns a boolean answer to the request.
 */
package com.evrebex.maxhub.crcp.byod.server;

public interface IByodServerListener {

    boolean onRequest(String id, long cameraId);

    void onStarted(String id, long cameraId);

    void onError(String id, long cameraId, int code);

    void onStoped(String id, long cameraId);
}
