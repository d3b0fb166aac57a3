/*
 * Buffers encoded video payloads and forwards them to a DataSender on a background worker.
 * Producers call addPackage, which fills a pooled PayloadData and queues it, blocking once eight
 * are waiting. start launches a loop that drains the queue at most once every 8 ms and retries
 * each payload until the sender accepts it. Both sides report queue pressure to the listener and
 * call it directly, so it must be set before data flows. teardown stops the current loop, empties
 * the queue and releases the pool.
 */
package com.evrebex.maxhub.mobile.protocol.newprotocol.mirror.projection;

import com.evrebex.maxhub.crcp.video.sender.DataSender;
import com.evrebex.maxhub.crcp.video.sender.IDataController;
import com.evrebex.maxhub.mobile.protocol.base.PayloadData;
import com.evrebex.maxhub.mobile.protocol.base.PayloadDataPool;
import com.evrebex.maxhub.mobile.protocol.base.ViewBoardData;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.common.utils.ThreadUtils;
import com.evrebex.maxhub.screensharesdk.mirror.MirrorHelper;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataController implements IDataController {

    private static final String TAG = "DataController";

    // 缓存buffer个数, 最多8个
    private static final int MAX_BUFFER_COUNT = 8;
    /**
     * Half the capacity. From four queued payloads on, the listener is told the buffer is full,
     * which leaves headroom before put starts to block at eight.
     */
    private static final int MAX_BUFFER_LIMIT = (MAX_BUFFER_COUNT >> 1);

    private int mFps = 30;
    /**
     * 标记 DataController 是否已启动 - 启动后才会发送数据
     */
    private volatile AtomicBoolean mIsStart = new AtomicBoolean(false);

    /**
     * Bounded to eight entries, so a producer that is faster than the network blocks in put
     * instead of growing memory.
     */
    private LinkedBlockingDeque<PayloadData> mDataList = new LinkedBlockingDeque<>(MAX_BUFFER_COUNT);

    private DataControlerListener mOnDataControllerListener;

    private DataSender mSender;

    @Override
    public void setSender(DataSender dataSender) {
        mSender = dataSender;
    }

    /**
     * Set FPS
     * @param fps
     */
    public void setFps(int fps){
        this.mFps = fps;
    }

    public void addPackage(byte[] buffer, int length, long timestamp){
        // If the pool yields nothing, the frame is dropped after logging and never reaches the
        // queue.
        PayloadData payloadData = PayloadDataPool.obtain();
        if (payloadData == null) {
            RLog.e(TAG, "payloadData obtain fail");
            return;
        }
        payloadData.setLength(length);
        payloadData.setTimeStamp(timestamp);
        payloadData.setData(buffer);
        // write data into the queue
        if(mDataList == null){
            mDataList = new LinkedBlockingDeque<>(MAX_BUFFER_COUNT);
        }
        {
            try {
                // put blocks the caller while eight payloads are queued, so a stalled sender
                // throttles the producer. The size is read after the insert, so the fourth queued
                // payload already reports full.
                mDataList.put(payloadData);
                if (mDataList.size() >= MAX_BUFFER_LIMIT) {
                    RLog.d(TAG, "put Send buffer is full");
                    mOnDataControllerListener.onBufferIsFull(true);
                } else {
                    mOnDataControllerListener.onBufferCountFeedback(mDataList.size());
                }
            } catch (InterruptedException e) {
                RLog.d(TAG, "addPackage: error" + e.getMessage());
                // On interrupt the pooled object is returned and the interrupt flag is restored,
                // so the caller can still see it.
                PayloadDataPool.recycle(payloadData);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Start asynchronous daemon threads in the background,
     * continuously detect queued data,
     * and send it out as soon as corresponding network data is detected
     */
    @Override
    public void start() {
        RLog.i(TAG, "onStart mOnDataControllerListener" + mOnDataControllerListener);
        // Each run gets its own flag, set before the task is submitted, so the loop condition
        // already holds when the worker thread first checks it and teardown stops only this run.
        mIsStart = new AtomicBoolean(true);
        final AtomicBoolean isStart = mIsStart;
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Boolean>() {
            @Override
            public Boolean doInBackground() throws Throwable {
                long frameCount = 0;
                long timeMillis = 0;
                long lastTimestamp = 0;
                int dataSize = 0;

                while (isStart.get()) {
                    // 发送帧率控制
                    long interval = System.nanoTime() / 1000000 - lastTimestamp;
                    if (interval < 0) {
                        interval = 8L;
                    }
                    if (interval < 8L) {
                        Thread.sleep(8L - interval);
                    }
                    lastTimestamp = System.nanoTime() / 1000000;

                    if(mDataList == null) {
                        mDataList = new LinkedBlockingDeque<>(MAX_BUFFER_COUNT);
                    }
                    // Waits at most 500 ms for data, so the outer loop re-checks isStart regularly
                    // even when no frames arrive.
                    PayloadData payloadData = mDataList.poll(500, TimeUnit.MILLISECONDS);
                    // Retries the same payload every 5 ms until sendData succeeds or this run is
                    // stopped. Only a successful send recycles the payload and moves on to the
                    // next poll.
                    while (payloadData != null) {
                        if(isStart.get()){
                            boolean isSuccess = mSender.sendData(payloadData.getData(),
                                    payloadData.getLength(),
                                    payloadData.getTimeStamp());

                            // Back pressure report: four or more queued payloads count as full
                            // whatever the send result was. Below that, full means the last send
                            // failed.
                            int listSize = mDataList.size();
                            if (listSize >= MAX_BUFFER_LIMIT) {
                                RLog.d(TAG, "poll Send buffer is full");
                                mOnDataControllerListener.onBufferIsFull(true);
                            } else {
                                mOnDataControllerListener.onBufferIsFull(!isSuccess);
                            }

                            if(isSuccess){
                                if(ScreenShare.getInstance().getDebug()){
                                    // In debug mode, frames and bytes are summed until more than a
                                    // second has passed since the last report. The frame that
                                    // crosses that boundary triggers the report and is not itself
                                    // counted.
                                    if (System.currentTimeMillis() - timeMillis > 1000) {
                                        //callback current frame message
                                        if (mOnDataControllerListener != null) {
                                            // Converts the window's byte total to KB. For example,
                                            // 2,048,000 bytes gives 2000, shown as kb/s because
                                            // the window is about one second.
                                            int speed = dataSize / 1024;
                                            int encodeDelay = 0;
                                            if (frameCount > 0) {
                                                // Averages the shared capture-and-encode total over
                                                // the counted frames: 300 ms over 30 frames gives 10
                                                // ms. The total is then reset so the next window
                                                // starts from zero.
                                                encodeDelay = (int) (MirrorHelper.sTotalEncodeDelay.get() / frameCount);
                                                MirrorHelper.sTotalEncodeDelay.set(0);
                                            }

                                            ViewBoardData data = new ViewBoardData.Builder()
                                                    .setFpsText("发送帧率: " + frameCount)
                                                    .setSpeedText("发送速率: " + speed + "kb/s")
                                                    .setDelayText("采集编码耗时: " + encodeDelay + "ms")
                                                    .build();
                                            mOnDataControllerListener.onViewBoardData(data);

                                            timeMillis = System.currentTimeMillis();
                                            dataSize = 0;
                                            frameCount = 0;
                                        }
                                    } else {
                                        frameCount++;
                                        dataSize += payloadData.getLength();
                                    }
                                }

                                PayloadDataPool.recycle(payloadData);
                                break;
                            }
                            RLog.d(TAG, "Send error");
                            Thread.sleep(5L);
                        }else{
                            break;
                        }
                    }
                }
                RLog.d(TAG, "Send data end");
                return true;
            }

            @Override
            public void onSuccess(Boolean sendResult) {

            }
        });

        // The listener hears that encoding started right after the task is submitted, before the
        // worker has sent anything.
        if (mOnDataControllerListener != null) {
            mOnDataControllerListener.onMirrorStartEncode();
        }
    }

    /**
     * 关闭 DataController
     */
    @Override
    public void teardown() {
        RLog.d(TAG, "teardown");
        // Stops only the run whose flag is current. A later start creates a fresh flag, so an old
        // worker that is still sleeping cannot be revived.
        mIsStart.set(false);

        if (mDataList != null) {
            // Payloads still queued are discarded rather than sent.
            mDataList.clear();
        }
        PayloadDataPool.release();

        if (mOnDataControllerListener != null) {
            mOnDataControllerListener.onMirrorStopEncode();
        }
    }

    @Override
    public void setBitrate(int bitrate) {

    }

    @Override
    public void setFramerate(int framerate) {

    }

    @Override
    public void requestKeyFrame() {
        // Key frame requests go straight to the mirror encoder.
        MirrorHelper.getInstance().sendKeyFrame();
    }

    @Override
    public void setMaxOutputSize(int width, int height) {
        RLog.i(TAG, "setMaxOutputSize:" + width + "/" + height);
        // A new maximum output size reaches the listener as a resolution change.
        if (mOnDataControllerListener != null) {
            mOnDataControllerListener.onResolutionChange(width, height);
        }
    }

    public void setOnDataControlerListener(DataControlerListener listener) {
        mOnDataControllerListener = listener;
    }
}
