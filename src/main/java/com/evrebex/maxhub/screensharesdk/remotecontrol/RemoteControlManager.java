/*
 * Drives a remote-control session with a connected peer. Local touch gestures and key requests are
 * forwarded through a RemoteControlService, and a hardware decoder renders the video frames the
 * service delivers onto a caller-supplied Surface. Nearly every outbound call first checks the
 * shared connection state from ScreenShare and does nothing when disconnected. Incoming service
 * events arrive on the inner RemoteListener, which relays them to the one registered
 * OnRemoteControlListener, feeds frames to the current decoder and updates a floating statistics
 * window. setDecoderEventListener needs a decoder, so it only works after requestStartShow.
 */
package com.evrebex.maxhub.screensharesdk.remotecontrol;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.evrebex.maxhub.mobile.protocol.base.RemoteControl;
import com.evrebex.maxhub.mobile.protocol.base.ViewBoardData;
import com.evrebex.maxhub.mobile.protocol.newprotocol.event.Event;
import com.evrebex.maxhub.mobile.protocol.newprotocol.event.EventConstant;
import com.evrebex.maxhub.mobile.protocol.newprotocol.event.EventManager;
import com.evrebex.maxhub.mobile.protocol.newprotocol.remotecontrol.RemoteControlService;
import com.evrebex.maxhub.mobile.protocol.newprotocol.remotecontrol.RemoteKey;
import com.evrebex.maxhub.mobile.protocol.newprotocol.remotecontrol.RemotePointStatus;
import com.evrebex.maxhub.mobile.protocol.newprotocol.remotecontrol.decoder.AbsVideoHwDecoder;
import com.evrebex.maxhub.mobile.protocol.newprotocol.remotecontrol.decoder.AsyncVideoHwDecoder;
import com.evrebex.maxhub.mobile.protocol.newprotocol.remotecontrol.decoder.VideoFrame;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.callback.IManager;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.mirror.FloatWindow;
import com.evrebex.maxhub.screensharesdk.remotecontrol.bean.RemoteControlFeature;
import com.google.gson.Gson;

import org.json.JSONObject;

public class RemoteControlManager implements IManager {
    private static final String TAG = "RemoteControlManager";
    /**
     * Single receiver of relayed events; while null, callbacks are dropped, but frames and
     * statistics still reach the decoder and window.
     */
    private OnRemoteControlListener mOnRemoteControlListener;
    /**
     * Bound to RemoteListener in the constructor; carries most outbound messages, except the
     * volume query and control request, which go straight to EventManager.
     */
    private RemoteControlService mService = new RemoteControlService();
    /**
     * Shows fps, speed and delay; shown by requestStartShow and dismissed by requestStopShow or by
     * clearing the listener.
     */
    private FloatWindow mDataShowWindow;
    /**
     * Null until the first requestStartShow and replaced by each later one.
     */
    private AbsVideoHwDecoder mVideoHwDecoder;

    public RemoteControlManager() {
        mService.init(new RemoteListener());
        mDataShowWindow = new FloatWindow();
    }

    /**
     * 监听远程控制回调
     *
     * @param listener 监听器
     */
    public void setOnRemoteControlListener(OnRemoteControlListener listener) {
        // The feature flag is reset to false, and it is set again only when the peer answers the
        // feature request in onRemoteControlFeatures.
        mOnRemoteControlListener = listener;
        mService.setFeatureControl(false);
        if (mOnRemoteControlListener != null) {
            // This request is sent without the isConnected check that the other outbound calls
            // make.
            mService.sendKeyEvent(RemoteKey.CONTROL_REQUEST_FEATURES);
        } else if (mDataShowWindow != null) {
            mDataShowWindow.dismiss();
        }
    }

