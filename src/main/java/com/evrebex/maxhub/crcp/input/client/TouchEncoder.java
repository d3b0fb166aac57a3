/*
 * Wraps a native touch encoder handle and sends mouse moves and clicks, wheel steps, absolute
 * multi-touch points and key events through it, plus a reset call.
 */
package com.evrebex.maxhub.crcp.input.client;

import com.evrebex.maxhub.common.NativeObject;

public class TouchEncoder extends NativeObject {

    /**
     * Event codes 0 to 6: a move code, then down and up codes for the left, middle and right
     * buttons, each up code being its down code plus one, e.g. MID_BUTTON_DOWN 3 and MID_BUTTON_UP
     * 4.
     */
    public static final int MOUSE_MOVE = 0;
    public static final int LEFT_BUTTON_DOWN = 1;
    public static final int LEFT_BUTTON_UP = 2;
    public static final int MID_BUTTON_DOWN = 3;
    public static final int MID_BUTTON_UP = 4;
    public static final int RIGHT_BUTTON_DOWN = 5;
    public static final int RIGHT_BUTTON_UP = 6;

    public TouchEncoder(long nativeObject) {
        super(nativeObject);
    }

    @Override
    protected long createNativeInstance(Object... args) {
        // The first argument must be a Long handle, as EncoderManager supplies; other types throw
        // ClassCastException.
        return (long) args[0];
    }

    @Override
    protected native void releaseNativeInstance();

    public native void mouseMove(float x, float y);

    public native void mouseClick(float x,float y, int type);

    public native void wheelForward();

    public native void wheelBackward();

    public native void absPointDownMT(float x, float y, int edgeMask);

    public native void absPointMoveMT(float x, float y, int edgeMask);

    public native void absPointUpMT(float x, float y, int edgeMask);

    public native void keyDown(int uniCode);

    public native void keyUp(int uniCode);

    public native void reset();

}
