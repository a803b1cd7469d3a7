package com.dornezo.app.detection;

/**
 * Luma detection over block averages: the frame is cut into a grid of blocks and each block's
 * average luma is compared, so noise in single pixels counts less.
 */
public class AggregateLumaMotionDetection extends LumaMotionDetection {

    private static final int BLOCKS = 10;

    @Override
    protected int[] cells(int[] luma, int w, int h) {
        // Always 100 averages, whatever the frame size.
        int[] sums = new int[BLOCKS * BLOCKS];
        int[] counts = new int[BLOCKS * BLOCKS];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Worked example: with w=640 and h=480, pixel (100, 300) falls in block row
                // 3000/480 = 6 and block column 1000/640 = 1, so block 61.
                int block = (y * BLOCKS / h) * BLOCKS + x * BLOCKS / w;
                sums[block] += luma[y * w + x];
                counts[block]++;
            }
        }
        for (int i = 0; i < sums.length; i++) {
            // A block that got no pixels stays 0. This happens when the frame is under 10 wide or
            // high.
            sums[i] = counts[i] == 0 ? 0 : sums[i] / counts[i];
        }
        return sums;
    }
}
