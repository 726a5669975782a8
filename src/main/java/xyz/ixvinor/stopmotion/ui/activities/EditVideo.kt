/*
 * Runs the screen where the user builds an ordered grid of stop-motion frames and then starts
 * video generation. New frames come from the camera (request 555) or a multi-image picker (request
 * 666). Each frame is decoded with Glide on a worker thread, compressed with CompressTransform and
 * written as a PNG into the temp dir, while a "LOADING" entry holds its grid slot until the worker
 * swaps in the file URI. The adapter's last item stays fixed, and new frames are inserted just
 * before it. Drag reorders frames and swiping up removes one with an undo snackbar. Save stores
 * the list in preferences and opens GenerateVideo, while back and destroy delete the frame files.
 */
package xyz.ixvinor.stopmotion.ui.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.opensooq.supernova.gligar.GligarPicker
import com.opensooq.supernova.gligar.ui.ImagePickerActivity
import com.pixplicity.easyprefs.library.Prefs
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.math.max
import xyz.ixvinor.stopmotion.App
import xyz.ixvinor.stopmotion.R
import xyz.ixvinor.stopmotion.adapter.ImageListAdapter
import xyz.ixvinor.stopmotion.dialog.DeleteConfirmDialog
import xyz.ixvinor.stopmotion.dialog.GenerateSettingsDialog
import xyz.ixvinor.stopmotion.billing.BillingManager
import xyz.ixvinor.stopmotion.billing.PremiumState
import xyz.ixvinor.stopmotion.ads.AdEventListener
import xyz.ixvinor.stopmotion.ads.RemoveAdsClickListener
import xyz.ixvinor.stopmotion.imaging.CompressTransform
import xyz.ixvinor.stopmotion.utils.storage.getTempDir
import xyz.ixvinor.stopmotion.ui.view.RecyclerViewEmptyView

class EditVideo : AppCompatActivity() {

    /**
     * Restored from saved state before the adapter is built, so the adapter receives the restored
     * list rather than the empty one; onSaveInstanceState writes this same field back out.
     */
    private lateinit var pictureList: ArrayList<String>
    /**
     * Set each time a capture intent is launched; the result handler ignores camera results while
     * it is still null.
     */
    private var cameraPhotoFile: File? = null
    private val savedStateKey = "SAVED_STATE_IMAGE_LIST"

    private lateinit var adapter: ImageListAdapter
    private lateinit var billingProcessor: BillingManager

    /**
     * Built on first access in onCreate, after adapter is assigned, because onSwiped reads the
     * activity's adapter field. Drag is allowed in all four directions, but swipe only upward.
     */
    private val touchHelperLazy = lazy {
        val touchCallback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, ItemTouchHelper.UP
        ) {
            // While true, onMove refuses every move.
            private var dragLocked = false
            override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(vh, actionState)
            }

            override fun isItemViewSwipeEnabled() = true

            override fun isLongPressDragEnabled() = true

            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
                // Swiping up removes any tile except the last one.
                if (vh.adapterPosition != adapter.itemCount - 1 && direction == ItemTouchHelper.UP) {
                    deleteImageAt(vh.adapterPosition)
                }
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                if (dragLocked) {
                    return false
                }

                val adapter = recyclerView.adapter as ImageListAdapter
                val dragFrom = viewHolder.adapterPosition
                // adapterPosition can be RecyclerView.NO_POSITION (-1), so it is clamped to 0.
                // With 5 items, dropping onto index 4 fails the check below and nothing moves.
                val dragTo = max(0, target.adapterPosition)
                // The last tile can't be displaced
                if (dragTo < adapter.itemCount - 1) {
                    adapter.moveItem(dragFrom, dragTo)
                    adapter.notifyItemMoved(dragFrom, dragTo)
                }

