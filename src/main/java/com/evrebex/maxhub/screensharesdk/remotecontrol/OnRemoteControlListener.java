/*
 * Callbacks through which remote-control outcomes reach the app: takeover, occupied, success or
 * failure, touch-open result, features, volume, TCP info and disconnect.
 */
package com.evrebex.maxhub.screensharesdk.remotecontrol;

import com.evrebex.maxhub.screensharesdk.remotecontrol.bean.RemoteControlFeature;

public interface OnRemoteControlListener {
    /**
     * 抢占控制权
     *
     * @param message 信息
     */
    void onRemoteControlReplace(String message);

    /**
     * 当前已被占用
     */
    void onRemoteControlOccupied(String message);

    /**
     * 控制成功
     */
    void onRemoteControlSuccess();

    /**
     * 控制失败
     */
    void onRemoteControlFail(String message, int reason);

    /**
     * 结果
     */
    void onOpenTouchResult(int openTouchResult);

    void onRemoteControlFeatures(RemoteControlFeature remoteControlFeature);

    /**
     * Receives the peer's "volume" JSON field as parsed by the manager, or 0 when that field
     * cannot be read.
     */
    void onVolumeResult(int volume);

    /**
     * tcp帧率信息
     */
    void onNotifyTcpInfo(int tcpInfo);

    void onRemoteControlDisconnect();

}
