/*
 * Keeps one store connection and copies what the store reports into PremiumState. refreshPurchases
 * overwrites the flag either way, so an ownership the store no longer reports clears premium.
 * openPremium only ever sets the flag to true.
 */
package xyz.ixvinor.stopmotion.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient

/**
 * Talks to the store for the premium product and records what it owns in PremiumState. The
 * connection is opened when needed, so the manager works again after destroy().
 */
class BillingManager(private val activity: Activity) {
    private var client: BillingClient? = null

    /**
     * Creates and connects the client on first use and caches it; after destroy() nulls it, the
     * next call connects again.
     */
    private fun connection(): BillingClient =
        client ?: BillingClient(activity).also { it.startConnection(); client = it }

    /** Asks the store what is owned and records premium. */
    fun refreshPurchases() {
        PremiumState.setPremium(activity, PREMIUM in connection().queryPurchases())
    }

    /** Asks the store to buy premium, and records it once bought. */
    fun openPremium(activity: Activity) {
        if (connection().launchBillingFlow(activity, PREMIUM) == BillingClient.OK) {
            PremiumState.setPremium(activity, true)
        }
    }

    fun destroy() {
        client?.endConnection()
        client = null
    }

    companion object {
        const val PREMIUM = "premium"
    }
}
