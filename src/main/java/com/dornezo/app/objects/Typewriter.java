/*
 * Reveals text one character at a time by reposting a Runnable on a Handler every mDelay
 * milliseconds. animateText resets the index and starts the cycle. The Runnable reposts itself
 * only while the deadline from setCharacterDelay lies ahead, so without that call it runs only
 * once.
 */
package com.dornezo.app.objects;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

public class Typewriter extends TextView {

    private CharSequence mText;
    private int mIndex;
    private long mDelay = 100; //Default 100ms delay
    private Long timeout = null;
    private Handler mHandler = new Handler();



    public Typewriter(Context context) {
        super(context);
    }

    public Typewriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // For "abc" the steps show "", "a", "ab" and "abc"; the next step resets the index to
            // 0, and the text starts over from empty while time remains.
            if(mIndex <= mText.length()){
                setText(mText.subSequence(0, mIndex++));
            } else {
                mIndex = 0;
            }
            if ((timeout != null) && ((timeout - System.currentTimeMillis()) > 0)){
                mHandler.postDelayed(characterAdder, mDelay);
            }
        }
    };

    public void animateText(CharSequence text){
        mText = text;
        mIndex = 0;

        setText("");
        // Clearing pending callbacks first keeps repeated calls from running two cycles at once.
        mHandler.removeCallbacks(characterAdder);
        mHandler.postDelayed(characterAdder, mDelay);
    }

    /**
     *
     * @param millis the interval between each character animate.
     * @param timeout the time in millis until which the animation keeps running.
     */
    public void setCharacterDelay(long millis, long timeout){
        this.mDelay = millis;
        this.timeout = timeout;
    }
}
