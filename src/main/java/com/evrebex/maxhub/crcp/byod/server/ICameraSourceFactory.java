/*
 * Lists cameras and creates a source for a camera id; DeviceInfo here is the byod.common type, not
 * info.DeviceInfo.
 */
package com.evrebex.maxhub.crcp.byod.server;

import com.evrebex.maxhub.crcp.byod.common.DeviceInfo;

public interface ICameraSourceFactory {

    ICameraSource createCameraSource(long cameraId);

    DeviceInfo[] getCameraInfoList();

}
