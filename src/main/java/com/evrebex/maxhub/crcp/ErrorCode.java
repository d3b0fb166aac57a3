/*
 * Integer result codes grouped by subsystem into disjoint ranges, so one int identifies both the
 * area and the cause. 0 is success, protocol codes run from -1 to -17 and file transfer uses small
 * positive values. BYOD, mirror video, mirror audio and remote input use blocks near -9000, -1000,
 * -2000 and -3000. The errCode of ConnectCallback.onError and of ICrcpListener.onError is an int,
 * so it can be compared with these constants directly.
 */
package com.evrebex.maxhub.crcp;

public class ErrorCode {

    public static final int SUCCESS = 0;

    // CRCP protocol Error
    public static final int CRCP_LOST_HEART_BEAT = -1;
    /**
     * These values are not in declaration order: broken connection is -3 and closed connection is
     * -2.
     */
    public static final int CRCP_BROKEN_CONNECTION = -3;
    public static final int CRCP_CLOSED_CONNECTION = -2;
    public static final int CRCP_IMCOMPATIBLE_VERSION = -4;
    public static final int CRCP_WRONG_AUTH_KEY = -5;
    public static final int CRCP_GEN_SIGN_FAILED = -6;
    public static final int CRCP_CONNECT_ERROR = -7;
    public static final int CRCP_ILLEGAL_PACKET = -8;
    public static final int CRCP_ILLEGAL_MESSAGE = -9;
    public static final int CRCP_UNKNOWN_MESSAGE_ID = -10;
    public static final int CRCP_UNKNOWN_ERROR = -11;
    public static final int CRCP_CONNECT_TIMEOUT = -12;
    public static final int CRCP_RECEIVE_TIMEOUT = -13;
    public static final int CRCP_SESSION_NOT_FOUND = -14;
    public static final int CRCP_VERIFY_SIGN_FAIL = -15;
    public static final int CRCP_NOT_SUPPORT_SAFE_MODE = -16;
    public static final int CRCP_SAFE_MODE_REQUEST_TIMEOUT = -17;

    // File Transfer Error
    public static final int FILE_TRANSFER_FILE_NOT_FOUND = 1;
    /**
     * File transfer codes are the only positive ones, 1 to 12 and 255, so any value above zero
     * belongs to this group.
     */
    public static final int FILE_TRANSFER_FILE_OPEN_FAIL = 2;
    public static final int FILE_TRANSFER_DATA_ERROR = 3;
    public static final int FILE_TRANSFER_SIZE_MISMATCH = 4;
    public static final int FILE_TRANSFER_MD5_MISMATCH = 5;
    public static final int FILE_TRANSFER_MD5_CALCULATE_FAILED = 6;
    public static final int FILE_TRANSFER_RENAME_FAILED = 7;
    public static final int FILE_TRANSFER_NETWORK_ERROR = 8;
    public static final int FILE_TRANSFER_REMOTE_CANCELLED = 9;
    public static final int FILE_TRANSFER_FILE_READ_FAILED = 10;
    public static final int FILE_TRANSFER_FILE_WRITE_FAILED = 11;
    public static final int FILE_TRANSFER_SESSION_DISCONNECTED = 12;

    /**
     * Sits apart from 1 to 12 at 255, the largest value an unsigned byte holds.
     */
    public static final int FILE_TRANSFER_UNKNOWN_ERROR = 255;

    // byod code
    public static final int BYOD_NO_SESSION_FOUND = -9000;
    /**
     * BYOD codes count down from -9000 to -9007.
     */
    public static final int BYOD_REJECT = -9001;
    public static final int BYOD_BUSY = -9002;
    public static final int BYOD_UNKNOWN_DEVICE_ID = -9003;
    public static final int BYOD_SOURCE_START_FAILED = -9004;
    public static final int BYOD_INIT_FAILED = -9005;
    public static final int BYOD_SIMILAR_TYPE_IN_USE = -9006;
    public static final int BYOD_SOURCE_ERROR = -9007;

    /**
     * The catch-all is -9255, keeping the same 255 offset that the file transfer group uses for
     * its unknown error.
     */
    public static final int BYOD_UNKNOWN = -9255;


    // mirror video Error
    public static final int MIRROR_VIDEO_NO_SEESION_FOUND = -1000;
    /**
     * Mirror video runs from -1000 to -1008 with no gaps.
     */
    public static final int MIRROR_VIDEO_OUTBOUND_IP_NOT_MATCH = -1001;
    public static final int MIRROR_VIDEO_ILLEGAL_MESSAGE = -1002;
    public static final int MIRROR_VIDEO_NO_VIDEO_PLAYER = -1003;
    public static final int MIRROR_VIDEO_UNKNOMN_ERROR = -1004;
    public static final int MIRROR_VIDEO_PIPELINE_ERROR = -1005;
    public static final int MIRROR_VIDEO_NULL_PIPELINE = -1006;
    public static final int MIRROR_VIDEO_UNSUPPORT_MULTICAST = -1007;
    public static final int MIRROR_VIDEO_UNSUPPORT_RESOLUTION = -1008;


    // mirror audio Error
    public static final int MIRROR_AUDIO_NO_SEESION_FOUND = -2000;
    /**
     * Mirror audio skips -2001, going from -2000 straight to -2002.
     */
    public static final int MIRROR_AUDIO_ILLEGAL_MESSAGE = -2002;
    public static final int MIRROR_AUDIO_NO_AUDIO_PLAYER = -2003;
    public static final int MIRROR_AUDIO_UNKNOMN_ERROR = -2004;

    // remote input Error
    public static final int REMOTE_INPUT_BAD_CONTEXT = -3000;
    /**
     * Remote input runs from -3000 to -3007.
     */
    public static final int REMOTE_INPUT_BAD_MESSAGE = -3001;
    public static final int REMOTE_INPUT_BROKEN_CONNECTION = -3002;
    public static final int REMOTE_INPUT_ILLEGAL_MESSAGE_PACKET = -3003;
    public static final int REMOTE_INPUT_SEND_FAIL = -3004;
    public static final int REMOTE_INPUT_UNKNOWM_ERROR = -3005;
    public static final int REMOTE_INPUT_UNKNOWN_MESSAGE_ID = -3006;
    public static final int REMOTE_INPUT_CLIENT_ERROR = -3007;
}
