/*
 * Builds test frames the way a user would: solid-colour PNGs in shared storage, picked through the
 * editor's gallery picker. It then reads the editor's state back from its grid adapter and
 * snackbar. Waiting is done by polling, because frames load on threads that the main looper does
 * not run.
 */
package xyz.ixvinor.stopmotion

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.opensooq.supernova.gligar.ui.ImagePickerActivity
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import xyz.ixvinor.stopmotion.adapter.ImageListAdapter
import xyz.ixvinor.stopmotion.ui.activities.EditVideo

/** Helpers the tests share: frames as a user makes them, and waits for background work. */

fun idleUntil(condition: () -> Boolean) {
    // The deadline is 30 seconds of real time. The condition is checked before each round, so a
    // condition that is already true returns at once, and one that never becomes true fails with
    // "timed out".
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep lets the loader threads run, since idling only executes what they have
        // already posted.
        Thread.sleep(10)
    }
}

fun writePng(file: File, width: Int, height: Int, color: Int) {
    file.parentFile!!.mkdirs()
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    // PNG is lossless, so every pixel keeps exactly the given colour.
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

fun adapter(editor: EditVideo) = editor.findViewById<RecyclerView>(R.id.images_recycler).adapter as ImageListAdapter

/** The centre colour of each frame file, in the editor's order. */
fun frameColors(editor: EditVideo) = adapter(editor).images.map {
    val bitmap = BitmapFactory.decodeFile(Uri.parse(it).path)
    // writePng makes solid frames, so the centre pixel stands for the whole frame.
    bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
}

/**
 * Returns null when no snackbar is among the activity's views.
 */
fun snackbarText(activity: Activity): String? =
    activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

/**
 * Puts one picture a colour in shared storage, picks them all in the picker from the editor's
 * gallery button, and hands the picker's result back to the editor.
 */
fun pickFrames(editor: EditVideo, colors: List<Int>, width: Int = 40, height: Int = 30) {
    val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    // The files are named frame00.png, frame01.png and so on, one per colour.
    colors.forEachIndexed { i, color -> writePng(File(pictures, "frame%02d.png".format(i)), width, height, color) }
    editor.findViewById<android.view.View>(R.id.add_image_gallery).performClick()
    val started = shadowOf(editor).nextStartedActivityForResult
    assertEquals(666, started.requestCode)
    val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, started.intent).setup().get()
    // The picker's views are reached by position: child 0 is the done button and child 1 is the
    // image list.
    val root = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    val list = root.getChildAt(1) as ListView
    // Items are clicked in colour order, which sets the order the editor is expected to keep.
    for (i in colors.indices) list.performItemClick(null, i, 0)
    (root.getChildAt(0) as Button).performClick()
    assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
    shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, null)
}

/**
 * A placeholder reads "LOADING" until its file is ready. An empty list counts as loaded.
 */
fun loaded(editor: EditVideo) = adapter(editor).images.none { it == "LOADING" }
