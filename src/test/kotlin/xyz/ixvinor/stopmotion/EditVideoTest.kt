/*
 * Robolectric tests that drive EditVideo through its real views, menu, dialogs and touch helper.
 * They use the helpers in Frames.kt to import frames as a user would and to wait for the
 * background loaders. JUnit makes a new instance for each test, so every test gets a freshly
 * set-up activity. tearDown resets the process-wide state that would otherwise leak into the next
 * test.
 */
package xyz.ixvinor.stopmotion

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import com.bumptech.glide.Glide
import com.pixplicity.easyprefs.library.Prefs
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import xyz.ixvinor.stopmotion.billing.PremiumState
import xyz.ixvinor.stopmotion.model.OutputFormat
import xyz.ixvinor.stopmotion.ui.activities.EditVideo
import xyz.ixvinor.stopmotion.ui.activities.GenerateVideo

@RunWith(RobolectricTestRunner::class)
class EditVideoTest {
    /**
     * setup() takes the activity through create, start and resume, so the layout and the toolbar
     * menu exist before any test body runs.
     */
    private val controller: ActivityController<EditVideo> = Robolectric.buildActivity(EditVideo::class.java).setup()
    private val editor = controller.get()
    private val grid = editor.findViewById<RecyclerView>(R.id.images_recycler)

    @After
    fun tearDown() {
        // Snackbars queue across tests, so each one times out and hides before the next test.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
        Glide.tearDown()
        BillingClient.resetForTest()
        // FileProvider keeps its roots across tests, and each test has its own storage folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * ItemTouchHelper does not expose its callback, so it is read from the private mCallback
     * field. The helper must be the grid's first item decoration.
     */
    private fun touchCallback(): ItemTouchHelper.Callback {
        val helper = grid.getItemDecorationAt(0) as ItemTouchHelper
        return ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
    }

    private fun holder(position: Int): RecyclerView.ViewHolder {
        // An explicit measure and a tall 1000 x 4000 layout give every position, up to and
        // including the add card, a bound holder. Without them the lookup returns null and !!
        // throws.
        grid.measure(0, 0)
        grid.layout(0, 0, 1000, 4000)
        return grid.findViewHolderForAdapterPosition(position)!!
    }

    private fun withFrames(count: Int) {
        // Frame i gets the colour rgb(60i, 255 - 60i, 128), which is distinct and in range for up
        // to five frames. Frame 2, for example, is (120, 135, 128).
        pickFrames(editor, (0 until count).map { Color.rgb(it * 60, 255 - it * 60, 128) })
        // Imported frames start as placeholders, so this waits until every one has loaded.
        idleUntil { loaded(editor) }
    }

    private fun openSettings(): AlertDialog {
        withFrames(2)
        shadowOf(editor).clickMenuItem(R.id.save)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun startShowsTheEditor() {
        val toolbar = editor.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        assertNotNull(toolbar.navigationIcon)
        assertEquals("Save", toolbar.menu.findItem(R.id.save).title)
        assertEquals(4, (grid.layoutManager as GridLayoutManager).spanCount)
        // With no frames the grid still holds one item: the add card that always follows the last
        // frame.
        assertEquals(1, grid.adapter!!.itemCount)
        assertNotNull(editor.findViewById(R.id.add_image_camera))
        assertEquals(View.INVISIBLE, editor.findViewById<View>(R.id.remove_ads_btn).visibility)
        // No ad service: the non-premium banner's request is answered with no ad.
        assertTrue(ShadowLog.getLogsForTag("AdEventListener").any { it.msg.startsWith("Ad failed to load") })
    }

    @Test
    fun premiumUserGetsNoAdRequestAndPurchaseStaysUnpaid() {
        // Starting the purchase alone leaves the stored flag false, because openPremium records
        // premium only when the flow returns OK.
        editor.findViewById<View>(R.id.remove_ads_btn).performClick()
        assertFalse(PremiumState.isPremium(editor))

        BillingClient.ownForTest("premium")
        controller.pause().resume()
        // The logs are cleared so that only the second editor's ad events count below.
        ShadowLog.clear()
        val premium = Robolectric.buildActivity(EditVideo::class.java).setup().get()
        idle()
        // A premium editor leaves the Remove ads button without a click listener.
        assertFalse(premium.findViewById<View>(R.id.remove_ads_btn).hasOnClickListeners())
        assertTrue(ShadowLog.getLogsForTag("AdEventListener").isEmpty())
    }

    @Test
    fun cameraPhotoBecomesAShrunkFrame() {
        // The editor offers the camera only when this feature is reported.
        shadowOf(editor.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        editor.findViewById<View>(R.id.add_image_camera).performClick()
        val started = shadowOf(editor).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        assertEquals(555, started.requestCode)
        assertNotNull(started.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT))
        // The capture intent names a file in the app's Pictures folder. The test plays the camera
        // by writing a 1600 x 800 red PNG there.
        val photo = editor.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        writePng(photo, 1600, 800, Color.RED)

        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, null)
        idleUntil { adapter(editor).images.size == 1 && loaded(editor) }

        val frame = android.graphics.BitmapFactory.decodeFile(android.net.Uri.parse(adapter(editor).images[0]).path)
        // 1080 is CompressTransform.MAX_WIDTH, the widest Resolution, and 800 * 1080 / 1600 = 540
        // keeps the 2:1 shape.
        assertEquals(1080, frame.width)
        assertEquals(540, frame.height)
        assertEquals(Color.RED, frameColors(editor)[0])
        // The camera's file is removed once its frame copy exists.
        assertFalse(photo.exists())
    }

    @Test
    fun noCameraShowsAToast() {
        editor.findViewById<View>(R.id.add_image_camera).performClick()
        assertEquals("No camera found", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(editor).nextStartedActivity)
    }

    @Test
    fun galleryImportKeepsThePickedOrder() {
        // Colour i has red 8i and blue 255 - 8i, so all 31 stay distinct and in range. i = 30
        // gives (240, 0, 15).
        val colors = (0 until 31).map { Color.rgb(it * 8, 0, 255 - it * 8) }
        // The snackbar is read as it is added: the workers move the clock, and it may time out.
        val shown = mutableListOf<String>()
        val content = editor.findViewById<ViewGroup>(android.R.id.content)
        content.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                shown += child.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
            }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        pickFrames(editor, colors, 8, 8)
        // Right after the pick every entry is a placeholder, so the slots are fixed in picked
        // order before any file loads.
        assertEquals(List(31) { "LOADING" }, adapter(editor).images)
        idle()
        // Exactly one importing snackbar appears for the whole batch, not one per frame.
        assertEquals(listOf(editor.getString(R.string.importing_images)), shown)
        idleUntil { loaded(editor) }
        assertEquals(colors, frameColors(editor))
    }

