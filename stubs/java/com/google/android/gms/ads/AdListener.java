/*
 * Stand-in for the Google Mobile Ads SDK's AdListener, with every callback that this app's screens
 * override (under the plain and the shortened names the SDK of the time had); all do nothing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
