package com.evrebex.maxhub.screensharesdk.remotecontrol.bean;

/**
 * The board's answer to a remote-control features request (event 210), parsed with Gson from a
 * JSON body such as {"featureControl":true}.
 */
public class RemoteControlFeature {

    /**
     * True when the board grants touch control only on request: touches are forwarded only once
     * control is granted.
     */
    private boolean featureControl;

    public boolean isFeatureControl() {
        return featureControl;
    }
}
