package com.calbetro.yuvlib;

import android.media.MediaCodecInfo;

/**
 * YUV conversions for camera frames: NV21 (camera preview) to I420 or NV12 (encoder input),
 * rotated clockwise by 0/90/180/270 degrees and optionally mirrored left to right.
 * Width and height are even.
 */
public class YuvUtil {

    private YuvUtil() {
    }

    /**
     * NV21 to the encoder's layout: NV12 for the semi-planar MediaCodec color formats, I420 for
     * any other.
     *
     * @param nv21Data    width * height * 3 / 2 bytes of NV21
     * @param width       width of the NV21 frame
     * @param height      height of the NV21 frame
     * @param outData     at least width * height * 3 / 2 bytes
     * @param rotation    clockwise degrees: 0, 90, 180 or 270; 90 and 270 swap width and height
     * @param isMirror    mirror the rotated frame left to right (front camera)
     * @param colorFormat MediaCodecInfo.CodecCapabilities color format of the encoder
     */
    public static void nv21DataToEncoderData(byte[] nv21Data, int width, int height, byte[] outData,
                                             int rotation, boolean isMirror, int colorFormat) {
        nv21ToI420RotateAndMirror(nv21Data, width, height, outData, rotation, isMirror);
        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
            boolean swap = rotation == 90 || rotation == 270;
            byte[] nv12 = YuvJavaUtil.yuv420Toyuv420sp(outData, swap ? height : width, swap ? width : height);
            System.arraycopy(nv12, 0, outData, 0, nv12.length);
        }
    }

    /**
     * NV21 to I420 (Y, then U, then V planes), rotated clockwise and optionally mirrored.
     *
     * @param nv21Data width * height * 3 / 2 bytes of NV21 (Y plane, then V/U pairs)
     * @param width    width of the NV21 frame
     * @param height   height of the NV21 frame
     * @param i420Data at least width * height * 3 / 2 bytes
     * @param rotation clockwise degrees: 0, 90, 180 or 270; 90 and 270 swap width and height
     * @param isMirror mirror the rotated frame left to right
     */
    public static void nv21ToI420RotateAndMirror(byte[] nv21Data, int width, int height, byte[] i420Data,
                                                 int rotation, boolean isMirror) {
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            throw new IllegalArgumentException("rotation must be 0, 90, 180 or 270: " + rotation);
        }
        int ySize = width * height;
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        int chromaSize = chromaWidth * chromaHeight;
        // Y
        rotatePlane(nv21Data, 0, width, 1, width, height, i420Data, 0, rotation, isMirror);
        // U: NV21 chroma pairs are V,U
        rotatePlane(nv21Data, ySize + 1, width, 2, chromaWidth, chromaHeight,
                i420Data, ySize, rotation, isMirror);
        // V
        rotatePlane(nv21Data, ySize, width, 2, chromaWidth, chromaHeight,
                i420Data, ySize + chromaSize, rotation, isMirror);
    }

    /**
     * Copies a w x h plane whose samples lie at srcOffset + y * rowStride + x * pixelStride into a
     * packed plane at dstOffset, rotated clockwise and then mirrored.
     */
    private static void rotatePlane(byte[] src, int srcOffset, int rowStride, int pixelStride,
                                    int w, int h, byte[] dst, int dstOffset, int rotation, boolean mirror) {
        boolean swap = rotation == 90 || rotation == 270;
        int outW = swap ? h : w;
        int outH = swap ? w : h;
        int dstIndex = dstOffset;
        for (int oy = 0; oy < outH; oy++) {
            for (int i = 0; i < outW; i++) {
                int ox = mirror ? outW - 1 - i : i;
                int sx;
                int sy;
                switch (rotation) {
                    case 90:
                        sx = oy;
                        sy = h - 1 - ox;
                        break;
                    case 180:
                        sx = w - 1 - ox;
                        sy = h - 1 - oy;
                        break;
                    case 270:
                        sx = w - 1 - oy;
                        sy = ox;
                        break;
                    default:
                        sx = ox;
                        sy = oy;
                        break;
                }
                dst[dstIndex++] = src[srcOffset + sy * rowStride + sx * pixelStride];
            }
        }
    }
}
