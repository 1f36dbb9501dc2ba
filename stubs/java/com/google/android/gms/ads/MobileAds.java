/*
 * Stand-in for the Google Mobile Ads SDK's MobileAds (not served for this app's era): nothing to
 * start, since the stand-in AdView shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Empty here; the SDK initializes itself on this call.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
