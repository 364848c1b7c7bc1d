/*
 * Decodes ICO data into a single Android bitmap for Coil. The factory peeks at the six-byte header
 * without consuming the source, and only then builds a decoder, which reads the whole source into
 * memory. Decoding parses the directory entries and tries them from the largest pixel area down,
 * returning the first that decodes. Embedded PNGs go straight to BitmapFactory, 32-bit DIBs are
 * unpacked pixel by pixel, and other DIBs get a BMP file header prepended so BitmapFactory can
 * read them. Null is returned when no entry decodes.
 */
package ad.elo.androidsdk.internal.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import androidx.annotation.VisibleForTesting
import coil.ImageLoader
import coil.decode.DecodeResult
import coil.decode.Decoder
import coil.decode.ImageSource
import coil.fetch.SourceResult
import coil.request.Options
import okio.BufferedSource
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes `.ico` files into bitmaps.
 *
 * Ico files can contain images within the one file of various 
 * sizes and bit depths. This decoder will decode the ICO files containing
 * either embedded PNG images or DIB bitmaps.
 */
class IcoDecoder(private val source: ImageSource) : Decoder {

    override suspend fun decode(): DecodeResult? {
        // The whole stream is read into memory because entries are reached by absolute byte
        // offsets, and `use` closes the source afterwards.
        val bytes = source.source().use { it.readByteArray() }
        val bitmap = decodeIco(bytes) ?: return null
        // No downscaling happens, so the bitmap is at its native size and isSampled is false.
        return DecodeResult(BitmapDrawable(null, bitmap), isSampled = false)
    }

    /**
     * Matches true ICO headers before full decode. The peek reads only the six-byte header so
     * every non-ICO request returns early; [decodeIco] checks the same header again.
     */
    class Factory : Decoder.Factory {

        override fun create(
            result: SourceResult,
            options: Options,
            imageLoader: ImageLoader,
        ): Decoder? {
            // Peeking leaves the underlying source unconsumed, so the decoder can still read from
            // byte zero.
            val peeked = result.source.source().peek()
            if (!hasIcoHeader(peeked)) return null
            return IcoDecoder(result.source)
        }

        private fun hasIcoHeader(source: BufferedSource): Boolean {
            // request returns false when fewer than six bytes exist, so short input is rejected
            // without throwing.
            if (!source.request(HEADER_BYTES.toLong())) return false
            return isIcoHeader(source.readByteArray(HEADER_BYTES.toLong()))
        }
    }

