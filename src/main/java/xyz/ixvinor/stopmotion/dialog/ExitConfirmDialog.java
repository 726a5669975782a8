/*
 * Asks the user to confirm leaving, adding a warning that the unsaved video will be lost when
 * saved is false. Only the positive button has a callback, which runs the exit Runnable. On
 * re-creation the no-argument constructor leaves exit null, so onCreate stops the dialog from
 * showing and dismisses it.
 */
package xyz.ixvinor.stopmotion.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import xyz.ixvinor.stopmotion.R;

public class ExitConfirmDialog extends DialogFragment {
    private final Runnable exit;
    /**
     * Chooses the content text; false shows the unsaved-video warning.
     */
    private final boolean saved;

    public ExitConfirmDialog(Runnable exit, boolean saved) {
        this.exit = exit;
        this.saved = saved;
    }

    /**
     * Used by the fragment system when it re-creates the dialog, as after a rotation. The Runnable
     * went with the old screen, so that dialog closes itself.
     */
    public ExitConfirmDialog() {
        this(null, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (exit == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(requireActivity())
                .title(R.string.are_you_sure_exit)
                .content(saved ? R.string.empty : R.string.video_unsaved_will_be_lost)
                .positiveColor(ContextCompat.getColor(requireContext(), R.color.primary_dark))
                .negativeColor(ContextCompat.getColor(requireContext(), R.color.primary_dark))
                .positiveText(R.string.exit)
                .negativeText(R.string.cancel)
                .onPositive((dialog, which) -> exit.run())
                .show();
    }

}
