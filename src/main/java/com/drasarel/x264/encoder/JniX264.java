/*
 * Java side of a native H.264 encoder. Callers reach the native methods directly, and native code
 * returns encoded data through a private callback that forwards it to the listener.
 */
package com.drasarel.x264.encoder;

import java.nio.ByteBuffer;

public class JniX264 {

	private EncodeListener mListener;
	public JniX264(EncodeListener listener) {
		mListener = listener;
	}
	
	// 由native代码回调，传出编码后的H264数据
	private void H264DataCallBackFunc(byte[] chBuffer, int nBufferSize) {
		// The array and size go to the listener unchanged; a null listener from the constructor
		// makes this throw NullPointerException.
		mListener.onEncode(chBuffer, nBufferSize);
	};

	public native void setParameter(int nWeidth, int nHeigth, int fps,
			int bitrate);

	public native void initX264Encode();

	public native void closeX264Encode();

	public native void encoderH264(byte[] bytes, int len, long timeStamp);

	public native void encoderH264(ByteBuffer directBuffer, int len, long timeStamp);

	static {
		// Runs once at class initialization, so the library is loaded before any native method can
		// be called.
		System.loadLibrary("x264-lib");
	}
}
