/*
 * Bridges one mirroring session to the UI. Video from MirrorReceiver reaches the inner
 * DecoderController, which wraps each buffer as a VideoFrame for the RemoteControl.Listener. Touch
 * points go out through a TouchEncoder, and keys and volume requests go out as Event messages
 * through EventManager. Replies of type TYPE_REMOTE_CONTROL come back through the registered event
 * listener and are dispatched in parseRemoteControlEvent. mFeatureControl decides who starts
 * touch: when false, onStartShow starts it; when true, it starts only on a control-success event
 * and stops on replace. init must run before showing starts, since the receiver error, frame and
 * TCP callbacks call mListener directly.
 */
package com.evrebex.maxhub.mobile.protocol.newprotocol.remotecontrol;

import com.evrebex.maxhub.crcp.input.client.ITouchClientListener;
import com.evrebex.maxhub.crcp.input.client.RemoteTouchClient;
import com.evrebex.maxhub.crcp.input.client.TouchEncoder;
import com.evrebex.maxhub.crcp.video.receiver.IDecoderController;
import com.evrebex.maxhub.crcp.video.receiver.MirrorReceiver;
import com.evrebex.maxhub.crcp.video.receiver.ResponseMirror;
import com.evrebex.maxhub.crcp.video.receiver.VideoReceiverListener;
import com.evrebex.maxhub.mobile.protocol.base.RemoteControl;
import com.evrebex.maxhub.mobile.protocol.base.ViewBoardData;
import com.evrebex.maxhub.mobile.protocol.newprotocol.CrcpManager;
import com.evrebex.maxhub.mobile.protocol.newprotocol.event.Event;
import com.evrebex.maxhub.mobile.protocol.newprotocol.event.EventConstant;
import com.evrebex.maxhub.mobile.protocol.newprotocol.event.EventManager;
import com.evrebex.maxhub.mobile.protocol.newprotocol.remotecontrol.decoder.VideoFrame;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;

public class RemoteControlService {

    private static final String TAG = "RemoteControlService";
    /**
     * Status code that requestMirrorVideo always passes to ResponseMirror.notify.
     */
    private static final int RESPONSE_SUCCESS = 0;

    private RemoteControl.Listener mListener;
    /**
     * Mirror size asked of the sender; it starts at 1280x720, may be replaced by setResolution,
     * and is raised back to 1280x720 in requestMirrorVideo when either side is smaller.
     */
    private int mScreenWidth = 1280;
    private int mScreenHeight = 720;
    /**
     * When true, touch forwarding waits for a control-success event instead of starting in
     * onStartShow.
     */
    private boolean mFeatureControl = false;
    // Event listener
    private EventManager.OnEventListener mOnEventListener = message -> {
        if (message.getType() == EventConstant.TYPE_REMOTE_CONTROL) {
            parseRemoteControlEvent(message);
        }
    };
    private RemoteTouchClient mRemoteTouchClient;

    private MirrorReceiver mMirrorReceiver;
    private DecoderController mDecoderController;
    private TouchEncoder mTouchEncoder;

    public RemoteControlService() {
        // Both clients come from the CrcpManager singleton; the receiver listener is installed
        // here, so mirror callbacks reach this instance from construction on.
        mRemoteTouchClient = CrcpManager.getInstance().getRemoteTouchClient();
        mMirrorReceiver = CrcpManager.getInstance().getMirrorReceiver();
        mMirrorReceiver.setListener(new ReceiverListener());
        mDecoderController = new DecoderController();
        // This encoder is bound to the session id current at construction; onStartShow fetches it
        // again for the id current then.
        mTouchEncoder = mRemoteTouchClient.getEncoder(CrcpManager.getInstance().getSessionId());
        // Registration happens at construction, so replies can arrive before init sets mListener;
        // the handlers in parseRemoteControlEvent check mListener for null before use.
        EventManager.getInstance().registerListener(mOnEventListener);
    }

