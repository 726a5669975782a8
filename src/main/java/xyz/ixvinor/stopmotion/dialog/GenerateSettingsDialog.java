/*
 * Builds the video settings alert: a 0 to 100 slider sets frames per second, a radio group picks
 * GIF or MP4, and a spinner picks the output width, each saved to Prefs under FPS, FORMAT and
 * WIDTH. FORMAT and WIDTH are written as soon as the views are set up and again on each allowed
 * change. FPS is stored only when the generate button is pressed, just before onComplete runs. A
 * premium-only choice is rolled back to the previous value and a PremiumDialog is shown, which
 * needs the context to be an AppCompatActivity.
 */
package xyz.ixvinor.stopmotion.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pixplicity.easyprefs.library.Prefs;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import xyz.ixvinor.stopmotion.R;
import xyz.ixvinor.stopmotion.billing.PremiumState;
import xyz.ixvinor.stopmotion.model.OutputFormat;
import xyz.ixvinor.stopmotion.model.Resolution;

public final class GenerateSettingsDialog extends AlertDialog.Builder {
    private final Context contextRef;

    public GenerateSettingsDialog(Context contextRef, Function0<Unit> onComplete) {
        super(contextRef, R.style.AlertDialogTheme);
        this.contextRef = contextRef;
        setTitle(R.string.vid_settings);

        View v = LayoutInflater.from(getContext()).inflate(R.layout.generate_dialog, null);

        setupViews(v);

        setView(v);

        setPositiveButton(R.string.generate_vid, (dialog, which) -> {
            Prefs.putFloat("FPS", calculateFps(v));
            onComplete.invoke();
        });
        setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
    }

    /**
     * Reads the slider and maps it to fps; for example, progress 37 gives 3.7, 83 gives 24, and 0
     * gives 0, which is raised to the 0.1 floor so the division in updateLabels never divides by
     * zero.
     */
    private float calculateFps(View v) {
        int progress = ((SeekBar) v.findViewById(R.id.seekBar)).getProgress();
        float fps;
        // Up to 80 the slider maps to tenths of a frame, above it snaps to common frame rates
        if (progress <= 80) {
            fps = progress / 10f;
        } else if (progress >= 81 && progress <= 85) {
            fps = 24f;
        } else if (progress >= 86 && progress <= 90) {
            fps = 30f;
        } else if (progress >= 91 && progress <= 95) {
            fps = 50f;
        } else if (progress >= 96 && progress <= 100) {
            fps = 60f;
        } else {
            // Reached only if progress leaves the 0 to 100 range, and still clamped to 0.1 below.
            fps = 0f;
        }
        return RangesKt.coerceAtLeast(roundToTenth(fps), 0.1F);
    }

    /**
     * Rounds to one decimal: 2.46 becomes roundToInt(24.6) = 25, giving 2.5.
     */
    private float roundToTenth(float x) {
        return MathKt.roundToInt(x * 10) / 10f;
    }

    private void setupViews(View v) {
        // FPS slider
        ((SeekBar) v.findViewById(R.id.seekBar)).setMax(100);
        ((SeekBar) v.findViewById(R.id.seekBar)).setProgress((int) (Prefs.getFloat("FPS", 4f) * 10));
        // Called here because the listener is attached only afterwards, so setting the progress
        // above gives no callback.
        updateLabels(v);
        ((SeekBar) v.findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateLabels(v);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Encoding format radiogroup
        ((RadioGroup) v.findViewById(R.id.formatGroup)).check(R.id.btn_gif);
        // FORMAT is written with the initial GIF check, which runs before the listener exists.
        Prefs.putInt("FORMAT", OutputFormat.GIF.getFormat());
        ((RadioGroup) v.findViewById(R.id.formatGroup)).setOnCheckedChangeListener((radioGroup, i) -> {
            OutputFormat f;
            // Resetting the group to GIF fires this listener again, which then writes GIF.
            if (i == R.id.btn_gif) {
                f = OutputFormat.GIF;
            } else if (i == R.id.btn_mp4) {
                if (!PremiumState.INSTANCE.isPremium(getContextRef())) {
                    // The return keeps MP4 from being written after the rollback to GIF.
                    radioGroup.check(R.id.btn_gif);
                    new PremiumDialog((Activity) getContextRef()).show(((AppCompatActivity) getContextRef()).getSupportFragmentManager(), "PremiumDialog");
                    return;
                }

                f = OutputFormat.MP4;
            } else {
                // Any other id, including -1 when the check is cleared, leaves FORMAT unchanged.
                return;
            }

            Prefs.putInt("FORMAT", f.getFormat());
        });

        // Resolution width dropdown spinner
        ((Spinner) v.findViewById(R.id.resolution)).setSelection(Resolution.L720P.getIndex());
        // WIDTH is written up front to go with the initial selection, before any item event
        // arrives.
        Prefs.putInt("WIDTH", Resolution.L720P.getResolution());
        ((Spinner) v.findViewById(R.id.resolution)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Last position the user was allowed to keep, used to undo a premium-only pick; it
            // starts at the 720p index to match the initial selection.
            private int previousPosition;

            {
                previousPosition = Resolution.L720P.getIndex();
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The item's text is turned back into a Resolution by fromString.
                String value = String.valueOf(parent == null ? null : parent.getItemAtPosition(position));
                Resolution r = Resolution.Companion.fromString(value);

                if (r.isPremium() && !PremiumState.INSTANCE.isPremium(getContextRef())) {
                    // Not premium, show premium dialog

                    ((Spinner) v.findViewById(R.id.resolution)).setSelection(previousPosition);

                    new PremiumDialog((Activity) getContextRef()).show(((AppCompatActivity) getContextRef()).getSupportFragmentManager(), "PremiumDialog");
                } else {
                    Prefs.putInt("WIDTH", r.getResolution());
                    // Advances only on an accepted pick, so a rejected one restores the last
                    // allowed item.
                    previousPosition = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Updates the labels to show proper fps info
     * @param v The parent view
     */
    private void updateLabels(View v) {
        ((TextView) v.findViewById(R.id.fps))
                .setText(contextRef.getString(R.string.fps, String.valueOf(calculateFps(v))));
        ((TextView) v.findViewById(R.id.fpsimages))
                .setText(contextRef.getString(R.string.fpsimages, String.valueOf(MathKt.roundToInt(roundToTenth(1 / calculateFps(v) * 1000)))));
    }

    /**
     * Used inside the listeners, where it is cast to Activity and AppCompatActivity to show the
     * PremiumDialog.
     */
    public final Context getContextRef() {
        return contextRef;
    }
}