    /**
     * 传入触控view和手势(仅限DOWN，MOVE，UP)，事件可以直接发送至PC端
     */
    public void onTouchEvent(View view, MotionEvent motion) {
        if (!isConnected()) {
            return;
        }
        // Coordinates are made relative to the view, e.g. x 540 on a 1080-wide view gives 0.5; a
        // touch outside the view is clamped to 0 or 1.
        float rawX = motion.getX() / view.getMeasuredWidth();
        float rawY = motion.getY() / view.getMeasuredHeight();
        float x = getReasonableScale(rawX);
        float y = getReasonableScale(rawY);
        int pointerId = motion.getPointerId(motion.getActionIndex());
        // Secondary touches mask to ACTION_POINTER_DOWN or ACTION_POINTER_UP, which reach the
        // default branch and are only logged, not sent.
        switch (motion.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                sendPointDown(x, y, pointerId);
                RLog.d(TAG, "MotionEvent: " + MotionEvent.actionToString(motion.getAction()) + "pointDownId:" + pointerId);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                RLog.d(TAG, "MotionEvent: " + MotionEvent.actionToString(motion.getAction()) + "pointDownId:" + pointerId);
                sendPointUp(x, y, motion.getPointerId(motion.getActionIndex()));
                break;
            case MotionEvent.ACTION_MOVE:
                RLog.d(TAG, "MotionEvent: " + MotionEvent.actionToString(motion.getAction()) + ", X: " + x + ", y: " + y);
                // Every pointer id in the event gets a MOVE at its own x and y.
                for (int i = 0; i < motion.getPointerCount(); i++) {
                    sendPointMove(getReasonableScale(motion.getX(i) / view.getMeasuredWidth()),
                            getReasonableScale(motion.getY(i) / view.getMeasuredHeight()), motion.getPointerId(i));
                }
                break;
            default:
                RLog.w(TAG, "MotionEvent: 未知事件" + MotionEvent.actionToString(motion.getAction()));
                break;
        }
    }

    /**
     * 请求远程触控
     */
    public void openTouch() {
        if (!isConnected()) {
            return;
        }
        RLog.i(TAG, "openTouch");
        // The peer's answer comes back through RemoteListener.onOpenTouchResult.
        mService.enableTouch(true);
    }

    private boolean isConnected() {
        return ScreenShare.getInstance().getConnectManager().isConnected();
    }

    /**
     * 不允许远程触控
     */
    public void closeTouch() {
        if (!isConnected()) {
            return;
        }
        RLog.i(TAG, "closeTouch");
        mService.enableTouch(false);
    }

    /**
     * 请求开始投屏
     */
    public void requestStartShow(Surface surface, int width, int height) {
        if (!isConnected()) {
            return;
        }
        if (mDataShowWindow != null) {
            mDataShowWindow.show(ScreenShare.getInstance().getContext());
        }
        // Either side below the floor replaces both, e.g. 1920x600 or 1000x1080 both become
        // 1280x720, so the aspect ratio is not kept.
        if (width < 1280 || height < 720) {
            width = 1280;
            height = 720;
        }
        // The peer and the decoder are given the same adjusted size.
        mService.setResolution(width, height);
        // A new decoder is created on every start, so a listener set earlier through
        // setDecoderEventListener is not carried over. One left from an earlier start is freed.
        if (mVideoHwDecoder != null) {
            mVideoHwDecoder.stop();
            mVideoHwDecoder.release();
        }
        mVideoHwDecoder = new AsyncVideoHwDecoder();
        mVideoHwDecoder.initWithSurface(surface, width, height);
        // The peer is told to start showing from the decoder's start callback rather than right
        // after start is called.
        mVideoHwDecoder.start(() -> {
            mService.onStartShow();
        });
    }

    /**
     * 请求停止投屏
     */
    public void requestStopShow() {
        // The decoder is local and is freed even when the connection has dropped.
        if (mVideoHwDecoder != null) {
            mVideoHwDecoder.stop();
            mVideoHwDecoder.release();
        }
        // Window dismissal and onStopShow are skipped when disconnected, but the decoder above was
        // already stopped.
        if (!isConnected()) {
            return;
        }
        if (mDataShowWindow != null) {
            mDataShowWindow.dismiss();
        }
        mService.onStopShow();
    }