    /**
     * Setting true stops touch at once for the current session; setting false does not start it,
     * which waits for the next onStartShow.
     */
    public void setFeatureControl(boolean isFeatureControl) {
        mFeatureControl = isFeatureControl;
        if (isFeatureControl) {
            RLog.d(TAG, "setFeatureControl: This is new protocol,close touch");
            enableTouch(false);
        }
    }


    /**
     * Sets the listener.
     *
     * @param listener
     */
    public void init(RemoteControl.Listener listener) {
        this.mListener = listener;
    }

    /**
     * Starts mirror playback and touch forwarding.
     */
    public void onStartShow() {
        String sessionId = CrcpManager.getInstance().getSessionId();
        RLog.i(TAG, "mirror play from " + sessionId);
        // Starts receiving the mirror stream; video then arrives through ReceiverListener and
        // DecoderController.
        mMirrorReceiver.playFrom(sessionId, 0);
        mTouchEncoder = mRemoteTouchClient.getEncoder(sessionId);
        // A new touch listener is installed on every call, replacing any earlier one; each outcome
        // is mapped to an open-touch result code for mListener.
        mRemoteTouchClient.setListener(new ITouchClientListener() {
            @Override
            public void onStart(String id, boolean isSuccess) {
                RLog.i(TAG, "remote touch has started : isSucceed" + isSuccess);
                onStartTouchResult(isSuccess ? EventConstant.REMOTE_CONTROL_OPEN_TOUCH_RESULT_START : EventConstant.REMOTE_CONTROL_OPEN_TOUCH_RESULT_ERROR);
            }

            @Override
            public void onStop(String id) {
                RLog.i(TAG, "remote touch has stopped");
                onStartTouchResult(EventConstant.REMOTE_CONTROL_OPEN_TOUCH_RESULT_STOP);
            }

            @Override
            public void onError(String id, int reason) {
                RLog.i(TAG, "remote touch error:" + reason);
                // In feature-control mode the error is also reported as a control failure, before
                // the generic error result.
                if (mFeatureControl) {
                    mListener.onRemoteControlFail(id, reason);
                }
                onStartTouchResult(EventConstant.REMOTE_CONTROL_OPEN_TOUCH_RESULT_ERROR);
            }
        });
        // In feature-control mode touch is left off here and is started later by
        // ID_REMOTE_CONTROL_SUCCESS.
        if (!mFeatureControl) {
            enableTouch(true);
        }
        // Runs after touch setup so that older remotes also receive a control request.
        compatNewRemoteControl();
    }

    private void compatNewRemoteControl() {
        // Only sessions that CrcpManager marks as old-version remotes get the request; others
        // return at once.
        if (!CrcpManager.getInstance().isOldVersionRemote(CrcpManager.getInstance().getSessionId())) {
            return;
        }
        // Without an active ScreenShare connection the request is not sent.
        if (!ScreenShare.getInstance().getConnectManager().isConnected()) {
            return;
        }
        sendKeyEvent(RemoteKey.CONTROL_REQUEST);
    }

    /**
     * Null-safe, so touch results that arrive before init are dropped.
     */
    private void onStartTouchResult(final int errorCode) {
        if (null != mListener) {
            mListener.onOpenTouchResult(errorCode);
        }
    }

    /**
     * Tears down mirror playback.
     */
    public void onStopShow() {
        RLog.i(TAG, "mirror tear down from " + CrcpManager.getInstance().getSessionId());
        // Only the mirror stream is torn down here; touch is stopped later in
        // ReceiverListener.onTeardown.
        mMirrorReceiver.teardownFrom(CrcpManager.getInstance().getSessionId());
    }

    /**
     * Starts or stops remote touch forwarding for the current session.
     *
     * @param enable true to start, false to stop
     */
    public void enableTouch(boolean enable) {
        if (enable) {
            RLog.i(TAG, "start remote touch" + CrcpManager.getInstance().getSessionId());
            // Uses the session id current at call time, not the one cached when the encoder was
            // fetched.
            mRemoteTouchClient.start(CrcpManager.getInstance().getSessionId());
        } else {
            RLog.i(TAG, "stop remote touch" + CrcpManager.getInstance().getSessionId());
            mRemoteTouchClient.stop(CrcpManager.getInstance().getSessionId());
        }
    }

