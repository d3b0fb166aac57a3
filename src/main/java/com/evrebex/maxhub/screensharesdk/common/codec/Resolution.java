/*
 * Holds a width and height as two mutable ints; the constructor and setters store values as given,
 * with no range check, so zero or negative sizes are kept.
 */
package com.evrebex.maxhub.screensharesdk.common.codec;

/**
 * A width and height in pixels.
 */
public class Resolution {

    private int mWidth;
    private int mHeight;

    public Resolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }
}
