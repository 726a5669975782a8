/*
 * Passes a click to BillingManager.openPremium with the activity given at construction. The
 * clicked view itself is ignored.
 */
package xyz.ixvinor.stopmotion.ads

import android.app.Activity
import android.view.View
import xyz.ixvinor.stopmotion.billing.BillingManager

/** Opens the premium purchase, which removes the ads. */
class RemoveAdsClickListener(
    private val billingManager: BillingManager,
    private val activity: Activity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        billingManager.openPremium(activity)
    }
}
