/*
 * Logs the banner's load results under one tag. The tests read these log lines to tell whether an
 * ad was requested at all.
 */
package xyz.ixvinor.stopmotion.ads

import android.util.Log
import com.google.android.gms.ads.AdListener

/** Logs the ad events that the banner reports. */
class AdEventListener : AdListener() {
    override fun onAdLoaded() {
        Log.d(TAG, "Ad loaded")
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        Log.d(TAG, "Ad failed to load: $errorCode")
    }

    private companion object {
        const val TAG = "AdEventListener"
    }
}
