package com.dornezo.app.image;

/**
 * Turns NV21 camera frames (YUV420SP: a full-size Y plane, then interleaved V and U at half size)
 * into one int per pixel.
 */
public abstract class ImageProcessing {

    private ImageProcessing() {
    }

    /**
     * @return the luma (0 to 255) of each pixel, or null for a null frame
     */
    public static int[] decodeYUV420SPtoLuma(byte[] yuv420sp, int width, int height) {
        if (yuv420sp == null) {
            return null;
        }
        // The Y plane is the first width*height bytes, so the frame must hold at least that many.
        int[] luma = new int[width * height];
        for (int i = 0; i < luma.length; i++) {
            luma[i] = 0xff & yuv420sp[i];
        }
        return luma;
    }

    /**
     * @return an opaque ARGB colour for each pixel, or null for a null frame
     */
    public static int[] decodeYUV420SPtoRGB(byte[] yuv420sp, int width, int height) {
        if (yuv420sp == null) {
            return null;
        }
        final int frameSize = width * height;
        int[] rgb = new int[frameSize];
        for (int row = 0, yp = 0; row < height; row++) {
            // One V,U pair serves a 2x2 block of pixels.
            int uvp = frameSize + (row >> 1) * width;
            int u = 0;
            int v = 0;
            for (int column = 0; column < width; column++, yp++) {
                // Y below 16 is treated as black.
                int y = Math.max(0, (0xff & yuv420sp[yp]) - 16);
                // A new pair is read on each even column, so columns 2k and 2k+1 share it. NV21
                // stores V before U.
                if ((column & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }
                // ITU-R BT.601 in fixed point, scaled by 1024.
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // Each channel is clamped to 18 bits. r<<6, g>>2 and b>>10 move its top 8 bits
                // into bits 16-23, 8-15 and 0-7.
                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return rgb;
    }

    private static int clamp(int value) {
        // 262143 is 2^18 - 1, which becomes 255 after the shifts above.
        return Math.min(262143, Math.max(0, value));
    }
}
