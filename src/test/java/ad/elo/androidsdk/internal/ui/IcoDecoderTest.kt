/*
 * Tests an ICO decoder under Robolectric, both as a component of a Coil ImageLoader through
 * IcoDecoder.Factory and directly through isIcoHeader and decodeIco. Every input is built in
 * memory: png encodes a one-colour image with ImageIO, dib lays out a DIB icon image with a chosen
 * bit depth and compression value, and ico wraps such images in an icon directory whose entries
 * record each image's own size. Coil results come back through load, which keeps the main looper
 * running, and assertPixels compares a decoded bitmap with ARGB rows.
 */
package ad.elo.androidsdk.internal.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import coil.ImageLoader
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class IcoDecoderTest {
    private val context = RuntimeEnvironment.getApplication()

    // Top row first, as the bitmap shows them; the DIB stores them bottom-up.
    private val rows = listOf(
        intArrayOf(0x80ff0000.toInt(), 0xff00ff00.toInt(), 0x400000ff),
        intArrayOf(0xff123456.toInt(), 0x00abcdef, 0xffffffff.toInt()),
    )
    /**
     * Same pixels with alpha forced to 0xff, for depths that store no alpha: 0x400000ff becomes
     * 0xff0000ff.
     */
    private val opaque = rows.map { row -> IntArray(row.size) { row[it] or 0xff000000.toInt() } }

    @Test
    fun loadsTheLargestEntryOfAnIcoFileThroughCoil() {
        // The 3×2 DIB outranks the 2×2 PNG as the largest entry, so the bitmap must match rows,
        // alpha included, and not the red square.
        val file = File.createTempFile("favicon", ".ico").apply { writeBytes(ico(png(2, 2, Color.RED), dib(32, rows))) }
        val result = load { loader().execute(ImageRequest.Builder(context).data(file).build()) }
        val bitmap = ((result as SuccessResult).drawable as BitmapDrawable).bitmap

        assertPixels(rows, bitmap)
    }

    @Test
    fun loadsPalettedAnd24BitDibsThroughABmpHeader() {
        // Neither depth carries alpha: 24-bit stores only B, G and R, and 8-bit palette entries
        // are masked to RGB, so opaque is the expected result.
        for (bpp in listOf(24, 8)) {
            val result = load { loader().execute(ImageRequest.Builder(context).data(ico(dib(bpp, opaque))).build()) }
            assertPixels(opaque, ((result as SuccessResult).drawable as BitmapDrawable).bitmap)
        }
    }

    // LEGACY graphics make a blank bitmap of data that does not decode; NATIVE returns null, as Android does.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun otherDataPassesToCoilsDecodersAndAnIcoThatDoesNotDecodeIsAnError() {
        val png = load { loader().execute(ImageRequest.Builder(context).data(png(3, 1, Color.BLUE)).build()) }
        val bitmap = ((png as SuccessResult).drawable as BitmapDrawable).bitmap
        assertEquals(listOf(3, 1, Color.BLUE), listOf(bitmap.width, bitmap.height, bitmap.getPixel(2, 0)))

        // Compression 1 in the DIB header makes the only entry undecodable, so Coil must report an
        // ErrorResult.
        val broken = ico(dib(32, rows, compression = 1))
        assertTrue(load { loader().execute(ImageRequest.Builder(context).data(broken).build()) } is ErrorResult)
    }

    @Test
    fun headerEntryAndAlphaRules() {
        val ok = ico(dib(32, rows))
        assertTrue(IcoDecoder.isIcoHeader(ok))
        // The ICO header is six bytes, so five are rejected; byte 2 is the low byte of the type (2
        // marks a cursor) and byte 4 the low byte of the image count, here set to 0.
        assertFalse(IcoDecoder.isIcoHeader(ok.copyOf(5)))
        assertFalse(IcoDecoder.isIcoHeader(ok.copyOf().also { it[2] = 2 }))
        assertFalse(IcoDecoder.isIcoHeader(ok.copyOf().also { it[4] = 0 }))

        // The largest entry runs past the data and the next fails to decode: the PNG is used.
        val fallsThrough = ico(dib(32, rows), dib(32, rows, compression = 1), png(1, 1, Color.GREEN))
        // Offset 6 + 8 is the size field of the first directory entry, after width, height, colour
        // count, reserved, planes and bit count; setting it to the file length pushes that entry
        // past the end.
        ByteBuffer.wrap(fallsThrough).order(ByteOrder.LITTLE_ENDIAN).putInt(6 + 8, fallsThrough.size)
        val png = IcoDecoder.decodeIco(fallsThrough)!!
        assertEquals(listOf(1, 1, Color.GREEN), listOf(png.width, png.height, png.getPixel(0, 0)))
        // A 3×2 32-bit DIB is 40 + 2 × 12 = 64 bytes; cut to 60 it lacks its last 4 pixel bytes,
        // and with no other entry the result is null.
        assertNull(IcoDecoder.decodeIco(ico(dib(32, rows).copyOf(60))))

        // With every alpha byte zero, the decoded pixels are expected to be fully opaque.
        val clear = rows.map { row -> IntArray(row.size) { row[it] and 0xffffff } }
        assertPixels(opaque, IcoDecoder.decodeIco(ico(dib(32, clear)))!!)
    }

    private fun loader() = ImageLoader.Builder(context).components { add(IcoDecoder.Factory()) }.build()

    /** Coil returns to the main thread, so the request runs off it while the main looper idles. */
    @OptIn(DelicateCoroutinesApi::class)
    private fun load(request: suspend () -> ImageResult): ImageResult {
        // The request runs on the IO dispatcher so this thread stays free to idle Robolectric's
        // main looper, running the main-thread work Coil posts until the result completes.
        val result = GlobalScope.async(Dispatchers.IO) { request() }
        while (!result.isCompleted) shadowOf(Looper.getMainLooper()).idle()
        // The deferred is already complete, so runBlocking only unwraps its value or rethrows its
        // failure.
        return runBlocking { result.await() }
    }

    private fun assertPixels(expected: List<IntArray>, bitmap: Bitmap) {
        assertEquals(listOf(expected[0].size, expected.size), listOf(bitmap.width, bitmap.height))
        for (y in expected.indices) for (x in expected[y].indices) assertEquals(expected[y][x], bitmap.getPixel(x, y))
    }

    /** An icon file of these PNG or DIB images, each entry sized as its image. */
    private fun ico(vararg images: ByteArray): ByteArray {
        // Six-byte header, 16 bytes per directory entry, then the images back to back; with two
        // images the first starts at 6 + 32 = 38.
        val out = ByteBuffer.allocate(6 + 16 * images.size + images.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN)
        // Reserved 0, type 1 for an icon, then the image count.
        out.putShort(0).putShort(1).putShort(images.size.toShort())
        var offset = 6 + 16 * images.size
        for (image in images) {
            val png = ByteBuffer.wrap(image)
            val dib = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN)
            // A PNG has 'P' as its second signature byte and stores width and height big-endian in
            // IHDR at 16 and 20; a DIB stores them little-endian at 4 and 8, its height halved
            // because dib doubles it.
            val (width, height) = if (image[1] == 'P'.code.toByte()) png.getInt(16) to png.getInt(20) else dib.getInt(4) to dib.getInt(8) / 2
            // One byte each for width and height, zero colour count, reserved and planes, bit
            // count always 32, then the image's size and offset.
            out.put(width.toByte()).put(height.toByte()).putInt(0).putShort(32).putInt(image.size).putInt(offset)
            offset += image.size
        }
        images.forEach { out.put(it) }
        return out.array()
    }

    /** A DIB of [pixels] (top row first) at [bpp] bits, rows stored bottom-up with the doubled height. */
    private fun dib(bpp: Int, pixels: List<IntArray>, compression: Int = 0): ByteArray {
        // The palette holds each distinct colour once in first-seen order, so a pixel's index is
        // its position; opaque gives six entries.
        val palette = if (bpp == 8) pixels.flatMap { it.toList() }.distinct() else emptyList()
        // Rows pad to a multiple of four bytes: three pixels take 9 bytes at 24 bpp, padded to 12.
        val stride = (pixels[0].size * bpp / 8 + 3) / 4 * 4
        val out = ByteBuffer.allocate(40 + (if (bpp == 8) 1024 else 0) + stride * pixels.size)
            .order(ByteOrder.LITTLE_ENDIAN)
        // Header size 40, width, doubled height, one plane, bit count and compression, then 20
        // zero bytes for the remaining header fields.
        out.putInt(40).putInt(pixels[0].size).putInt(pixels.size * 2).putShort(1).putShort(bpp.toShort())
            .putInt(compression).put(ByteArray(20))
        // Palette entries drop alpha and land as B, G, R, 0; unused slots stay zero.
        repeat(if (bpp == 8) 256 else 0) { out.putInt(palette.getOrElse(it) { 0 } and 0xffffff) }
        for (row in pixels.reversed()) {
            val start = out.position()
            for (argb in row) when (bpp) {
                8 -> out.put(palette.indexOf(argb).toByte())
                24 -> out.put(argb.toByte()).put((argb shr 8).toByte()).put((argb shr 16).toByte())
                else -> out.putInt(argb) // little-endian: B, G, R, A
            }
            // Jumps to the next stride; the buffer starts zeroed, so padding bytes are 0.
            out.position(start + stride)
        }
        return out.array()
    }

    private fun png(width: Int, height: Int, argb: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, argb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