    @Test
    fun dragMovesTheFrameWhereTheGridShowsIt() {
        withFrames(5)
        val callback = touchCallback()
        for ((from, to) in listOf(0 to 1, 0 to 3, 4 to 1)) {
            // The expected list is the old one with the item removed at from and reinserted at to.
            // For example, 0 to 3 on A B C D E gives B C D A E.
            val expected = adapter(editor).images.toMutableList().apply { add(to, removeAt(from)) }
            callback.onMove(grid, holder(from), holder(to))
            assertEquals(expected, adapter(editor).images)
        }
        // The add card is never moved or displaced.
        val before = adapter(editor).images.toList()
        // After five frames, position 5 is the add card, and dropping a frame onto it changes
        // nothing.
        callback.onMove(grid, holder(2), holder(5))
        assertEquals(before, adapter(editor).images)
        // The add card has no drag flags and no swipe flags.
        assertEquals(0, callback.getMovementFlags(grid, holder(5)))
    }

    @Test
    fun swipeUpDeletesAFrameAndUndoPutsItBack() {
        withFrames(3)
        val before = adapter(editor).images.toList()
        val callback = touchCallback()
        assertTrue(callback.isItemViewSwipeEnabled)
        // ItemTouchHelper keeps the swipe directions in the second byte of the movement flags, so
        // this checks that frames can only be swiped upward.
        assertEquals(ItemTouchHelper.UP, callback.getMovementFlags(grid, holder(1)) shr 8 and 0xff)

        callback.onSwiped(holder(1), ItemTouchHelper.UP)
        // List minus an element drops only its first occurrence, which here is the swiped frame at
        // index 1.
        assertEquals(before - before[1], adapter(editor).images)
        idle()
        assertEquals(editor.getString(R.string.image_deleted), snackbarText(editor))
        editor.findViewById<Button>(com.google.android.material.R.id.snackbar_action).performClick()
        // Undo puts the frame back at its old position, not at the end.
        assertEquals(before, adapter(editor).images)
    }

    @Test
    fun backAsksBeforeDeletingAll() {
        // A rotation while the dialog shows closes it, and back asks again.
        editor.onBackPressed()
        idle()
        controller.recreate()
        // Recreation creates a new activity instance, which is why this local editor shadows the
        // field from here on.
        val editor = controller.get()
        // The confirm dialog does not come back after recreation.
        assertNull(editor.supportFragmentManager.findFragmentByTag("DeleteConfirm"))
        editor.onBackPressed()
        idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        assertFalse(editor.isFinishing)
        editor.onBackPressed()
        idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Only the positive answer finishes the editor.
        assertTrue(editor.isFinishing)
    }