    /**
     * 设置解码器事件监听
     */
    public void setDecoderEventListener(AbsVideoHwDecoder.DecoderEventListener listener) {
        // Precondition: requestStartShow has created a decoder; only that decoder gets the
        // listener.
        mVideoHwDecoder.setEventListener(listener);
    }

    /**
     * 触控按下
     */
    public void sendPointDown(float x, float y, int pid) {
        if (!isConnected()) {
            return;
        }
        // Expects coordinates already in 0 to 1, as onTouchEvent produces; callers passing raw
        // values are not clamped here.
        mService.sendPoint(RemotePointStatus.DOWN, x, y, pid);
    }

    /**
     * 触控抬起
     */
    public void sendPointUp(float x, float y, int pid) {
        if (!isConnected()) {
            return;
        }
        mService.sendPoint(RemotePointStatus.UP, x, y, pid);
    }

    /**
     * 触控移动
     */
    public void sendPointMove(float x, float y, int pid) {
        if (!isConnected()) {
            return;
        }
        mService.sendPoint(RemotePointStatus.MOVE, x, y, pid);
    }

    /**
     * 请对端回退
     */
    public void requestRemoteDoBack() {
        if (!isConnected()) {
            return;
        }
        mService.sendKeyEvent(RemoteKey.BACK);
    }

    /**
     * 请对端回主页
     */
    public void requestRemoteDoHome() {
        if (!isConnected()) {
            return;
        }
        mService.sendKeyEvent(RemoteKey.HOME);
    }

    /**
     * 请对端开启/关闭任务列表
     */
    public void requestRemoteDoTask() {
        if (!isConnected()) {
            return;
        }
        mService.sendKeyEvent(RemoteKey.PROCESS);
    }

    /**
     * 请对端调出标注
     */
    public void requestRemoteDoAnnotation() {
        if (!isConnected()) {
            return;
        }
        mService.sendKeyEvent(RemoteKey.MARK);
    }

    /**
     * 请对端调出侧边栏
     */
    public void requestRemoteDoSidebar() {
        if (!isConnected()) {
            return;
        }
        mService.sendKeyEvent(RemoteKey.SIDEBAR);
    }

    /**
     * 退出远程控制
     */
    public void requestExitRemoteControl() {
        if (!isConnected()) {
            return;
        }
        mService.sendKeyEvent(RemoteKey.EXIT);
    }

    /**
     * 请求触控板系统音量
     */
    public void requestSystemVolume() {
        if (!isConnected()) {
            return;
        }
        // The volume query goes as a raw Event, and the reply arrives in
        // RemoteListener.onVolumeResult.
        Event event = new Event(EventConstant.EVENT_VERSION, EventConstant.TYPE_REMOTE_CONTROL,
                EventConstant.ID_REMOTE_CONTROL_VOL_GET, null);
        EventManager.getInstance().sendEvent(event);
    }

    /**
     * 请求触控板设置系统音量
     */
    public void requestSetSystemVolume(int volume) {
        if (!isConnected()) {
            return;
        }
        mService.requestSetSysVolume(volume);
    }

    /**
     * 请求远程控制
     */
    public void requestRemoteControl() {
        if (!isConnected()) {
            return;
        }
        // Sent as a raw Event through EventManager rather than through mService;
        // requestForceRemoteControl is the separate takeover path.
        Event event = new Event(EventConstant.EVENT_VERSION, EventConstant.TYPE_REMOTE_CONTROL,
                EventConstant.ID_REMOTE_CONTROL_REQUEST, null);
        EventManager.getInstance().sendEvent(event);
    }

    /**
     * 抢占远程控制请求
     */
    public void requestForceRemoteControl() {
        if (!isConnected()) {
            return;
        }
        mService.sendKeyEvent(RemoteKey.CONTROL_FORCE);
    }

    /**
     * 输入范围处理[0-1]
     */
    private float getReasonableScale(float rawNumber) {
        // For example, 1.3 gives 1, -0.2 gives 0 and 0.4 stays 0.4; a zero view size makes a
        // positive coordinate Infinity, clamped to 1, but 0/0 yields NaN, which passes through
        // unchanged.
        return Math.max(0, Math.min(1, rawNumber));
    }

