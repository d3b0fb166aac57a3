package com.evrebex.maxhub.screensharesdk;

/**
 * Mirror quality presets. ScreenRequest.setMirrorQualityLevel turns a level into an output
 * resolution and bit rate.
 */
public class MirrorQualityControl {

    private MirrorQualityControl() {
    }

    public enum Level {
        LEVEL_480P,
        LEVEL_720P,
        LEVEL_1080P
    }
}
