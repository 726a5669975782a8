/*
 * Streams a GIF to the caller's OutputStream in a fixed order. The constructor writes the header
 * and loop block, addFrame appends one full-screen frame at a time, and finish writes the trailer.
 * Each frame becomes palette indices, which writeLzw compresses through the SubBlocks packer into
 * length-prefixed byte blocks. The stream is flushed here but never closed.
 */
package xyz.ixvinor.stopmotion.quantize;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an animated GIF89a that loops forever. Every frame has its own 256-colour table, built
 * by ColorQuantizer from that frame's pixels, and LZW-compressed palette indices.
 */
public final class GifEncoder {
    private static final int CLEAR = 256;
    private static final int END = 257;
    private static final int MAX_CODES = 4096;

    private final OutputStream out;
    private final int width;
    private final int height;
    private final int delay;

    /**
     * Writes the header and the looping extension.
     *
     * @param delay the time each frame shows, in hundredths of a second
     */
    public GifEncoder(OutputStream out, int width, int height, int delay) throws IOException {
        this.out = out;
        this.width = width;
        this.height = height;
        this.delay = delay;
        out.write("GIF89a".getBytes("US-ASCII"));
        // GIF stores 16-bit fields low byte first, so writeShort(720) writes 208 and then 2.
        writeShort(width);
        writeShort(height);
        // No global colour table, background 0, square pixels.
        out.write(new byte[]{0, 0, 0});
        // NETSCAPE2.0 application extension: loop count 0 repeats forever.
        out.write(new byte[]{0x21, (byte) 0xFF, 11});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        out.write(new byte[]{3, 1, 0, 0, 0});
    }

    /**
     * Adds one frame.
     *
     * @param rgb three bytes a pixel, red, green and blue, row after row
     */
    public void addFrame(byte[] rgb) throws IOException {
        ColorQuantizer quantizer = new ColorQuantizer(rgb, rgb.length, 10);
        byte[] palette = quantizer.quantize();
        // There is one index per pixel, so rgb must hold at least 3 * width * height bytes or the
        // loop below throws.
        byte[] indices = new byte[width * height];
        for (int i = 0; i < indices.length; i++) {
            // The & 0xff turns signed bytes into 0..255. The index, at most 255, is stored as a
            // byte and is read back the same way in writeLzw.
            indices[i] = (byte) quantizer.searchIndex(rgb[3 * i] & 0xff, rgb[3 * i + 1] & 0xff, rgb[3 * i + 2] & 0xff);
        }
        // Graphic control extension: no transparency, the frame's delay.
        out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
        writeShort(delay);
        out.write(new byte[]{0, 0});
        // Image descriptor over the whole screen, with a local table of 256 colours (2 ^ (7 + 1)).
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        out.write(0x87);
        // The descriptor announces 256 entries, so the palette has to be exactly 768 bytes or
        // every later byte is misread.
        out.write(palette);
        // A minimum code size of 8 matches CLEAR = 256 and END = 257, which is why writeLzw starts
        // at 9 bits.
        out.write(8);
        writeLzw(indices);
    }

    /** Writes the trailer. */
    public void finish() throws IOException {
        out.write(0x3B);
        out.flush();
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    /**
     * Variable-width LZW from 9 to 12 bits, as GIF reads it: a code is added for every code
     * written, the width grows once the next code no longer fits, and a full table is cleared.
     */
    private void writeLzw(byte[] indices) throws IOException {
        SubBlocks blocks = new SubBlocks();
        // Each key packs a prefix code of up to 12 bits above the 8-bit next index, so prefix << 8
        // | c is unique for each string plus one symbol.
        Map<Integer, Integer> table = new HashMap<>();
        int codeSize = 9;
        int next = END + 1;
        blocks.write(CLEAR, codeSize);
        // The first index starts the running string. An empty frame throws here.
        int prefix = indices[0] & 0xff;
        for (int i = 1; i < indices.length; i++) {
            int c = indices[i] & 0xff;
            Integer code = table.get(prefix << 8 | c);
            // The string extended by c already has a code, so it keeps growing instead of being
            // written.
            if (code != null) {
                prefix = code;
                continue;
            }
            // Trace for indices 5, 5, 5: CLEAR is written first. At i = 1 the pair (5, 5) is new,
            // so 5 is written and (5, 5) gets code 258. At i = 2 the pair is found and prefix
            // becomes 258. At the end, 258 and then END are written.
            blocks.write(prefix, codeSize);
            if (next < MAX_CODES) {
                table.put(prefix << 8 | c, next++);
                if (next > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                // Once all 4096 codes are used, CLEAR resets the table and the width, so the
                // decoder starts a fresh table as well.
                blocks.write(CLEAR, codeSize);
                table.clear();
                next = END + 1;
                codeSize = 9;
            }
            prefix = c;
        }
        blocks.write(prefix, codeSize);
        blocks.write(END, codeSize);
        blocks.close();
    }

    /** Packs codes low bit first into data sub-blocks of up to 255 bytes. */
    private final class SubBlocks {
        private final byte[] block = new byte[255];
        private int size;
        private int bits;
        private int bitCount;

        void write(int code, int codeSize) throws IOException {
            // Between calls bitCount stays below 8, and codes have at most 12 bits, so the buffer
            // never holds more than 19 bits.
            bits |= code << bitCount;
            bitCount += codeSize;
            while (bitCount >= 8) {
                put(bits & 0xff);
                bits >>>= 8;
                bitCount -= 8;
            }
        }

        private void put(int b) throws IOException {
            block[size++] = (byte) b;
            if (size == block.length) {
                flushBlock();
            }
        }

        private void flushBlock() throws IOException {
            if (size > 0) {
                out.write(size);
                out.write(block, 0, size);
                size = 0;
            }
        }

        void close() throws IOException {
            // Any leftover bits are padded with zeros into one final byte.
            if (bitCount > 0) {
                put(bits & 0xff);
                bits = 0;
                bitCount = 0;
            }
            flushBlock();
            // A zero-length block ends the image data.
            out.write(0);
        }
    }
}
