/*
 * Reads the frame list and video settings from Prefs in onCreate and encodes them on a background
 * thread. It then goes back to the UI thread to preview the file and enable Save. encode sizes the
 * video from the first frame and scales every frame to that size as it goes. It feeds the pixels
 * either to jcodec's H.264 sequence encoder or to GifEncoder. The result stays in the frames
 * folder until saveVideo copies it out.
 */
package xyz.ixvinor.stopmotion.ui.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.Codec
import org.jcodec.common.Format
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.common.model.Rational
import xyz.ixvinor.stopmotion.App
import xyz.ixvinor.stopmotion.R
import xyz.ixvinor.stopmotion.dialog.ExitConfirmDialog
import xyz.ixvinor.stopmotion.model.OutputFormat
import xyz.ixvinor.stopmotion.model.Resolution
import xyz.ixvinor.stopmotion.quantize.GifEncoder
import xyz.ixvinor.stopmotion.utils.storage.getTempDir

/**
 * Makes the video from the frames that EditVideo stored in Prefs, with the settings the settings
 * dialog stored, shows it, and saves it to shared storage.
 */
class GenerateVideo : AppCompatActivity() {

    /**
     * Set in onCreate before the worker starts, so both encode on that thread and showVideo see
     * the value.
     */
    private var isMp4 = false
    /**
     * Stays null until encoding ends, and saveVideo does nothing while it is null.
     */
    private var video: File? = null
    /**
     * Records whether a copy reached shared storage. It is handed to ExitConfirmDialog on back.
     */
    private var saved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generate_video)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        App.initActivity(this)

        // IMAGES holds a JSON array of frame URIs. When it is missing, "[]" gives an empty array,
        // and because encode reads frames[0] without a check, that throws on the worker thread.
        val frames = Gson().fromJson(Prefs.getString("IMAGES", "[]"), Array<String>::class.java)
        val fps = Prefs.getFloat("FPS", 4f)
        isMp4 = Prefs.getInt("FORMAT", OutputFormat.GIF.format) == OutputFormat.MP4.format
        val width = Prefs.getInt("WIDTH", Resolution.L720P.resolution)

        // Every onCreate starts a new encode, including the one after a recreation. The file comes
        // back through runOnUiThread because views may only be touched there.
        Thread {
            val file = encode(frames, fps, width)
            runOnUiThread { showVideo(file) }
        }.start()
    }

    private fun encode(frames: Array<String>, fps: Float, width: Int): File {
        // The names are fixed, so each run overwrites the previous output in the frames folder.
        val file = File(getTempDir(this), if (isMp4) "video.mp4" else "video.gif")
        // Every frame takes the first one's size; H.264 wants an even height.
        val first = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(Uri.parse(frames[0]).path, first)
        // A 1600 x 800 frame at width 720 gives 800 * 720 / 1600 = 360. The Long product avoids
        // Int overflow, and the floor of 2 keeps the even mask below from reaching 0.
        var height = (first.outHeight.toLong() * width / first.outWidth).toInt().coerceAtLeast(2)
        // Clearing the low bit rounds down, so 239 becomes 238.
        if (isMp4) height = height and 1.inv()
        // The Sequence is lazy, so each frame is decoded, scaled and converted only when the
        // encoder pulls it, rather than all frames being held at once. Each branch iterates it
        // exactly once.
        val rgbFrames = frames.asSequence().map { rgbBytes(Bitmap.createScaledBitmap(loadFrame(it), width, height, true)) }
        if (isMp4) {
            // The frame rate keeps one decimal place: 24 fps becomes 240 / 10, and 4.5 fps becomes
            // 45 / 10.
            NIOUtils.writableChannel(file).use { channel ->
                val encoder = SequenceEncoder(channel, Rational.R((fps * 10).roundToInt(), 10), Format.MOV, Codec.H264, null)
                for (rgb in rgbFrames) {
                    // jcodec keeps RGB values less 128.
                    val picture = Picture.create(width, height, ColorSpace.RGB)
                    val plane = picture.getPlaneData(0)
                    // For example, 255 becomes 127 and 0 becomes -128. Each rgb byte maps to one
                    // plane byte at the same index.
                    for (i in rgb.indices) plane[i] = ((rgb[i].toInt() and 0xff) - 128).toByte()
                    encoder.encodeNativeFrame(picture)
                }
                encoder.finish()
            }
        } else {
            // The GIF delay is in hundredths of a second: 4 fps gives 25, and 24 fps gives 4.17,
            // which rounds to 4.
            FileOutputStream(file).use { out ->
                val encoder = GifEncoder(out, width, height, (100 / fps).roundToInt())
                rgbFrames.forEach { encoder.addFrame(it) }
                encoder.finish()
            }
        }
        return file
    }

    private fun loadFrame(path: String): Bitmap = BitmapFactory.decodeFile(Uri.parse(path).path)

    private fun rgbBytes(bitmap: Bitmap): ByteArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Splits each ARGB int into three bytes in GifEncoder's order. toByte keeps the low 8
        // bits, so 0xFF336699 gives 0x33, 0x66 and 0x99, and alpha is dropped.
        val rgb = ByteArray(pixels.size * 3)
        for (i in pixels.indices) {
            rgb[3 * i] = (pixels[i] shr 16).toByte()
            rgb[3 * i + 1] = (pixels[i] shr 8).toByte()
            rgb[3 * i + 2] = pixels[i].toByte()
        }
        return rgb
    }

    private fun showVideo(file: File) {
        video = file
        findViewById<View>(R.id.progress).visibility = View.GONE
        if (isMp4) {
            findViewById<VideoView>(R.id.preview_video).run {
                visibility = View.VISIBLE
                setVideoPath(file.path)
                start()
            }
        } else {
            val preview = findViewById<ImageView>(R.id.preview)
            preview.visibility = View.VISIBLE
            // The file name is reused, so its time keeps Glide from showing an older video.
            Glide.with(this).load(file).signature(ObjectKey(file.lastModified())).into(preview)
        }
    }

    /** Copies the video into shared storage and has the media scanner index it. */
    private fun saveVideo() {
        val file = video ?: return
        val dir = Environment.getExternalStoragePublicDirectory(
            if (isMp4) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        )
        dir.mkdirs()
        // The time in milliseconds keeps repeated saves from reusing a name. copyTo without
        // overwrite throws if the target exists anyway.
        val target = file.copyTo(File(dir, "StopMotion_${System.currentTimeMillis()}.${file.extension}"))
        MediaScannerConnection.scanFile(this, arrayOf(target.path), null, null)
        Toast.makeText(this, getString(R.string.video_saved, target.path), Toast.LENGTH_LONG).show()
        saved = true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.create_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.save -> {
                saveVideo()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Both back and the toolbar's up arrow end here, and the activity finishes only through
        // the dialog's callback.
        ExitConfirmDialog({ finish() }, saved).show(supportFragmentManager, "ExitConfirm")
    }
}
