package com.dornezo.app.detection;

import android.graphics.Color;

/**
 * Compares each frame with the one before it using only the lowest byte of each pixel, marks
 * changed pixels red in the passed array, and needs several changed frames in a row.
 */
public class RgbMotionDetection implements IMotionDetection {

    private final int mPixelThreshold;
    private final int mThreshold;
    private int[] mPrevious = null;
    private int mPreviousWidth = 0;
    private int mPreviousHeight = 0;
    /**
     * Counts consecutive frames with any measured change and resets to 0 on a frame without one.
     */
    private int changesFound = 0;

    public RgbMotionDetection() {
        mPixelThreshold = 20; // Here you can set your specific pixel threshold
        mThreshold = 10000; // Here you can set your specific threshold
    }

    /**
     * Get previous pixels
     *
     * @return a copy of the previous pixels, or null if there are none
     */
    public int[] getPrevious() {
        // Returns a copy so callers cannot change the stored frame.
        return mPrevious != null ? mPrevious.clone() : null;
    }

    /*
     * Compare the given pixels with the previous pixels.
     */
    protected boolean isDifferent(final int[] rgb, final int w, final int h, int percentLimit) {
        if (rgb == null) {
            throw new NullPointerException();
        }

        // With no stored frame there is nothing to compare against.
        if (mPrevious == null) {
            return false;
        }

        // A change of size or dimensions counts as a difference without comparing pixels.
        if (rgb.length != mPrevious.length) {
            return true;
        }

        if (mPreviousWidth != w || mPreviousHeight != h) {
            return true;
        }
        // Compute if pixel is different than previous pixel.
        // If it's over threshold then add to motion counter
        int totDifferentPixels =  0;
        int i = 0;
        // Walks the array row by row; the array must hold at least w*h entries.
        for (int cellHorizontal = 0; cellHorizontal < h; cellHorizontal++) {
            for (int cellVertical = 0; cellVertical < w; cellVertical++) {

                /*
                 * Keep the lowest color byte only
                 */
                int pix = 0xff & rgb[i];
                int otherPix = 0xff & mPrevious[i];

                /*
                 * Validate values are between 0 to 255 (the possible colors value)
                 */
                if (pix < 0) {
                    pix = 0;
                }

                if (pix > 255) {
                    pix = 255;
                }

                if (otherPix < 0) {
                    otherPix = 0;
                }

                if (otherPix > 255) {
                    otherPix = 255;
                }
                /*
                 * check the distance between the two pixels.
                 */
                if(Math.abs(pix - otherPix) >= mPixelThreshold){

                    /*
                     * plus one threshold-able pixel
                     */
                    totDifferentPixels++;

                    /*
                     * color the pixel with RED
                     */
                    rgb[i] = Color.RED;
                }
                i++;
            }
        }

        /*
         * Use one if no pixel is different, to avoid dividing by zero
         */
        totDifferentPixels = totDifferentPixels <= 0 ? 1 : totDifferentPixels;
        // Integer arithmetic: for 10000 pixels with 500 changed, 10000/500 = 20 and 100/20 = 5
        // percent. If fewer than 1 percent change, the result is 0. If more than half change, it
        // can only be 100. If w*h is smaller than the changed count, the division by zero throws.
        int changedPercent = (100/((h * w)/totDifferentPixels));
        if(changedPercent != 0){
            changesFound++;
        } else{
            changesFound = 0;
        }

        // Requires the share to reach 100 minus percentLimit and at least three frames in a
        // row with a nonzero share.
        return changedPercent >= 100 - percentLimit && changesFound >= 3;

    }

    /**
     * Overrides the parent
     * Counts the pixels that differ from the previous frame and checks if their share is over the limit.
     *
     * @param rgb A list of integer containing rgb data
     * @return True if there is enough motion, false if not.
     */
    @Override
    public boolean detect(final int[] rgb, final int w, final int h, int percentLimit) {
        if (rgb == null) {
            throw new NullPointerException();
        }

        // Save the last RGB array in order to compare it
        final int[] original = rgb.clone();
        boolean result;
        if (mPrevious == null) {
            mPrevious = original;
            mPreviousWidth = w;
            mPreviousHeight = h;
            // The first frame only becomes the reference and never reports motion.
            return false;
        } else {
            result = isDifferent(rgb, w, h, percentLimit);
            // Important to set the current background as a preview image only after compare with the prev image
            mPrevious = original;
            mPreviousWidth = w;
            mPreviousHeight = h;
            return result;
        }
    }
}
