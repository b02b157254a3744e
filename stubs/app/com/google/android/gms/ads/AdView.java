/*
 * Stand-in for the Google Mobile Ads SDK's banner AdView (ad services are not rebuilt here): a
 * plain grey placeholder that shows the word "Ad" once an ad is "loaded".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    /**
     * The request is ignored, and no listener is ever told.
     */
    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
