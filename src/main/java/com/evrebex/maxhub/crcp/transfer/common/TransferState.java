package com.evrebex.maxhub.crcp.transfer.common;

/**
 * States of the receiving side of a file transfer. The SDK's fileshare.model.TransferState keeps
 * the same values.
 */
public class TransferState {

    /** Idle: no request pending. */
    public static final int RECEIVER_FREE = 1;

    /** A request was offered and waits for accept or cancel. */
    public static final int RECEIVER_REQUESTING = 2;

    /** Files are being received. */
    public static final int RECEIVER_RECEIVING = 3;

}
