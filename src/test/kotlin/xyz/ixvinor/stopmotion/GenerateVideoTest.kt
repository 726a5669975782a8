/*
 * Robolectric tests that drive the whole export path. An EditVideo screen gets three solid-colour
 * frames, its save dialog starts GenerateVideo, and the tests then either read the file that
 * screen wrote into the app's temp dir or act on the GenerateVideo screen itself. generate is the
 * shared route, and it returns the controller so that a test can recreate the activity. Some state
 * is static and carries from one test to the next, so tearDown resets Glide and the owned billing
 * products after each test.
 */
package xyz.ixvinor.stopmotion

import android.app.AlertDialog
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.RadioGroup
import android.widget.Spinner
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import com.bumptech.glide.Glide
import com.bumptech.glide.gifdecoder.GifHeaderParser
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import com.bumptech.glide.load.resource.gif.GifBitmapProvider
import java.io.File
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import xyz.ixvinor.stopmotion.ui.activities.EditVideo
import xyz.ixvinor.stopmotion.ui.activities.GenerateVideo
import xyz.ixvinor.stopmotion.utils.storage.getTempDir

@RunWith(RobolectricTestRunner::class)
class GenerateVideoTest {
    /**
     * Three widely separated colours, one per frame, so each decoded frame can be told apart by
     * its centre pixel within assertClose's default tolerance.
     */
    private val colors = listOf(Color.rgb(200, 30, 30), Color.rgb(30, 200, 30), Color.rgb(30, 30, 200))

    /**
     * Runs after every test. Without the billing reset, the premium product owned in
     * mp4ForAPremiumUser would stay owned for later tests, because owned lives in a companion
     * object.
     */
    @After
    fun tearDown() {
        Glide.tearDown()
        BillingClient.resetForTest()
    }

    /** Frames through the editor, 240 wide, then Generate; waits for the video. */
    private fun generate(mp4: Boolean): ActivityController<GenerateVideo> {
        val editor = Robolectric.buildActivity(EditVideo::class.java).setup().get()
        pickFrames(editor, colors, 40, 30)
        idleUntil { loaded(editor) }
        shadowOf(editor).clickMenuItem(R.id.save)
        // The save menu item opens this dialog, so it is the latest one shown at this point.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<Spinner>(R.id.resolution).setSelection(0)
        // If the group is left unchecked, it keeps the format the dialog starts with, and the GIF
        // test expects that to produce video.gif.
        if (mp4) dialog.findViewById<RadioGroup>(R.id.formatGroup).check(R.id.btn_mp4)
        // Idling lets listeners react to the new selections before the positive button reads them.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling after the click lets the editor's startActivity be recorded, so that
        // nextStartedActivity below can return it.
        shadowOf(Looper.getMainLooper()).idle()
        // Building GenerateVideo from the editor's own intent carries over whatever extras the
        // editor put in it.
        val controller = Robolectric.buildActivity(GenerateVideo::class.java, shadowOf(editor).nextStartedActivity).setup()
        // A gone progress view is the only sign taken that the video has been written.
        idleUntil { controller.get().findViewById<View>(R.id.progress).visibility == View.GONE }
        return controller
    }

    @Test
    fun gifHasTheFramesAtTheChosenSpeed() {
        generate(mp4 = false)
        val bytes = File(getTempDir(org.robolectric.RuntimeEnvironment.getApplication()), "video.gif").readBytes()
        val header = GifHeaderParser().setData(bytes).parseHeader()
        // Three frames, one for each entry in colors.
        assertEquals(3, header.numFrames)
        assertEquals(240, header.width)
        // 180 is 240 × 30 / 40, the same proportion as the 40 and 30 handed to pickFrames in
        // generate.
        assertEquals(180, header.height)
        val decoder = StandardGifDecoder(GifBitmapProvider(BitmapPoolAdapter()))
        decoder.setData(header, bytes)
        for (color in colors) {
            // Glide's decoder starts before the first frame, so advance has to come before each
            // frame is read.
            decoder.advance()
            // getDelay is in milliseconds, so 250 ms is 25 hundredths of a second in the GIF, or
            // four frames a second.
            assertEquals(250, decoder.getDelay(decoder.currentFrameIndex))
            // (120, 90) is the centre of a 240 × 180 frame.
            assertClose(color, decoder.nextFrame!!.getPixel(120, 90))
        }
    }

    @Test
    fun mp4ForAPremiumUser() {
        // This is set before generate so that the product is already owned when the editor and
        // GenerateVideo start; BillingClient.queryPurchases returns it once connected.
        BillingClient.ownForTest("premium")
        generate(mp4 = true)
        val file = File(getTempDir(org.robolectric.RuntimeEnvironment.getApplication()), "video.mp4")
        // An MP4 file opens with a box whose four-byte type, at bytes 4 to 7, is ftyp.
        assertEquals("ftyp", String(file.readBytes(), 4, 4, Charsets.US_ASCII))
        NIOUtils.readableChannel(file).use {
            // use closes the channel even when the assertion fails.
            assertEquals(3, MP4Demuxer.createMP4Demuxer(it).videoTrack.meta.totalFrames)
        }
    }

    @Test
    fun saveCopiesToSharedStorageAndExitWarnsOnlyWhileUnsaved() {
        val controller = generate(mp4 = false)
        // A rotation while the exit dialog shows closes it, and back asks again.
        controller.get().onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        controller.recreate()
        val activity = controller.get()
        // The recreated activity is waited on the same way as in generate before its fragments are
        // checked.
        idleUntil { activity.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("ExitConfirm"))
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        var dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Before any save, the exit dialog warns that the video will be lost.
        assertEquals(activity.getString(R.string.video_unsaved_will_be_lost), dialog.contentView!!.text.toString())
        // The negative button closes the dialog and leaves the activity running, which the rest of
        // the test depends on.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick()

        // single fails when Pictures holds no GIF or more than one, so the test expects the save
        // to add exactly one.
        shadowOf(activity).clickMenuItem(R.id.save)
        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            .listFiles()!!.single { it.extension == "gif" }
        assertTrue(saved.length() > 0)
        // The toast must name the saved file's full path.
        assertEquals(activity.getString(R.string.video_saved, saved.path), ShadowToast.getTextOfLatestToast())

        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Once the video is saved, the dialog carries no warning; the elvis makes a missing
        // content view count as empty text.
        assertEquals("", dialog.contentView?.text?.toString() ?: "")
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        // The positive button is expected to finish the activity.
        assertTrue(activity.isFinishing)
    }
}

/**
 * Fails when red, green or blue differs by more than tolerance; alpha is never compared. For
 * example, expected 200,30,30 against actual 205,25,42 passes with deltas of 5, 5 and 12, but a
 * blue of 43 would fail. The message masks both values to 24 bits so that alpha does not show.
 */
fun assertClose(expected: Int, actual: Int, tolerance: Int = 12) {
    for (shift in intArrayOf(16, 8, 0)) {
        val delta = Math.abs((expected shr shift and 0xff) - (actual shr shift and 0xff))
        assertTrue("%06x vs %06x".format(expected and 0xffffff, actual and 0xffffff), delta <= tolerance)
    }
}
