/*
 * Stores the premium flag as one boolean in a private preferences file named "billing". It reads
 * false until BillingManager first writes it, and apply() saves in the background.
 */
package xyz.ixvinor.stopmotion.billing

import android.content.Context

/**
 * Whether the user owns premium, as BillingManager last recorded it from the store.
 */
object PremiumState {
    private const val KEY = "premium"

    private fun prefs(context: Context) = context.getSharedPreferences("billing", Context.MODE_PRIVATE)

    fun isPremium(context: Context): Boolean = prefs(context).getBoolean(KEY, false)

    fun setPremium(context: Context, premium: Boolean) {
        prefs(context).edit().putBoolean(KEY, premium).apply()
    }
}
