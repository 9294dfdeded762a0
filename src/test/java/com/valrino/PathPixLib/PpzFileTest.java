/*
 * Round-trips the PPZ container through PpzWriter and PpzReader and checks that the reader refuses
 * malformed input. saveFile builds one known file of a 10-byte header and 16 data bytes. The
 * read-back test walks that file value by value, and the refusal tests cut it short, lengthen it
 * or corrupt it. failedStream feeds raw bytes to the reader and demands both a false return and
 * the error flag, so each refusal is checked both ways.
 */
package com.valrino.PathPixLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PpzFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A save file as PuzzleActivity writes it; shorts and ints go in big-endian byte by byte. */
    private File saveFile() throws IOException {
        PpzWriter w = new PpzWriter("PPS ", 2, 6);
        w.writeByte(-5);
        w.writeByte(200);
        for (int b : new int[] {0xFF, 0xFE, 0x12, 0x34, 0x56, 0x78}) w.writeByte(b); // short -2, int
        // The data is 8 bytes so far; the two floats bring it to the 16 that the reader later
        // reports.
        w.writeFloat(3.5f);
        w.writeFloat(-0.25f);
        assertFalse(w.hasError());
        File f = tmp.newFile();
        assertTrue(w.save(f));
        return f;
    }

    /**
     * Shared check for bad input: the load must return false and also leave hasError set, and the
     * reader is returned in case a caller wants to inspect it further.
     */
    private static PpzReader failedStream(byte[] bytes) {
        PpzReader r = new PpzReader();
        assertFalse(r.loadStream(new ByteArrayInputStream(bytes), false));
        assertTrue(r.hasError());
        return r;
    }

    @Test
    public void writtenFileIsReadBack() throws IOException {
        File f = saveFile();
        PpzReader r = new PpzReader();
        assertTrue(r.loadFile(f, false));
        assertEquals("PPS ", r.getMarker());
        assertEquals(2, r.getHeaderVersion());
        assertEquals(6, r.getVersion());
        // 16 = 1 + 1 + 2 + 4 + 4 + 4, the bytes written after the header by saveFile.
        assertEquals(16, r.getDataSize());
        assertEquals(10 + 16, f.length());
        assertEquals(-5, r.readByte());
        // getUnsignedByte reads by absolute index without moving the cursor. After one readByte it
        // sees 200 at index 1, and the next readByte still returns that same byte, now signed as
        // 200 - 256 = -56.
        assertEquals(200, r.getUnsignedByte(1));
        assertEquals(-56, r.readByte());
        // 0xFF 0xFE read big-endian is 0xFFFE, which as a short is -2.
        assertEquals(-2, r.readShort());
        assertEquals(0x12345678, r.readInt());
        assertEquals(3.5f, r.readFloat(), 0f);
        assertEquals(-0.25f, r.readFloat(), 0f);
        assertFalse(r.hasError());
        // Reading past the data is an error, and later reads give 0.
        r.readByte();
        assertTrue(r.hasError());
        assertEquals(0, r.readInt());

        // A stream may hand its bytes over a few at a time.
        PpzReader chunked = new PpzReader();
        // The filter caps each read at 3 bytes, so loadStream must keep reading until the whole
        // 26-byte file has arrived rather than rely on a single read call.
        assertTrue(chunked.loadStream(new FilterInputStream(new FileInputStream(f)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        }, false));
        assertEquals(-5, chunked.readByte());
    }

    @Test
    public void badMarkerOrHeaderVersionIsRefused() throws IOException {
        PpzWriter w = new PpzWriter("PPS", 2, 6);
        assertTrue(w.hasError()); // ILLEGAL_MARKER
        // Its file shifts the header by one byte, so the reader meets an unknown version.
        File f = tmp.newFile();
        w.save(f);
        PpzReader r = new PpzReader();
        assertFalse(r.loadFile(f, false));
        assertTrue(r.hasError());
        failedStream(new byte[] {'P', 'P', 'Z', ' ', 7, 2, 0, 0, 0, 0});
        // The writer cannot produce a header version it does not know either.
        assertFalse(new PpzWriter("PPS ", 3, 6).save(tmp.newFile()));
    }

    @Test
    public void truncatedFileIsRefused() throws IOException {
        byte[] whole = Files.readAllBytes(saveFile().toPath());
        failedStream(Arrays.copyOf(whole, whole.length - 1)); // data short
        failedStream(Arrays.copyOf(whole, 3)); // marker short
    }

    @Test
    public void fileLongerThanHeaderSizeIsRefused() throws IOException {
        File f = saveFile();
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            // One extra byte makes the file 27 bytes long while its header still declares 16 data
            // bytes, and the reader refuses the file rather than ignoring the tail.
            out.write(0);
        }
        PpzReader r = new PpzReader();
        assertFalse(r.loadFile(f, false));
        assertTrue(r.hasError());
    }
}