    companion object {
        private const val HEADER_BYTES = 6
        private const val DIRECTORY_ENTRY_BYTES = 16
        private val PNG_SIGNATURE =
            byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
        private const val DIB_HEADER_BYTES = 40
        private const val BMP_FILE_HEADER_BYTES = 14
        private const val BI_RGB = 0
        private const val BI_BITFIELDS = 3

        @VisibleForTesting
        data class IcoEntry(
            val width: Int,
            val height: Int,
            val size: Int,
            val offset: Int,
        )

        @VisibleForTesting
        fun isIcoHeader(head: ByteArray): Boolean {
            if (head.size < HEADER_BYTES) return false
            val buf = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
            val reserved = buf.short.toInt()
            val type = buf.short.toInt()
            /**
             * The count is masked to unsigned 16 bits, so 0xFFFF reads as 65535 rather than -1.
             */
            val count = buf.short.toInt() and 0xffff
            /**
             * Type 1 marks an icon, so cursor files (type 2) and files with zero images are
             * rejected.
             */
            return reserved == 0 && type == 1 && count > 0
        }

        @VisibleForTesting
        fun decodeIco(bytes: ByteArray): Bitmap? {
            if (!isIcoHeader(bytes)) return null
            val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // This skips the reserved and type fields to reach the image count at byte 4.
            header.position(4)
            val count = header.short.toInt() and 0xffff
            // Entries whose directory record or image bytes fall outside the array become null and
            // are dropped.
            val entries = (0 until count).mapNotNull { readEntry(bytes, it) }
            // The area is computed as a Long, so 256x256 (65536) is tried before 48x48 (2304), and
            // a failed entry falls through to the next one.
            return entries
                .sortedByDescending { it.width.toLong() * it.height }
                .firstNotNullOfOrNull { decodeEntry(bytes, it) }
        }

        private fun readEntry(bytes: ByteArray, index: Int): IcoEntry? {
            val at = HEADER_BYTES + index * DIRECTORY_ENTRY_BYTES
            if (at + DIRECTORY_ENTRY_BYTES > bytes.size) return null
            val buf = ByteBuffer.wrap(bytes, at, DIRECTORY_ENTRY_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN)
            val widthByte = buf.get().toInt() and 0xff
            // One byte cannot hold 256, so a zero means 256 pixels.
            val width = if (widthByte == 0) 256 else widthByte
            val heightByte = buf.get().toInt() and 0xff
            val height = if (heightByte == 0) 256 else heightByte
            buf.get() // color count
            buf.get() // reserved
            buf.short // planes
            buf.short // bit count
            // Size and offset are read as signed ints, so negative values are caught by the check
            // below.
            val imageSize = buf.int
            val offset = buf.int
            // The Long sum keeps an offset near Int.MAX_VALUE from wrapping into a value that
            // would pass the bounds check.
            if (imageSize <= 0 || offset < 0 || offset.toLong() + imageSize > bytes.size) {
                return null
            }
            return IcoEntry(width, height, imageSize, offset)
        }

        private fun decodeEntry(bytes: ByteArray, entry: IcoEntry): Bitmap? {
            // The format is chosen by the PNG signature at the image offset, not by any directory
            // field.
            return if (isPng(bytes, entry.offset)) {
                BitmapFactory.decodeByteArray(bytes, entry.offset, entry.size)
            } else {
                decodeDib(bytes, entry)
            }
        }

        private fun isPng(bytes: ByteArray, offset: Int): Boolean {
            if (offset + PNG_SIGNATURE.size > bytes.size) return false
            return PNG_SIGNATURE.indices.all { bytes[offset + it] == PNG_SIGNATURE[it] }
        }

        private fun decodeDib(bytes: ByteArray, entry: IcoEntry): Bitmap? {
            // This keeps the 40-byte header read inside the entry's bytes.
            if (entry.size < DIB_HEADER_BYTES) return null
            val dib = ByteBuffer.wrap(bytes, entry.offset, entry.size)
                .order(ByteOrder.LITTLE_ENDIAN)
            val headerSize = dib.int
            if (headerSize < DIB_HEADER_BYTES) return null
            val width = dib.int
            val storedHeight = dib.int
            dib.short // planes
            val bitsPerPixel = dib.short.toInt() and 0xffff
            val compression = dib.int
            if (compression != BI_RGB && compression != BI_BITFIELDS) return null
            // The stored height covers both the color rows and the mask rows, so a 32x64 header
            // yields 32 visible rows.
            val height = storedHeight / 2
            if (width <= 0 || height <= 0) return null

            // 32-bit pixels are unpacked directly, keeping each pixel's alpha byte.
            if (bitsPerPixel == 32) {
                return decode32Bpp(bytes, entry, headerSize, width, height)
            }

            // Copying means that patching the height does not alter the caller's array.
            val dibBytes = bytes.copyOfRange(entry.offset, entry.offset + entry.size)
            // This overwrites the DIB height field at byte 8 with the halved height, so
            // BitmapFactory reads only the color rows.
            ByteBuffer.wrap(dibBytes)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(8, height)

            val bmp = ByteArray(BMP_FILE_HEADER_BYTES + dibBytes.size)
            val bmpBuffer = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN)
            bmpBuffer.put('B'.code.toByte())
            bmpBuffer.put('M'.code.toByte())
            // The BMP file header holds the total size, two reserved shorts, and then the offset
            // of the pixel data.
            bmpBuffer.putInt(bmp.size)
            bmpBuffer.putShort(0)
            bmpBuffer.putShort(0)
            // For 8 bpp the pixel offset is 14 + 40 + 1024 = 1078.
            bmpBuffer.putInt(BMP_FILE_HEADER_BYTES + headerSize + paletteBytes(bitsPerPixel))
            System.arraycopy(dibBytes, 0, bmp, BMP_FILE_HEADER_BYTES, dibBytes.size)
            return BitmapFactory.decodeByteArray(bmp, 0, bmp.size)
        }

        private fun paletteBytes(bitsPerPixel: Int): Int =
            if (bitsPerPixel <= 8) 4 * (1 shl bitsPerPixel) else 0

        private fun decode32Bpp(
            bytes: ByteArray,
            entry: IcoEntry,
            headerSize: Int,
            width: Int,
            height: Int,
        ): Bitmap? {
            val pixelStart = entry.offset + headerSize
            // The Long product avoids overflow while checking that every row lies inside the
            // array.
            val needed = width.toLong() * height * 4
            if (pixelStart + needed > bytes.size) return null
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                // DIB rows are stored bottom-up, so with height 16, output row 0 reads source row
                // 15.
                var src = pixelStart + (height - 1 - y) * width * 4
                var dst = y * width
                repeat(width) {
                    // Bytes are stored in B, G, R, A order and are packed here into an ARGB int.
                    val b = bytes[src].toInt() and 0xff
                    val g = bytes[src + 1].toInt() and 0xff
                    val r = bytes[src + 2].toInt() and 0xff
                    val a = bytes[src + 3].toInt() and 0xff
                    pixels[dst] = (a shl 24) or (r shl 16) or (g shl 8) or b
                    src += 4
                    dst++
                }
            }
            // If every alpha byte is zero, alpha is treated as unused and all pixels are made
            // opaque instead of invisible.
            if (pixels.all { (it ushr 24) == 0 }) {
                for (i in pixels.indices) {
                    pixels[i] = pixels[i] or (0xff shl 24)
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        }
    }
}
