/*
 * Builds the Prefs singleton from the activity's context, so each screen calls initActivity before
 * it reads or writes Prefs.
 */
package xyz.ixvinor.stopmotion

import android.app.Activity
import com.pixplicity.easyprefs.library.Prefs

/**
 * Setup that every screen runs in onCreate.
 */
object App {
    /** Leaves Prefs ready for the settings dialog, Save and GenerateVideo. */
    fun initActivity(activity: Activity) {
        Prefs.Builder().setContext(activity).build()
    }
}