    @Override
    public void destroy() {
        // Exit is sent before the stream stops. Both messages are skipped when disconnected, but
        // the decoder is freed and the listener reset below always runs.
        requestExitRemoteControl();
        requestStopShow();
        // Clearing the listener also dismisses the statistics window and drops later callbacks.
        setOnRemoteControlListener(null);
    }

    /**
     * Each callback reads mOnRemoteControlListener at call time, so a listener change applies from
     * the next event.
     */
    private class RemoteListener implements RemoteControl.Listener {

        @Override
        public void onReceiveData(VideoFrame videoFrame) {
            // Frames arriving before the first requestStartShow have no decoder and are discarded.
            if (mVideoHwDecoder != null) {
                mVideoHwDecoder.addVideoFrame(videoFrame);
            }
        }

        @Override
        public void onRemoteControlReplace(String body) {
            if (mOnRemoteControlListener != null) {
                mOnRemoteControlListener.onRemoteControlReplace(body);
            }
        }

        @Override
        public void onRemoteControlOccupied(String body) {
            if (mOnRemoteControlListener != null) {
                mOnRemoteControlListener.onRemoteControlOccupied(body);
            }
        }

        @Override
        public void onRemoteControlSuccess() {
            if (mOnRemoteControlListener != null) {
                mOnRemoteControlListener.onRemoteControlSuccess();
            }
        }

        @Override
        public void onRemoteControlFail(String body, int code) {
            if (mOnRemoteControlListener != null) {
                mOnRemoteControlListener.onRemoteControlFail(body, code);
            }
        }

        @Override
        public void onOpenTouchResult(int result) {
            if (mOnRemoteControlListener != null) {
                mOnRemoteControlListener.onOpenTouchResult(result);
            }
        }

        @Override
        public void onVolumeResult(String result) {
            if (mOnRemoteControlListener != null) {
                // A body such as {"volume":35} yields 35; a missing key or bad JSON is logged and
                // 0 is reported.
                int volume = 0;
                try {
                    volume = new JSONObject(result).getInt("volume");
                } catch (Exception e) {
                    e.printStackTrace();
                    RLog.d(TAG, "onVolumeResult error " + e.toString() + " body " + result);
                }
                mOnRemoteControlListener.onVolumeResult(volume);
            }
        }

        @Override
        public void onRemoteControlFeatures(String json) {
            if (mOnRemoteControlListener != null) {
                try {
                    RLog.d(TAG, "onRemoteControlFeatures  " + json);
                    // Gson yields null for a null body, so the listener gets null and the flag
                    // update throws into the catch; a parse failure skips both calls and leaves
                    // the feature flag as it was.
                    RemoteControlFeature controlFeature = new Gson().fromJson(json, RemoteControlFeature.class);
                    mOnRemoteControlListener.onRemoteControlFeatures(controlFeature);
                    mService.setFeatureControl(controlFeature.isFeatureControl());
                }catch (Exception e){
                    RLog.d(TAG, "onRemoteControlFeatures error "+e.toString());
                }
            }
        }

        @Override
        public void onNotifyTcpInfo(int tcpInfo) {
            if (mOnRemoteControlListener != null) {
                mOnRemoteControlListener.onNotifyTcpInfo(tcpInfo);
            }
        }

        @Override
        public void onViewBoardData(ViewBoardData messageViewBoardData) {
            // Each statistic is set only when non-empty, so an empty field keeps the value the
            // window last showed.
            if (mDataShowWindow != null) {
                String fps = messageViewBoardData.getFps();
                String speed = messageViewBoardData.getSpeed();
                String delay = messageViewBoardData.getDelay();
                if (!TextUtils.isEmpty(fps)) {
                    mDataShowWindow.setFps(fps);
                }
                if (!TextUtils.isEmpty(speed)) {
                    mDataShowWindow.setSpeed(speed);
                }
                if (!TextUtils.isEmpty(delay)) {
                    mDataShowWindow.setDelay(delay);
                }
            }
        }
    }
}
