package com.evrebex.maxhub.mobile.protocol.newprotocol.event;

/**
 * Version, type and id values for Event. Versions 1 and 2 exist, and EVENT_FIRST_VERSION equals
 * EVENT_VERSION. By their comments, ids in the 1xx range are requests, 2xx are replies and 3xx are
 * open-touch results. Pairs include 108/109 with 209 for volume and 120 with 210 for features.
 */
public interface EventConstant {
    /**
     * first remote control request version
     */
    int EVENT_FIRST_VERSION = 1;
    /**
     * remote control request version
     */
    int EVENT_VERSION = 1;
    /**
     * new remote control request version
     */
    int EVENT_NEW_REMOTE_CONTROL_VERSION = 2;

    /**
     * 远控类型
     */
    int TYPE_REMOTE_CONTROL = 1;

    /**
     * 远控申请
     */
    int ID_REMOTE_CONTROL_REQUEST = 100;

    /**
     * 远控退出
     */
    int ID_REMOTE_CONTROL_EXIT = 101;

    /**
     * 远控返回
     */
    int ID_REMOTE_CONTROL_BACK = 102;

    /**
     * 远控主页
     */
    int ID_REMOTE_CONTROL_HOME = 103;

    /**
     * 远控进度
     */
    int ID_REMOTE_CONTROL_PROGRESS = 104;

    /**
     * 远控标注
     */
    int ID_REMOTE_CONTROL_MARK = 105;

    /**
     * 远控侧边栏
     */
    int ID_REMOTE_CONTROL_SIDEBAR = 106;
    /**
     * 远控强制
     */
    int ID_REMOTE_CONTROL_FORCE = 107;
    /**
     * 远控设置设备音量
     */
    int ID_REMOTE_CONTROL_VOL_SET = 108;
    /**
     * 远控获取设备音量
     */
    int ID_REMOTE_CONTROL_VOL_GET = 109;
    /**
     * 远控元数据获取
     */
    int ID_REMOTE_CONTROL_FEATURES_REQUEST = 120;

    /**
     * received remote control request
     */
    int ID_REMOTE_CONTROL_SUCCESS = 200;

    /**
     *  remote control occupied
     */
    int ID_REMOTE_CONTROL_OCCUPIED = 201;

    /**
     * forced replacement remote control
     */
    int ID_REMOTE_CONTROL_REPLACE = 202;

    /**
     * remote control failed
     */
    int ID_REMOTE_CONTROL_FAILED= 203;

    /**
     * remote control return volume
     */
    int ID_REMOTE_INFO_RETURN_VOLUME = 209;

    /**
     * 元数据回复
     */
    int ID_REMOTE_CONTROL_FEATURES_RESPONSE = 210;

    /**
     * remote open touch fail
     */
    int REMOTE_CONTROL_OPEN_TOUCH_RESULT_ERROR = 300;

    /**
     * remote open touch start
     */
    int REMOTE_CONTROL_OPEN_TOUCH_RESULT_START = 301;

    /**
     * remote open touch stop
     */
    int REMOTE_CONTROL_OPEN_TOUCH_RESULT_STOP = 302;
}
