// Stand-in for Google Mobile Ads' AdListener: there is no ad service here.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() { }

    public void onAdFailedToLoad(int errorCode) { }
}
