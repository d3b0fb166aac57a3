/*
 * Declares the Listener callback interface nested in RemoteControl, through which an implementer
 * receives decoded VideoFrame objects, remote-control status messages, touch and volume results,
 * ViewBoardData statistics and a network value.
 */
package com.evrebex.maxhub.mobile.protocol.base;

import com.evrebex.maxhub.mobile.protocol.newprotocol.remotecontrol.decoder.VideoFrame;

public class RemoteControl {
    public interface Listener {
        void onReceiveData(VideoFrame frame);

        void onRemoteControlOccupied(String msg);

        void onRemoteControlReplace(String msg);

        void onRemoteControlSuccess();

        void onRemoteControlFail(String msg, int flag);

        void onOpenTouchResult(int result);

        void onVolumeResult(String result);

        void onRemoteControlFeatures(String msg);

        void onViewBoardData(ViewBoardData data);

        void onNotifyTcpInfo(int networkValue);
    }
}