    @Test
    fun saveNeedsTwoLoadedFrames() {
        shadowOf(editor.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // With no frames, the save item refuses and offers the camera as the snackbar action. The
        // camera feature is set so that this action can start a capture.
        shadowOf(editor).clickMenuItem(R.id.save)
        idle()
        assertEquals(editor.getString(R.string.need_more_images), snackbarText(editor))
        editor.findViewById<Button>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(editor).nextStartedActivity.action)

        // These two picked frames are still placeholders, so save must wait for loading rather
        // than just count entries.
        pickFrames(editor, listOf(Color.RED, Color.BLUE))
        shadowOf(editor).clickMenuItem(R.id.save)
        idle()
        assertEquals(editor.getString(R.string.images_importing_error), snackbarText(editor))
    }

    @Test
    fun settingsDialogStoresTheChoicesAndOpensGenerate() {
        Prefs.putInt("FORMAT", OutputFormat.MP4.format) // left by an earlier MP4 run
        val dialog = openSettings()
        val seekBar = dialog.findViewById<SeekBar>(R.id.seekBar)
        assertEquals("4.0 frames per second", dialog.findViewById<TextView>(R.id.fps).text.toString())
        seekBar.progress = 83
        assertEquals("24.0 frames per second", dialog.findViewById<TextView>(R.id.fps).text.toString())
        // 1000 / 24 is about 41.7 ms, shown rounded as 42.
        assertEquals("42 ms per image", dialog.findViewById<TextView>(R.id.fpsimages).text.toString())

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // These four keys are exactly what GenerateVideo reads in onCreate. A free user's dialog
        // saves GIF even though MP4 was stored before, and 720 matches GenerateVideo's fallback
        // width.
        assertEquals(24f, Prefs.getFloat("FPS", 0f))
        assertEquals(OutputFormat.GIF.format, Prefs.getInt("FORMAT", -1))
        assertEquals(720, Prefs.getInt("WIDTH", 0))
        // IMAGES must be Gson's JSON of the adapter's list, so that GenerateVideo's fromJson gets
        // the same URIs in the same order.
        assertEquals(com.google.gson.Gson().toJson(adapter(editor).images), Prefs.getString("IMAGES", null))
        assertEquals(GenerateVideo::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
        assertTrue(editor.isFinishing)
    }

    @Test
    fun premiumChoicesAreRevertedForAFreeUser() {
        val dialog = openSettings()
        val group = dialog.findViewById<RadioGroup>(R.id.formatGroup)
        // Choosing MP4 without premium snaps back to GIF and raises the unlock dialog.
        group.check(R.id.btn_mp4)
        idle()
        assertEquals(R.id.btn_gif, group.checkedRadioButtonId)
        val premiumDialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(editor.getString(R.string.unlock_premium_dialog), premiumDialog.titleView.text.toString())
        // Accepting starts the purchase, which again does not record premium.
        premiumDialog.getActionButton(DialogAction.POSITIVE).performClick()
        controller.pause().resume()
        assertFalse(PremiumState.isPremium(editor))

        val spinner = dialog.findViewById<Spinner>(R.id.resolution)
        // Spinner index 4 is L1080P, the only isPremium Resolution. A free user is moved back to
        // 720p at index 3, and WIDTH stays 720.
        spinner.setSelection(4)
        idle()
        assertEquals(3, spinner.selectedItemPosition)
        assertEquals(720, Prefs.getInt("WIDTH", 0))
        assertTrue(ShadowDialog.getLatestDialog() is MaterialDialog)
        controller.recreate()
        // The premium dialog is not recreated along with the activity.
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("PremiumDialog"))
    }

    @Test
    fun framesSurviveRecreation() {
        withFrames(2)
        val before = adapter(editor).images.toList()
        controller.recreate()
        // After recreation the same URIs come back in the same order.
        assertEquals(before, adapter(controller.get()).images)
    }

    @Test
    fun emptyViewShowsWhileTheAdapterIsEmpty() {
        val items = mutableListOf<String>()
        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = items.size
        }
        val view = xyz.ixvinor.stopmotion.ui.view.RecyclerViewEmptyView(editor, null)
        val empty = TextView(editor)
        view.setAdapterWithEmptyView(adapter, empty)
        // While the adapter is empty, the empty view shows and the list is INVISIBLE rather than
        // GONE.
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(View.INVISIBLE, view.visibility)
        items += "frame"
        // The view follows adapter notifications, so inserting one item shows the list and hides
        // the empty view with GONE.
        adapter.notifyItemInserted(0)
        assertEquals(View.GONE, empty.visibility)
        assertEquals(View.VISIBLE, view.visibility)
    }
}
