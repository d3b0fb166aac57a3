package com.calbetro.yuvlib;

/**
 * Plain Java YUV layout conversions.
 */
public class YuvJavaUtil {

    private YuvJavaUtil() {
    }

    /**
     * YUV420 planar (I420: Y, U, V planes) to YUV420 semi-planar (NV12: Y plane, then U/V pairs).
     *
     * @param i420Data at least width * height * 3 / 2 bytes
     * @param width    frame width (even)
     * @param height   frame height (even)
     * @return a new width * height * 3 / 2 byte NV12 frame
     */
    public static byte[] yuv420Toyuv420sp(byte[] i420Data, int width, int height) {
        int ySize = width * height;
        int chromaSize = ySize / 4;
        byte[] nv12 = new byte[ySize + chromaSize * 2];
        System.arraycopy(i420Data, 0, nv12, 0, ySize);
        int uOffset = ySize;
        int vOffset = ySize + chromaSize;
        int pos = ySize;
        for (int i = 0; i < chromaSize; i++) {
            nv12[pos++] = i420Data[uOffset + i];
            nv12[pos++] = i420Data[vOffset + i];
        }
        return nv12;
    }
}
