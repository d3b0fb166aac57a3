/*
 * Names the keys and control requests given to RemoteControlService.sendKeyEvent for sending as
 * events.
 */
package com.evrebex.maxhub.mobile.protocol.newprotocol.remotecontrol;

/**
 * Remote Control Key Type
 */
public enum RemoteKey {
    BACK,
    HOME,
    PROCESS,
    MARK,
    SIDEBAR,
    EXIT,
    CONTROL_REQUEST,
    CONTROL_FORCE,
    CONTROL_REQUEST_FEATURES,
    CONTROL_VOL_GET,
    CONTROL_VOL_SET,
}
