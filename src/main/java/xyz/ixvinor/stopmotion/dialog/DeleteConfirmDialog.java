/*
 * Asks the user to confirm a delete in a Material dialog, running the delete Runnable on the
 * positive button and the cancel Runnable on the negative one. When the fragment system re-creates
 * it through the no-argument constructor, delete is null, so onCreate turns off dialog display and
 * dismisses it before onCreateDialog could call a missing Runnable.
 */
package xyz.ixvinor.stopmotion.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import xyz.ixvinor.stopmotion.R;

public class DeleteConfirmDialog extends DialogFragment {
    private final Runnable delete;
    private final Runnable cancel;

    public DeleteConfirmDialog(Runnable delete, Runnable cancel) {
        this.delete = delete;
        this.cancel = cancel;
    }

    /**
     * Used by the fragment system when it re-creates the dialog, as after a rotation. The Runnables
     * went with the old screen, so that dialog closes itself.
     */
    public DeleteConfirmDialog() {
        this(null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (delete == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder's show() builds and displays the dialog, and that same instance is returned
        // for the fragment to manage.
        return new MaterialDialog.Builder(requireActivity())
                .title(R.string.are_you_sure_delete)
                .positiveColor(ContextCompat.getColor(requireContext(), R.color.primary_dark))
                .negativeColor(ContextCompat.getColor(requireContext(), R.color.primary_dark))
                .positiveText(R.string.delete)
                .negativeText(R.string.cancel)
                .onPositive((dialog, which) -> delete.run())
                .onNegative((dialog, which) -> cancel.run())
                .show();
    }
}
