/*
 * Callback that receives an encoded byte buffer and its length from JniX264.
 */
package com.drasarel.x264.encoder;

public interface EncodeListener {
	void onEncode(byte[] encodeBuffer, int len);
}
