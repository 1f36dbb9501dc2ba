/*
 * Stand-in for the Google Mobile Ads SDK's AdView: an inflatable view that shows no ad and takes
 * no room; a load leaves its listener uncalled.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the SDK requests an ad and calls the listener.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener adListener) {
    }
}
