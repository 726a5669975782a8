/*
 * A Glide transformation that scales any bitmap wider than the widest Resolution down to exactly
 * that width, with the height following the aspect ratio. Narrower bitmaps come back unchanged,
 * and the requested outWidth and outHeight are ignored. Equality, hash and cache key depend only
 * on the class, so every instance shares cached results.
 */
package xyz.ixvinor.stopmotion.imaging

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest
import xyz.ixvinor.stopmotion.model.Resolution

/**
 * Shrinks a frame, keeping its aspect, so that it is no wider than the largest video width.
 */
class CompressTransform : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        if (toTransform.width <= MAX_WIDTH) {
            return toTransform
        }
        // For a 1600 x 800 photo: 800 * 1080 / 1600 = 540. The Long product avoids Int overflow,
        // and the floor of 1 keeps a very wide image from getting zero height.
        val height = (toTransform.height.toLong() * MAX_WIDTH / toTransform.width).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(toTransform, MAX_WIDTH, height, true)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID.toByteArray())
    }

    override fun equals(other: Any?) = other is CompressTransform

    override fun hashCode() = ID.hashCode()

    companion object {
        private const val ID = "xyz.ixvinor.stopmotion.imaging.CompressTransform"
        val MAX_WIDTH = Resolution.values().maxOf { it.resolution }
    }
}