                return true
            }

            // Runs when a drag or swipe ends: it hides the drag hint and restores the tile's full
            // opacity.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                findViewById<LinearLayout>(R.id.drag_hint).visibility = View.GONE
                viewHolder.itemView.alpha = 1.0f
            }

            override fun getMovementFlags(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder): Int {
                val position = holder.adapterPosition
                // The last tile gets no drag or swipe directions, so it can't be picked up or
                // swiped away.
                return if (position == recyclerView.adapter!!.itemCount - 1) {
                    ItemTouchHelper.Callback.makeMovementFlags(0, 0)
                } else {
                    super.getMovementFlags(recyclerView, holder)
                }
            }
        }
        ItemTouchHelper(touchCallback)
    }

    /**
     * Needs at least one item besides the last tile. removeItem returns the removed path, which
     * the snackbar keeps for undo; the file itself is not deleted here.
     */
    private fun deleteImageAt(index: Int) {
        if (adapter.itemCount > 1) {
            showDeletedSnackbar(adapter.removeItem(index), index)
        } else {
            Toast.makeText(this, R.string.no_images_to_delete, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Deletes the file behind every path the adapter holds, then optionally closes the screen.
     */
    private fun deleteAllImages(exit: Boolean) {
        for (image in adapter.images) {
            File(image).delete()
        }
        if (exit) {
            finish()
        }
    }

    /**
     * Back asks for confirmation first: confirming deletes the frames and finishes, and cancelling
     * does nothing.
     */
    override fun onBackPressed() {
        DeleteConfirmDialog(
            { deleteAllImages(true) },
            {}).show(supportFragmentManager, "DeleteConfirm")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_video)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }
        // Clears the activity title so the toolbar shows none.
        title = null

        billingProcessor = BillingManager(this)
        pictureList = arrayListOf()

        if (savedInstanceState != null) {
            pictureList = savedInstanceState.getStringArrayList(savedStateKey)!!
        }

        App.initActivity(this)

        // Shows the frames in a four-column grid.
        findViewById<RecyclerViewEmptyView>(R.id.images_recycler).layoutManager =
            androidx.recyclerview.widget.GridLayoutManager(this, 4)

        // The last argument routes tile taps to launchCameraOrGallery, whose flag picks camera or
        // gallery.
        adapter = ImageListAdapter(this, pictureList, { }, ::launchCameraOrGallery)

        findViewById<RecyclerViewEmptyView>(R.id.images_recycler).adapter = adapter

        touchHelperLazy.value.attachToRecyclerView(findViewById<RecyclerViewEmptyView>(R.id.images_recycler))

        val adView: AdView = findViewById(R.id.ad_view)
        val removeAdsButton: AppCompatButton = findViewById(R.id.remove_ads_btn)

        // The remove-ads button starts hidden; for premium users no ad is requested and no click
        // listener is attached.
        removeAdsButton.visibility = View.INVISIBLE

        if (!PremiumState.isPremium(this)) {
            adView.loadAd(AdRequest.Builder().build())
            removeAdsButton.setOnClickListener(RemoveAdsClickListener(billingProcessor, this))
            adView.setAdListener(AdEventListener())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.create_menu, menu)
        return true
    }

    private fun showDeletedSnackbar(path: String, index: Int) {
        // The snackbar stays up for 8000 ms. Its onDismissed deletes the file at the removed path,
        // and its undo action logs an "edit" analytics event and reinserts the path at its old
        // index.
        Snackbar.make(findViewById<LinearLayout>(R.id.root_layout), R.string.image_deleted, Snackbar.LENGTH_SHORT)
                .setDuration(8000)
                .addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    override fun onDismissed(snackbar: Snackbar?, event: Int) {
                        File(path).delete()
                        super.onDismissed(snackbar, event)
                    }
                })
                .setAction(R.string.undo) {
                    val params = Bundle()
                    params.putString("content", "UNDO")
                    params.putString("type", "delete_image")
                    FirebaseAnalytics.getInstance(this).logEvent("edit", params)
                    adapter.insertItem(index, path)
                }.show()
    }

    /**
     * With the flag true, the camera is tried first. A uniquely named JPEG is created in the app's
     * external pictures dir and exposed through the app's FileProvider authority as EXTRA_OUTPUT,
     * so the camera writes the full image there. If there is no camera feature, or no activity
     * handles the intent, control falls through to the toast.
     */
    private fun launchCameraOrGallery(firstTile: Boolean) {
        if (firstTile) {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                try {
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                    cameraPhotoFile = File.createTempFile(
                            "JPEG_" + System.currentTimeMillis() + "_",
                            ".jpg",
                            getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    )
                    val photoURI: Uri = FileProvider.getUriForFile(this, getString(R.string.fileprovider_authority), cameraPhotoFile!!)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(intent, 555)
                    return
                } catch (ignore: ActivityNotFoundException) {
                }

            }
            Toast.makeText(this, "No camera found", Toast.LENGTH_SHORT).show()
        } else {
            // The picker has its camera disabled, allows up to 1000 selections and answers with
            // request 666.
            val picker = GligarPicker()
            picker.disableCamera(true)
            picker.limit(1000)
            picker.requestCode(666) // request code
            picker.withActivity(this) // context
            picker.show()
        }
    }

    /**
     * A "LOADING" entry means a worker has not yet replaced its slot, so Save is refused until
     * none remain.
     */
    private fun hasLoadingImages(): Boolean {
        for (image in adapter.images) {
            if (image == "LOADING") {
                return true
            }
        }
        return false
    }

    /**
     * Must run off the main thread, because Glide's submit().get() blocks until the bitmap is
     * ready. Camera results arrive without a placeholder, so one is posted here first. Both this
     * insert and the later setItem are posted to the UI thread in order, so the insert always
     * lands before the replacement.
     */
    private fun saveBitmap(isCamera: Boolean, bitmap: Bitmap, index: Int) {
        if (isCamera) {
            runOnUiThread {
                adapter.insertItem(index, "LOADING")
            }
        }
        var imageFile = File(getTempDir(this), System.currentTimeMillis().toString() + ".png")
        val image = Glide.with(this)
                .asBitmap()
                .load(bitmap)
                .transform(CompressTransform())
                .submit()
                .get()

        var i = 0

        // A new name is tried until one is free. Example: if <millis>.png exists, the next tries
        // are <millis>-0.png, then <millis>-1.png, and so on, with the clock re-read on each try.
        // createNewFile takes the name in one step, so workers saving at once never share it.
        while (!imageFile.createNewFile()) {
            imageFile = File(getTempDir(this), System.currentTimeMillis().toString() + "-$i.png")
            i++
        }

        val fos = FileOutputStream(imageFile)
        // PNG is lossless, so the quality value 100 has no effect on the output.
        image?.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.close()

        runOnUiThread {
            adapter.setItem(index, Uri.fromFile(imageFile).toString())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Taken before any insertion, so it is the current index of the last tile. With 3 frames
        // plus the last tile there are 4 items and insertAt is 3; picking 2 images places
        // placeholders at 3 and 4, and the last tile moves to 5.
        val insertAt = adapter.itemCount - 1
        if (requestCode == 555 && resultCode == Activity.RESULT_OK && cameraPhotoFile != null) {
            // Decoding happens on a new thread because Glide's get blocks. The temporary JPEG is
            // deleted once its PNG copy has been saved.
            Thread {
                val bitmap: Bitmap = Glide.with(this)
                        .asBitmap()
                        .load(cameraPhotoFile!!)
                        .submit()
                        .get()

                saveBitmap(true, bitmap, insertAt)
                cameraPhotoFile!!.delete()
            }.start()
        } else if (requestCode == 666 && resultCode == Activity.RESULT_OK) {
            val json = ImagePickerActivity.pickedImagesJson()
            val images: Array<String> = Gson().fromJson(json, object : TypeToken<Array<String>>() {}.type)

            if (images.size > 30) {
                Snackbar.make(findViewById<LinearLayout>(R.id.root_layout), R.string.importing_images, Snackbar.LENGTH_LONG).show()
            }

            // Uses half as many threads as images, capped at 16 and never fewer than 1. For
            // example, 1 image gives 0 and is raised to 1, 10 images give 5, and 50 images give
            // 16.
            val executePool = Executors.newFixedThreadPool(Math.min(images.size / 2, 16).coerceAtLeast(1))

            // Placeholders shown until each image is processed
            for (i in 0 until images.size) {
                // All placeholders are inserted first, at insertAt..insertAt+n-1, so worker j can
                // write to index j + insertAt in any order.
                adapter.insertItem(i + insertAt, "LOADING")
            }

            for (j in 0 until images.size) {
                // Each worker's target index j + insertAt is fixed when the task is submitted.
                executePool.submit {
                    val bitmap: Bitmap = Glide.with(this)
                            .asBitmap()
                            .load(images[j])
                            .transform(CompressTransform())
                            .submit()
                            .get()

                    saveBitmap(false, bitmap, j + insertAt)
                }
            }
            // The submitted images still run; the threads end once they are done.
            executePool.shutdown()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Releases billing and deletes the frame files without finishing the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        billingProcessor.destroy()
        deleteAllImages(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.save -> {
                // Two items or fewer means at most one frame besides the last tile; the snackbar
                // action opens the camera to add more.
                if (adapter.itemCount <= 2) {
                    Snackbar.make(findViewById<LinearLayout>(R.id.root_layout), R.string.need_more_images, Snackbar.LENGTH_LONG)
                            .setAction(R.string.add_image) { launchCameraOrGallery(true) }
                            .show()
                } else if (hasLoadingImages()) {
                    Snackbar.make(findViewById<LinearLayout>(R.id.root_layout), R.string.images_importing_error, Snackbar.LENGTH_SHORT).show()
                } else {
                    // The list is stored as JSON under "IMAGES" before the settings dialog opens.
                    // The dialog's confirm callback starts GenerateVideo and closes this screen.
                    Prefs.putString("IMAGES", Gson().toJson(adapter.images))
                    GenerateSettingsDialog(this, {
                        Log.v(javaClass.simpleName, "Starting activity: ${GenerateVideo::class.java.simpleName}")
                        startActivity(Intent(this, GenerateVideo::class.java))
                        finish()
                    }).show()
                }
                true
            }
            android.R.id.home -> {
                // The toolbar's up arrow goes through the same delete confirmation as the back
                // button.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes purchases each time the screen returns, but only once the billing manager
        // exists.
        if (this::billingProcessor.isInitialized) {
            billingProcessor.refreshPurchases()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(savedStateKey, pictureList)
    }
}
