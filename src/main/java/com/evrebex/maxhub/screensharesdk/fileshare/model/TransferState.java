package com.evrebex.maxhub.screensharesdk.fileshare.model;

import java.io.Serializable;

/**
 * Desc : 传输基本状态模型
 */
public class TransferState implements Serializable {

    /** 接收端状态空闲 */
    public static final int RECEIVER_FREE = 1;

    /** 接收端正在请求 */
    public static final int RECEIVER_REQUESTING = 2;

    /** 接收端正在接收文件 */
    public static final int RECEIVER_RECEIVING = 3;

}