    /**
     * Sends a touch point to the remote side.
     */
    public void sendPoint(RemotePointStatus editStatus, float x, float y, int pointerId) {
        // With no encoder the point is dropped silently; x, y and pointerId reach the encoder
        // unchanged, with no scaling to mScreenWidth or mScreenHeight.
        if (mTouchEncoder != null) {
            switch (editStatus) {
                case DOWN: {
                    mTouchEncoder.absPointDownMT(x, y, pointerId);
                    break;
                }
                case MOVE: {
                    mTouchEncoder.absPointMoveMT(x, y, pointerId);
                    break;
                }
                case UP: {
                    mTouchEncoder.absPointUpMT(x, y, pointerId);
                    break;
                }
                default:
            }
        }
    }

    /**
     * Sent some keys like Back, Home etc.
     *
     * Returned message contents please refer to{@link RemoteControlService#parseRemoteControlEvent(Event)}
     */
    public void sendKeyEvent(RemoteKey eventType) {
        int eventId;
        // Each key maps to one event id, and -2 marks a key with no mapping.
        switch (eventType) {
            case BACK:
                eventId = EventConstant.ID_REMOTE_CONTROL_BACK;
                break;
            case HOME:
                eventId = EventConstant.ID_REMOTE_CONTROL_HOME;
                break;
            case PROCESS:
                eventId = EventConstant.ID_REMOTE_CONTROL_PROGRESS;
                break;
            case MARK:
                eventId = EventConstant.ID_REMOTE_CONTROL_MARK;
                break;
            case SIDEBAR:
                eventId = EventConstant.ID_REMOTE_CONTROL_SIDEBAR;
                break;
            case EXIT:
                eventId = EventConstant.ID_REMOTE_CONTROL_EXIT;
                break;
            case CONTROL_REQUEST:
                eventId = EventConstant.ID_REMOTE_CONTROL_REQUEST;
                break;
            case CONTROL_FORCE:
                eventId = EventConstant.ID_REMOTE_CONTROL_FORCE;
                break;
            case CONTROL_REQUEST_FEATURES:
                eventId = EventConstant.ID_REMOTE_CONTROL_FEATURES_REQUEST;
                break;
            case CONTROL_VOL_GET:
                eventId = EventConstant.ID_REMOTE_CONTROL_VOL_GET;
                break;
            // CONTROL_VOL_SET has no case and lands here, so it sends nothing; volume is set
            // through requestSetSysVolume instead.
            default:
                eventId = -2;
        }
        if (eventId != -2) {
            // Key events carry no body; any answer comes back through parseRemoteControlEvent.
            Event message = new Event(EventConstant.EVENT_VERSION, EventConstant.TYPE_REMOTE_CONTROL, eventId, null);
            RLog.d(TAG, "onRemoteControlFeatures " + message.toString() + " / " + eventType.name());
            EventManager.getInstance().sendEvent(message);
        }
    }

    /**
     * Request to change system volume
     *
     * Returned message contents please refer to{@link RemoteControlService#parseRemoteControlEvent(Event)}
     * @param volume volume to set
     */
    public void requestSetSysVolume(int volume) {
        JsonObject json = new JsonObject();
        // The body is a JSON object, so volume 30 gives {"volume":30}; the value is not
        // range-checked here.
        json.addProperty("volume", volume);
        String jsonVolume = json.toString();
        RLog.i(TAG, "requestSetSysVolume volumeStr " + jsonVolume);
        Event message = new Event(EventConstant.EVENT_VERSION, EventConstant.TYPE_REMOTE_CONTROL, EventConstant.ID_REMOTE_CONTROL_VOL_SET, jsonVolume);
        EventManager.getInstance().sendEvent(message);
    }

