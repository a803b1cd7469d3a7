package com.dornezo.app.detection;

public interface IMotionDetection {

    /**
     * Returns true when the frame differs enough from the previous one; percentLimit sets how
     * large a share of pixels must change.
     */
    public boolean detect(int[] rgbBuffer, int w, int h, int percentLimit);

    public int[] getPrevious();
}
