/*
 * Stand-in for the libyuv JNI wrapper com.wuwang.libyuv.YuvUtils, written for this project: the
 * real one is a native library wrapper that no package registry serves. Pure Java, doing the real
 * conversion, and only what this app uses.
 */
package com.wuwang.libyuv;

import java.nio.ByteBuffer;

/**
 * RGBA to I420 conversion with BT.601 limited-range coefficients (Y 16..235, U/V 16..240), each
 * chroma sample the average of a 2x2 block, as libyuv computes it.
 */
public class YuvUtils {

    /**
     * Source layout X264VideoEncoder passes for ImageReader RGBA_8888 frames: bytes R, G, B, A
     * in memory order.
     */
    private static final int TYPE_RGBA = 0x01001040;

    private YuvUtils() {
    }

    /**
     * Converts an RGBA frame to I420 packed in one buffer: the Y plane (yStride * height bytes),
     * then the U plane and the V plane (uStride / vStride * ceil(height / 2) bytes each).
     * Positions and limits of both buffers are left as they were.
     *
     * @param type      source byte order; only the RGBA order (0x01001040) is known
     * @param src       RGBA pixels, rows srcStride bytes apart
     * @param srcStride bytes per source row, at least width * 4
     * @param dst       I420 output
     * @param yStride   bytes per Y row, at least width
     * @param uStride   bytes per U row, at least ceil(width / 2)
     * @param vStride   bytes per V row, at least ceil(width / 2)
     * @param width     frame width in pixels
     * @param height    frame height in pixels
     * @return 0 on success, -1 on an unknown type or buffers too small
     */
    public static int RgbaToI420(int type, ByteBuffer src, int srcStride, ByteBuffer dst,
                                 int yStride, int uStride, int vStride, int width, int height) {
        if (type != TYPE_RGBA || src == null || dst == null || width <= 0 || height <= 0) {
            return -1;
        }
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        if (srcStride < width * 4 || yStride < width || uStride < chromaWidth || vStride < chromaWidth) {
            return -1;
        }
        int uOffset = yStride * height;
        int vOffset = uOffset + uStride * chromaHeight;
        if (src.limit() < (long) (height - 1) * srcStride + width * 4L
                || dst.limit() < (long) vOffset + (long) vStride * (chromaHeight - 1) + chromaWidth) {
            return -1;
        }

        ByteBuffer in = src.duplicate();
        ByteBuffer out = dst.duplicate();
        byte[] row0 = new byte[width * 4];
        byte[] row1 = new byte[width * 4];
        byte[] yRow0 = new byte[width];
        byte[] yRow1 = new byte[width];
        byte[] uRow = new byte[chromaWidth];
        byte[] vRow = new byte[chromaWidth];

        for (int cy = 0; cy < chromaHeight; cy++) {
            int y0 = cy * 2;
            boolean hasSecondRow = y0 + 1 < height;
            in.position(y0 * srcStride);
            in.get(row0, 0, row0.length);
            if (hasSecondRow) {
                in.position((y0 + 1) * srcStride);
                in.get(row1, 0, row1.length);
            }
            for (int x = 0; x < width; x++) {
                yRow0[x] = luma(row0, x * 4);
                if (hasSecondRow) {
                    yRow1[x] = luma(row1, x * 4);
                }
            }
            for (int cx = 0; cx < chromaWidth; cx++) {
                int x0 = cx * 2;
                int r = 0;
                int g = 0;
                int b = 0;
                int count = 0;
                for (int dx = 0; dx < 2 && x0 + dx < width; dx++) {
                    int p = (x0 + dx) * 4;
                    r += row0[p] & 0xFF;
                    g += row0[p + 1] & 0xFF;
                    b += row0[p + 2] & 0xFF;
                    count++;
                    if (hasSecondRow) {
                        r += row1[p] & 0xFF;
                        g += row1[p + 1] & 0xFF;
                        b += row1[p + 2] & 0xFF;
                        count++;
                    }
                }
                r = (r + count / 2) / count;
                g = (g + count / 2) / count;
                b = (b + count / 2) / count;
                uRow[cx] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                vRow[cx] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
            out.position(y0 * yStride);
            out.put(yRow0, 0, width);
            if (hasSecondRow) {
                out.position((y0 + 1) * yStride);
                out.put(yRow1, 0, width);
            }
            out.position(uOffset + cy * uStride);
            out.put(uRow, 0, chromaWidth);
            out.position(vOffset + cy * vStride);
            out.put(vRow, 0, chromaWidth);
        }
        return 0;
    }

    private static byte luma(byte[] rgba, int p) {
        int r = rgba[p] & 0xFF;
        int g = rgba[p + 1] & 0xFF;
        int b = rgba[p + 2] & 0xFF;
        return (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
    }
}
