// Stand-in for Google Play Billing: there is no store here. It owns nothing and every purchase
// comes back unpaid; only a test's own call to ownForTest marks a product owned.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.util.Log

@Suppress("UNUSED_PARAMETER")
class BillingClient(context: Context) {
    private var connected = false

    /**
     * Connects at once and takes no listener, unlike Play Billing, whose startConnection is
     * asynchronous and reports to a BillingClientStateListener.
     */
    fun startConnection() {
        connected = true
    }

    fun endConnection() {
        connected = false
    }

    /** The products owned. */
    fun queryPurchases(): Set<String> {
        check(connected) { "BillingClient is not connected" }
        return owned.toSet()
    }

    /** Asks to buy a product: the answer is USER_CANCELED, as nothing is paid here. */
    fun launchBillingFlow(activity: Activity, productId: String): Int {
        check(connected) { "BillingClient is not connected" }
        Log.i("BillingClient", "No store here: $productId is not bought")
        return USER_CANCELED
    }

    companion object {
        const val OK = 0
        const val USER_CANCELED = 1
        private val owned = mutableSetOf<String>()

        /** For tests only. */
        fun ownForTest(productId: String) {
            owned += productId
        }

        fun resetForTest() {
            owned.clear()
        }
    }
}
