// Stand-in for the Gligar image picker's builder, which no registry here serves: it opens the
// stand-in ImagePickerActivity for a result.
package com.opensooq.supernova.gligar

import android.app.Activity
import android.content.Intent
import com.opensooq.supernova.gligar.ui.ImagePickerActivity

class GligarPicker {
    private var limit = Int.MAX_VALUE
    private var requestCode = 0
    private var activity: Activity? = null

    /** The stand-in has no camera, so there is nothing to disable. */
    fun disableCamera(disable: Boolean) = this

    fun limit(limit: Int) = apply { this.limit = limit }

    fun requestCode(requestCode: Int) = apply { this.requestCode = requestCode }

    fun withActivity(activity: Activity) = apply { this.activity = activity }

    fun show() {
        val activity = checkNotNull(activity) { "withActivity was not called" }
        val intent = Intent(activity, ImagePickerActivity::class.java).putExtra(ImagePickerActivity.LIMIT, limit)
        activity.startActivityForResult(intent, requestCode)
    }
}
