package com.dornezo.app.detection;

import com.dornezo.app.image.ImageProcessing;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules a ringing screen rests on: decoding camera frames and telling a changed scene.
 */
public class DetectionTest {

    private static final int SIZE = 100;

    @Test
    public void rgbNeedsThreeChangedFramesInARowOverTheShare() {
        // Changed pixels are painted red in the frame passed, so each call takes a new one.
        RgbMotionDetection detector = new RgbMotionDetection();
        // The first frame only sets the reference. Frames 2 and 3 differ from the one before, the
        // 4th matches the 3rd and breaks the run, so only frames 5, 6 and 7 make three in a row.
        assertFalse(detector.detect(frame(0, 0), SIZE, SIZE, 80));
        assertFalse(detector.detect(frame(200, 0), SIZE, SIZE, 80));
        assertFalse(detector.detect(frame(0, 0), SIZE, SIZE, 80));
        assertFalse(detector.detect(frame(0, 0), SIZE, SIZE, 80));
        assertFalse(detector.detect(frame(200, 0), SIZE, SIZE, 80));
        assertFalse(detector.detect(frame(0, 0), SIZE, SIZE, 80));
        assertTrue(detector.detect(frame(200, 0), SIZE, SIZE, 80));

        // Only a tenth of the picture changes: under the 20% that sensitivity 80 asks for.
        RgbMotionDetection small = new RgbMotionDetection();
        small.detect(frame(0, 0), SIZE, SIZE, 80);
        for (int i = 1; i <= 5; i++) {
            // Alternates 200 and 0 over the first 1000 of 10000 pixels, so every frame differs but
            // only by 10%.
            assertFalse(small.detect(frame(200 * (i % 2), SIZE * SIZE / 10), SIZE, SIZE, 80));
        }
    }

    @Test
    public void rgbKeepsItsReferenceAndTakesAnotherSizeAsAChange() {
        RgbMotionDetection detector = new RgbMotionDetection();
        // No reference exists before the first frame.
        assertNull(detector.getPrevious());
        int[] dark = frame(0, 0);
        detector.detect(dark, SIZE, SIZE, 80);
        detector.getPrevious()[0] = 200;
        assertArrayEquals(dark, detector.getPrevious());
        // A 2x2 frame after a 100x100 one counts as a change at once.
        assertTrue(detector.detect(new int[4], 2, 2, 80));
    }

    @Test
    public void lumaTakesTheShareOfChangedPixels() {
        LumaMotionDetection detector = new LumaMotionDetection();
        assertFalse(detector.detect(frame(0, 0), SIZE, SIZE, 95));
        assertFalse(detector.detect(frame(0, 0), SIZE, SIZE, 95));
        // 500 of 10000 pixels move, but by only 10 in brightness, too little to count.
        assertFalse(detector.detect(every(20, 10), SIZE, SIZE, 95));
        // The same 5% at 200 counts at sensitivity 95.
        assertTrue(detector.detect(every(20, 200), SIZE, SIZE, 95));
        // At sensitivity 100 the same change no longer counts.
        assertFalse(detector.detect(every(20, 200), SIZE, SIZE, 100));
        assertTrue(detector.detect(new int[4], 2, 2, 95));
    }

    @Test
    public void aggregateComparesBlockAverages() {
        AggregateLumaMotionDetection detector = new AggregateLumaMotionDetection();
        detector.detect(frame(0, 0), SIZE, SIZE, 95);
        // Scattered bright pixels barely move any block's average.
        assertFalse(detector.detect(every(20, 200), SIZE, SIZE, 95));
        assertTrue(detector.detect(frame(200, SIZE * SIZE / 2), SIZE, SIZE, 95));
    }

    @Test
    public void decodesNv21Frames() {
        // Two 2x2 blocks: pure red on the left, pure green on the right.
        byte[] nv21 = bytes(81, 81, 145, 145, 81, 81, 145, 145, 240, 90, 34, 54);
        // Full red and white come out as 254 (0xfe), not 255, in this decoder.
        int red = 0xfffe0000;
        int green = 0xff00ff00;
        assertArrayEquals(new int[]{red, red, green, green, red, red, green, green},
                ImageProcessing.decodeYUV420SPtoRGB(nv21, 4, 2));
        assertArrayEquals(new int[]{0xff000000, 0xfffefefe}, ImageProcessing.decodeYUV420SPtoRGB(bytes(16, 235, 128, 128), 2, 1));
        // Luma decoding returns the first width*height bytes as unsigned ints; the chroma bytes
        // are not used.
        assertArrayEquals(new int[]{81, 81, 145, 145, 81, 81, 145, 145}, ImageProcessing.decodeYUV420SPtoLuma(nv21, 4, 2));
        assertNull(ImageProcessing.decodeYUV420SPtoRGB(null, 4, 2));
        assertNull(ImageProcessing.decodeYUV420SPtoLuma(null, 4, 2));
    }

    /**
     * A SIZE x SIZE frame whose first count pixels have the value, or all when count is 0.
     */
    private static int[] frame(int value, int count) {
        int[] frame = new int[SIZE * SIZE];
        Arrays.fill(frame, 0, count == 0 ? frame.length : count, value);
        return frame;
    }

    /**
     * A dark frame with every step-th pixel at the value.
     */
    private static int[] every(int step, int value) {
        int[] frame = new int[SIZE * SIZE];
        for (int i = 0; i < frame.length; i += step) {
            frame[i] = value;
        }
        return frame;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so values over 127 become negative bytes that the
            // decoder must read as unsigned.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
