/*
 * Round-trip tests of GifEncoder. roundTrip turns a colour function into packed RGB bytes, encodes
 * one frame, and reads the bytes back with Glide's GIF parser and decoder. It checks size, frame
 * count, delay, each pixel against a per-channel tolerance, and the mean error over all channels.
 * The two cases cover palette reduction for more than 256 colours and an odd-sized image whose LZW
 * code table fills up.
 */
package xyz.ixvinor.stopmotion

import com.bumptech.glide.gifdecoder.GifHeaderParser
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import com.bumptech.glide.load.resource.gif.GifBitmapProvider
import java.io.ByteArrayOutputStream
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.ixvinor.stopmotion.quantize.GifEncoder

@RunWith(RobolectricTestRunner::class)
class GifEncoderTest {
    /** Encodes one frame, decodes it with Glide's decoder and checks every pixel and the mean error. */
    private fun roundTrip(width: Int, height: Int, tolerance: Int, meanTolerance: Int, color: (Int, Int) -> Int) {
        // Three bytes per pixel (red, green, blue), row by row. For width 64, the pixel at x 2, y
        // 1 starts at 3 × (64 + 2) = 198. toByte keeps only the low 8 bits of each shifted
        // channel.
        val rgb = ByteArray(width * height * 3)
        for (y in 0 until height) for (x in 0 until width) {
            val c = color(x, y)
            val i = 3 * (y * width + x)
            rgb[i] = (c shr 16).toByte()
            rgb[i + 1] = (c shr 8).toByte()
            rgb[i + 2] = c.toByte()
        }
        val out = ByteArrayOutputStream()
        GifEncoder(out, width, height, 7).apply { addFrame(rgb); finish() }
        val header = GifHeaderParser().setData(out.toByteArray()).parseHeader()
        assertEquals(1, header.numFrames)
        assertEquals(width, header.width)
        assertEquals(height, header.height)
        val decoder = StandardGifDecoder(GifBitmapProvider(BitmapPoolAdapter()))
        decoder.setData(header, out.toByteArray())
        decoder.advance()
        // The 7 passed to GifEncoder is expected back as 70 ms, because GIF delays count
        // hundredths of a second.
        assertEquals(70, decoder.getDelay(0))
        val frame = decoder.nextFrame!!
        var total = 0L
        for (y in 0 until height) for (x in 0 until width) {
            assertClose(color(x, y), frame.getPixel(x, y), tolerance)
            for (shift in intArrayOf(16, 8, 0)) total += Math.abs((color(x, y) shr shift and 0xff) - (frame.getPixel(x, y) shr shift and 0xff))
        }
        // The budget is meanTolerance per channel, summed over all channels; for 64 × 64 at 10,
        // that allows 10 × 3 × 4096 = 122,880.
        assertTrue("mean error", total <= meanTolerance * 3 * width * height)
    }

    @Test
    fun moreThan256ColoursMapToNearColours() {
        // Red and green step by 4 with x and y, so each of the 4096 pixels has its own colour
        // while a GIF palette holds at most 256. Hence the wide per-pixel tolerance of 56 and a
        // mean of 10.
        roundTrip(64, 64, 56, 10) { x, y -> (x * 4 shl 16) or (y * 4 shl 8) or ((x + y) * 2) }
    }

    @Test
    fun oddSizeAndAFullCodeTable() {
        // Random pixels of eight colours give more than 4096 LZW codes, so the table is cleared.
        val random = Random(1)
        // The fixed seed makes the pixels the same on every run.
        val pixels = IntArray(151 * 97) { random.nextInt(8) }
        // Bits 4, 2 and 1 of each value switch on full red, green and blue, so 5 gives 0xff00ff.
        // Eight colours fit in a palette, so the test allows only 12 per pixel and a mean of 1.
        roundTrip(151, 97, 12, 1) { x, y ->
            val c = pixels[y * 151 + x]
            (if (c and 4 != 0) 0xff0000 else 0) or (if (c and 2 != 0) 0xff00 else 0) or (if (c and 1 != 0) 0xff else 0)
        }
    }
}
