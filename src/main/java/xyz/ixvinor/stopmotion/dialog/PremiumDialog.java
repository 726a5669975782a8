/*
 * Offers a premium unlock and hands the positive button to a BillingManager built from the given
 * Activity. Purchases are refreshed on each resume and the manager is destroyed on each pause, so
 * these calls track when the dialog is in the foreground. The no-argument constructor used on
 * re-creation leaves both fields null, and onCreate dismisses that instance without showing it.
 */
package xyz.ixvinor.stopmotion.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import xyz.ixvinor.stopmotion.R;
import xyz.ixvinor.stopmotion.billing.BillingManager;

public final class PremiumDialog extends DialogFragment {
    private final Activity ctx;
    private final BillingManager premiumHelper;

    public PremiumDialog(Activity ctx) {
        this.ctx = ctx;
        // One BillingManager per dialog, created at construction rather than when the dialog is
        // shown.
        this.premiumHelper = new BillingManager(ctx);
    }

    /**
     * Used by the fragment system when it re-creates the dialog, as after a rotation. The Activity
     * went with the old screen, so that dialog closes itself.
     */
    public PremiumDialog() {
        this.ctx = null;
        this.premiumHelper = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ctx == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        premiumHelper.refreshPurchases();
    }

    @Override
    public void onPause() {
        super.onPause();
        premiumHelper.destroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(requireActivity())
            .title(R.string.unlock_premium_dialog)
            .content(R.string.unlock_premium_desc)
            .positiveColor(ContextCompat.getColor(requireContext(), R.color.primary_dark))
            .negativeColor(ContextCompat.getColor(requireContext(), R.color.primary_dark))
            .positiveText(R.string.unlock_premium_btn)
            .negativeText(R.string.cancel)
            .onPositive((dialog, which) -> premiumHelper.openPremium(getCtx()))
            .show();
    }

    public final Activity getCtx() {
        return ctx;
    }
}
