/*
 * Holds one event message (version, type, id, body) that EventManager converts to and from JSON. A
 * static field keeps the version of the most recently received event.
 */
package com.evrebex.maxhub.mobile.protocol.newprotocol.event;

import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

/**
 * 事件信息
 *
 */
public class Event {
    private int mVersion;
    private int mType;
    private int mId;
    private String mBody;
    /**
     * Static and shared by every instance; EventManager sets it from each received event, so it
     * reflects the last event received, not this object.
     */
    private static int mCurrentReceiverEventVersion;

    public Event(int version, int type,int id,String body){
        mVersion = version;
        mType = type;
        mId = id;
        mBody = body;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public static int getCurrentReceiverEventVersion() {
        return mCurrentReceiverEventVersion;
    }

    public static void setCurrentReceiverEventVersion(int version) {
        RLog.d("setCurrentReceiverEventVersion", version + "");
         mCurrentReceiverEventVersion = version;
    }

    @Override
    public String toString() {
        return "version:" + mVersion + "，type:" + mType + "，id:" + mId + "，body:" + mBody;
    }
}
