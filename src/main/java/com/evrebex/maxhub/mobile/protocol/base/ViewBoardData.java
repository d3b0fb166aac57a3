/*
 * Immutable set of display strings for frame rate, speed and delay, passed to
 * RemoteControl.Listener.onViewBoardData; the private constructor means instances come only from
 * the nested Builder.
 */
package com.evrebex.maxhub.mobile.protocol.base;

import java.io.Serializable;

public class ViewBoardData implements Serializable {
    private String fpsText;
    private String speedText;
    private String delayText;

    public String getFps() {
        return fpsText;
    }

    public String getSpeed() {
        return speedText;
    }

    public String getDelay() {
        return delayText;
    }

    private ViewBoardData(String fpsText, String speedText, String delayText) {
        this.fpsText = fpsText;
        this.speedText = speedText;
        this.delayText = delayText;
    }

    @Override
    public String toString() {
        // Null fields print as the text null inside the quotes.
        return "ViewBoardData{" +
                "fpsText='" + fpsText + '\'' +
                ", speedText='" + speedText + '\'' +
                ", delayText='" + delayText + '\'' +
                '}';
    }

    /**
     * Fluent builder: each setter returns this for chaining, fields never set stay null, and each
     * build call makes a new instance from the current values, so one builder can produce several.
     */
    public static class Builder {
        private String fpsText;
        private String speedText;
        private String delayText;

        public Builder() {
        }

        public Builder setFpsText(String fpsText) {
            this.fpsText = fpsText;
            return this;
        }

        public Builder setSpeedText(String speedText) {
            this.speedText = speedText;
            return this;
        }

        public Builder setDelayText(String delayText) {
            this.delayText = delayText;
            return this;
        }

        public ViewBoardData build() {
            return new ViewBoardData(fpsText, speedText, delayText);
        }
    }
}
