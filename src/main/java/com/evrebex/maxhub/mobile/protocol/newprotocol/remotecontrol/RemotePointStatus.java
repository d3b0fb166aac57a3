package com.evrebex.maxhub.mobile.protocol.newprotocol.remotecontrol;

/**
 * Phase of one touch point sent to the remote side.
 */
public enum RemotePointStatus {
    DOWN,
    MOVE,
    UP
}