    /**
     * Values are stored as given; requestMirrorVideo later raises both to 1280x720 if either is
     * too small.
     */
    public void setResolution(int widthPixels, int heightPixels) {
        mScreenWidth = widthPixels;
        mScreenHeight = heightPixels;
    }

    /**
     * general event parse
     *
     * @param event remote control event
     */
    private void parseRemoteControlEvent(Event event) {
        RLog.i(TAG, "parseRemoteControlEvent : " + event.toString());
        // Any id without a case falls to default and is ignored.
        switch (event.getId()) {
            case EventConstant.ID_REMOTE_INFO_RETURN_VOLUME: {
                if (mListener != null) {
                    mListener.onVolumeResult(event.getBody());
                }
                break;
            }
            case EventConstant.ID_REMOTE_CONTROL_SUCCESS: {
                // In feature-control mode this event is what turns touch on.
                if (mFeatureControl) {
                    enableTouch(true);
                }
                if (mListener != null) {
                    mListener.onRemoteControlSuccess();
                }
                break;
            }
            case EventConstant.ID_REMOTE_CONTROL_OCCUPIED: {

                if (mListener != null) {
                    mListener.onRemoteControlOccupied(event.getBody());
                }
                break;
            }
            case EventConstant.ID_REMOTE_CONTROL_REPLACE: {
                // The encoder is reset before the listener is told, and touch is stopped last,
                // only in feature-control mode.
                if (mTouchEncoder != null) {
                    // control was taken over, drop pending touch state
                    mTouchEncoder.reset();
                }
                if (mListener != null) {
                    mListener.onRemoteControlReplace(event.getBody());
                }
                if (mFeatureControl) {
                    enableTouch(false);
                }
                break;
            }
            case EventConstant.ID_REMOTE_CONTROL_FAILED: {
                if (mListener != null) {
                    // A fixed reason string and the event id itself are reported as the failure
                    // cause.
                    mListener.onRemoteControlFail("REMOTE_CONTROL_FAILED", EventConstant.ID_REMOTE_CONTROL_FAILED);
                }
                break;
            }
            // Placing default before the last case does not change matching: FEATURES_RESPONSE is
            // still handled by its own case.
            default:
                break;
            case EventConstant.ID_REMOTE_CONTROL_FEATURES_RESPONSE: {
                if (mListener != null) {
                    mListener.onRemoteControlFeatures(event.getBody());
                }
                break;
            }
        }
    }


    /**
     * Mirror-stream callbacks from MirrorReceiver, installed in the constructor.
     */
    private class ReceiverListener implements VideoReceiverListener {
        @Override
        public void requestMirrorVideo(String sessionId, String encoderName, boolean keepAspectRatio, int debugMode, ResponseMirror responsMirror) {
            RLog.i(TAG, "requestMirrorVideo: sessionId=" + sessionId + ", encoderName" + encoderName + ", isKeepAspectRatio="
                            + keepAspectRatio + ", mode=" + debugMode + ", responsMirror=" + responsMirror.toString());
            // Fall back to the default mirror resolution
            if (mScreenWidth < 1280 || mScreenHeight < 720) {
                // Both sides are reset together: 1920x600 fails the height check and becomes
                // 1280x720, while 1920x1080 is kept.
                mScreenWidth = 1280;
                mScreenHeight = 720;
            }
            // The decoder controller handed over here receives every video buffer for this mirror.
            responsMirror.notify(RESPONSE_SUCCESS, mDecoderController, mScreenWidth, mScreenHeight);

        }

        @Override
        public void onError(String sessionId, int errCode) {
            RLog.i(TAG, "rec onError: " + sessionId + "/" + errCode);
            // Receiver errors go straight to mListener as control failures, with the receiver's
            // session id and code.
            mListener.onRemoteControlFail(sessionId, errCode);
        }

