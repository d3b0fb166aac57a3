/*
 * Lazily created, process-wide singleton that advertises h264 as its only encoder. It hands out
 * one shared DataController for every mime type, so all callers feed and configure the same queue
 * and listener.
 */
package com.evrebex.maxhub.mobile.protocol.newprotocol.mirror.projection;

import com.evrebex.maxhub.crcp.video.sender.IDataController;
import com.evrebex.maxhub.crcp.video.sender.IDataSource;

/**
 * 数据源
 */
public class DataSource implements IDataSource {

    public static final String[] ENCODE_ARRAY = new String[] {
            "h264",
    };

    private static volatile DataSource sInstance = null;

    private DataController mDataController;

    public static DataSource getInstance(){
        // Double-checked locking. The volatile field makes the fully constructed instance visible
        // to other threads.
        if(sInstance == null){
            synchronized (DataSource.class){
                if(sInstance == null){
                    sInstance = new DataSource();
                }
            }
        }
        return sInstance;
    }

    private DataSource(){
        mDataController = new DataController();
    }

    @Override
    public String[] getEncoderList() {
        return ENCODE_ARRAY;
    }

    /**
     * 获取数据控制器
     * @param mimeType 媒体类型
     * @return 数据控制器
     */
    @Override
    public IDataController createDataController(String mimeType) {
        // 当前不支持多客户端连接，始终返回同一个对象
        return mDataController;
    }

    public DataController getDataController() {
        return mDataController;
    }

    public void setDataControllerListener(DataControlerListener listener) {
        // Replaces the listener on the shared controller, so the most recent caller wins.
        mDataController.setOnDataControlerListener(listener);
    }
}
