package com.evrebex.maxhub.crcp.byod.common;

/**
 * Camera description listed by ICameraSourceFactory.getCameraInfoList. The app offers no cameras
 * to a board, so it holds no fields.
 */
public class DeviceInfo {
}
