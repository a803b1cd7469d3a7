package com.dornezo.app.detection;

/**
 * Compares each luma frame (0 to 255 a pixel) with the one before it; the first frame only becomes
 * the reference. A frame of another size counts as a change.
 */
public class LumaMotionDetection implements IMotionDetection {

    /**
     * Luma difference at which a compared value counts as changed.
     */
    private static final int VALUE_THRESHOLD = 25;
    private int[] mPrevious = null;
    // The compared values of mPrevious, kept so each frame's are worked out once.
    private int[] mPreviousCells = null;
    private int mPreviousWidth = 0;
    private int mPreviousHeight = 0;

    public int[] getPrevious() {
        // Returns a copy, so callers cannot alter the reference frame.
        return mPrevious != null ? mPrevious.clone() : null;
    }

    /**
     * The values compared between two frames: here one a pixel.
     */
    protected int[] cells(int[] luma, int w, int h) {
        return luma;
    }

    /**
     * True when at least 100 - percentLimit percent of the values changed, and at least one.
     */
    protected boolean isDifferent(int[] luma, int[] now, int w, int h, int percentLimit) {
        // The size check comes first, so the loop below never indexes past mPreviousCells.
        if (luma.length != mPrevious.length || mPreviousWidth != w || mPreviousHeight != h) {
            return true;
        }
        int changed = 0;
        for (int i = 0; i < now.length; i++) {
            if (Math.abs(now[i] - mPreviousCells[i]) >= VALUE_THRESHOLD) {
                changed++;
            }
        }
        // Worked example: with percentLimit 90 and 100 values, at least 10 must change. With
        // percentLimit 100, one changed value is enough, and none never counts.
        return changed > 0 && changed * 100 >= (100 - percentLimit) * now.length;
    }

    @Override
    public boolean detect(int[] luma, int w, int h, int percentLimit) {
        if (luma == null) {
            throw new NullPointerException();
        }
        // Copied so that a caller refilling its buffer cannot change the stored reference.
        final int[] original = luma.clone();
        final int[] cells = cells(original, w, h);
        boolean result = mPrevious != null && isDifferent(original, cells, w, h, percentLimit);
        // Stored whether or not a change was found, so each frame is compared only with the one
        // just before it.
        mPrevious = original;
        mPreviousCells = cells;
        mPreviousWidth = w;
        mPreviousHeight = h;
        return result;
    }
}