        @Override
        public void onPlay(String sessionId) {
            RLog.i(TAG, "rec onPlay: " + sessionId);
            // Requests a key frame as soon as playback starts, from the current CrcpManager
            // session rather than the id passed in.
            mMirrorReceiver.requestKeyFrameFrom(CrcpManager.getInstance().getSessionId());
        }

        @Override
        public void showWindow(String sessionId) {
            RLog.i(TAG, "rec showWindow: " + sessionId);
        }

        @Override
        public void hideWindow(String sessionId) {
            RLog.i(TAG, "rec hideWindow: " + sessionId);
        }

        @Override
        public void onTeardown(String sessionId) {
            RLog.i(TAG, "rec onTeardown: " + sessionId);
            // stop touch forwarding
            enableTouch(false);
        }
    }

    /**
     * Receives encoded video buffers from the mirror receiver and forwards each as a VideoFrame;
     * in debug mode it also gathers receive statistics over windows of just over one second.
     */
    private class DecoderController extends IDecoderController {

        private static final String TAG = "DecoderController";
        private static final int KB = 1024;

        /**
         * Start of the current statistics window; 0 makes the first debug frame trigger a report
         * at once, with zero frames and speed 0.
         */
        private long mLastCollectTime = 0;
        /**
         * Bytes received in the window, turned into kb only at report time.
         */
        private int mTotalSpeed = 0;
        private long mTotalFps = 0;
        private int mAverageDelay = 0;

        @Override
        public void receiveData(ByteBuffer data, long pts) {

            if (data == null) {
                RLog.i(TAG, "receiveData: null");
                return;
            }

            // collect receive speed and frame rate
            if (ScreenShare.getInstance().getDebug()) {
                // report once every 1000 ms
                if ((System.currentTimeMillis() - mLastCollectTime) > 1000) {
                    if (mListener != null) {
                        // bytes to kb
                        mTotalSpeed /= KB;
                        // average time per frame
                        if (mTotalFps <= 0) {
                            // Guards the division when no frame was counted, as on the first
                            // report.
                            mAverageDelay = 0;
                        } else {
                            // Window length divided by frames: 1000 ms over 25 frames gives 40 ms
                            // per frame.
                            mAverageDelay = (int) ((System.currentTimeMillis() - mLastCollectTime) / mTotalFps);
                        }

                        // Labels are fixed strings followed by the value; for example 2,048,000
                        // bytes in a window become 2000 and are shown as kb/s.
                        ViewBoardData viewBoardData = new ViewBoardData.Builder()
                                .setFpsText("\u63a5\u6536\u5e27\u7387: " + mTotalFps)
                                .setSpeedText("\u63a5\u6536\u901f\u7387: " + mTotalSpeed + "kb/s")
                                .setDelayText("\u63a5\u6536\u5ef6\u65f6: " + mAverageDelay + "ms")
                                .build();
                        mListener.onViewBoardData(viewBoardData);

                        // The window restarts after the report, and the frame that triggered the
                        // report is not counted in either total.
                        mLastCollectTime = System.currentTimeMillis();
                        mTotalSpeed = 0;
                        mTotalFps = 0;
                    }
                } else {
                    // Frames and bytes are counted only between reports, with data.limit() taken
                    // as the frame size.
                    mTotalFps++;
                    mTotalSpeed += data.limit();
                }
            }

            // Every non-null buffer is forwarded whether or not statistics run; the length is the
            // buffer limit, and this code passes the buffer itself without copying it.
            VideoFrame videoFrame = new VideoFrame();
            videoFrame.setLength(data.limit());
            videoFrame.setData(data);
            videoFrame.setTimeStamp(pts);
            mListener.onReceiveData(videoFrame);
        }

        @Override
        public void teardown() {
            RLog.i(TAG, "teardown: ");
        }

        @Override
        public void keepAspectRatio(boolean enabled) {
            RLog.i(TAG, "keepAspectRatio: " + enabled);
        }

        @Override
        public void onNotifyTcpInfo(int level) {
            // TCP level reports pass straight to mListener.
            mListener.onNotifyTcpInfo(level);
        }
    }

}
