/*
 * Reads one puzzle asset for the current board type. load picks mode 2 for BLOB boards and 1
 * otherwise, opens the numbered asset and keeps the reader. parse then checks the header against
 * the expected size and geometry letter, collectColors reads the colour table, feed pulls each
 * record or block, and close resets the reader. These steps read one shared stream in that order,
 * and each reading call throws before a successful load because the reader was never set.
 */
package com.valrino.PathPixLib;

import android.content.Context;
import android.content.res.AssetManager;

import com.valrino.common.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PuzzleLoader {
    public static final Companion companion = new Companion(null);

    /**
     * 1 or 2 after load; it picks both the header layout and the record format, and must equal the
     * file's version.
     */
    private int     mode        = 0;

    private char    geometry    = ' ';

    private PpzReader ibInput;

    /**
     * Expected board size, checked against the file header.
     */
    private int     width;

    private int     height;

    /**
     * Only the mode-2 header sets this.
     */
    private int     total;

    /**
     * Number of colours in the file, read as an unsigned byte from 0 to 255.
     */
    private int     count;

    /**
     * Sixteen unsigned header bytes, filled only by the mode-1 header; the first two are the X and
     * Y offsets.
     */
    private final   int[] header = new int[16];

    private final ArrayList<Integer> colors = new ArrayList<>();

    public final int getTotal() {
        return this.total;
    }

    private final PpzReader loadPuzzle(int idx) {
        PpzReader ib = new PpzReader();
        Context context = PPApplication.companion.getInstance().getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(context, "PPApplication.ppApp.applicationContext");
        AssetManager am = context.getAssets();
        Locale locale = Locale.US;
        Intrinsics.checkNotNullExpressionValue(locale, "Locale.US");
        // Asset names are zero-padded to three digits, so 7 becomes puzzles/007.ppz; Locale.US
        // keeps the digits ASCII.
        String fname = String.format(locale, "puzzles/%03d.ppz", idx);
        Intrinsics.checkNotNullExpressionValue(fname, "java.lang.String.format(locale, format, *args)");
        InputStream is;
        try {
            is = am.open(fname, AssetManager.ACCESS_BUFFER);
            Intrinsics.checkNotNullExpressionValue(is, "am.open(fname, AssetManager.ACCESS_BUFFER)");
        } catch (IOException ex) {
            return null;
        }

        // The stream must load, carry the marker "PPZ " and have a version equal to mode; any
        // failure resets the reader and yields null.
        if (!ib.loadStream(is, false)) {
            ib.reset();
            return null;
        } else if (!Intrinsics.areEqual("PPZ ", ib.getMarker())) {
            ib.reset();
            return null;
        } else if (ib.getVersion() != mode) {
            ib.reset();
            return null;
        } else {
            return ib;
        }
    }

    private final void readRecord(byte[] buf) {
        PpzReader ib = ibInput;
        if (ib == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ib");
        }
        // Each record is three bytes at the start of buf.
        ib.readBuffer(buf, 0, 3);
    }

    private final void readBlock(byte[] buf) {
        PpzReader ib = ibInput;
        if (ib == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ib");
        }
        ib.readBuffer(buf, 0, 6);
        // Byte 5 of the fixed part holds the length of the rest, which is read from index 6, so
        // buf must hold 6 + len bytes.
        byte len = buf[5];
        PpzReader ib2 = ibInput;
        if (ib2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ib");
        }
        ib2.readBuffer(buf, 6, len);
    }

    private final void parseHeader() {
        PpzReader ib = ibInput;
        if (ib == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ib");
        }

        // Mode-1 layout: width and height shorts, a count byte, 15 skipped bytes, a geometry
        // letter, 4 skipped bytes, then 16 header bytes.
        short w = ib.readShort();
        ib = ibInput;
        if (ib == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ib");
        }

        short h = ib.readShort();
        // A size other than the one load was given is fatal.
        if (width != w || height != h) {
            Logger.companion.fatal("size mismatch: expected " + width + 'x' + height + " received " + w + 'x' + h);
            // fatal() does not return
            throw null;
        } else {
            ib = ibInput;
            if (ib == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ib");
            }

            count = ib.readByte() & 255;
            ib = ibInput;
            if (ib == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ib");
            }

            ib.skipBytes(15);
            ib = ibInput;
            if (ib == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ib");
            }

            geometry = (char) ib.readByte();
            char cc;
            // Each board type has its own letter; any type without one, NONE included, expects
            // '?'.
            switch (BoardType.companion.getCurrent()) {
                case RECT:
                    cc = 'R';
                    break;
                case BLOB:
                    cc = 'B';
                    break;
                case HEX:
                    cc = 'H';
                    break;
                case COOKIE:
                    cc = 'C';
                    break;
                default:
                    cc = '?';
                    break;
            }
            if (geometry != cc) {
                Logger.companion.fatal("wrong geometry: found \'" + geometry + "\', expected \'" + cc + '\'');
                throw null;
            } else {
                ib = ibInput;
                if (ib == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ib");
                }

                ib.skipBytes(4);
                int i = 0;

                // Bytes are masked to 0..255 so values above 127 do not turn negative.
                for (int n = this.header.length; i < n; ++i) {
                    ib = ibInput;
                    if (ib == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ib");
                    }

                    this.header[i] = ib.readByte() & 255;
                }

            }
        }
    }

    private final void parseHeaderV2() {
        PpzReader ib = ibInput;
        if (ib == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ib");
        }

        // Mode-2 layout: width and height shorts, an int total, a count byte, 14 skipped bytes,
        // the geometry letter, 11 skipped bytes, then tagged sections.
        short w = ib.readShort();
        ib = ibInput;
        if (ib == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ib");
        }

        short h = ib.readShort();
        if (width != w || height != h) {
            Logger.companion.fatal("size mismatch: expected " + width + 'x' + height + " received " + w + 'x' + h);
            // fatal() does not return
            throw null;
        } else {
            ib = ibInput;
            if (ib == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ib");
            }

            total = ib.readInt();
            ib = ibInput;
            if (ib == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ib");
            }

            count = ib.readByte() & 255;
            ib = ibInput;
            if (ib == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ib");
            }

            ib.skipBytes(14);
            ib = ibInput;
            if (ib == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ib");
            }

            geometry = (char) ib.readByte();
            char cc;
            switch (BoardType.companion.getCurrent()) {
                case RECT:
                    cc = 'R';
                    break;
                case BLOB:
                    cc = 'B';
                    break;
                case HEX:
                    cc = 'H';
                    break;
                case COOKIE:
                    cc = 'C';
                    break;
                default:
                    cc = '?';
                    break;
            }
            if (geometry != cc) {
                Logger.companion.fatal("wrong geometry: found \'" + geometry + "\', expected \'" + cc + '\'');
                throw null;
            } else {
                ib = ibInput;
                if (ib == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ib");
                }

                ib.skipBytes(11);
                ib = ibInput;
                if (ib == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ib");
                }

                // skip tagged sections: an upper-case tag letter followed by a length byte
                while (true) {
                    // The first byte that is not a capital letter ends the header and is consumed
                    // with it, so the colour data starts right after it.
                    char ct = (char) ib.readByte();
                    if ('A' > ct || 'Z' < ct) {
                        return;
                    }

                    ib = ibInput;
                    if (ib == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ib");
                    }

                    byte len = ib.readByte();
                    ib = ibInput;
                    if (ib == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ib");
                    }

                    ib.skipBytes(len);
                    ib = ibInput;
                    if (ib == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ib");
                    }
                }
            }
        }
    }

    /**
     * In mode 2 a variable-length block is read; otherwise a 3-byte record.
     */
    public final void feed(byte[] buf) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        if (mode != 2) {
            readRecord(buf);
        } else {
            readBlock(buf);
        }

    }

    public final boolean load(int w, int h, int num) {
        int fileMode = 1;
        width = w;
        height = h;
        // BLOB boards use mode 2 files; RECT, HEX and COOKIE use mode 1; NONE is fatal.
        switch(BoardType.companion.getCurrent()) {
            case NONE:
                Logger.companion.fatal("unknown geometry " + BoardType.companion.getCurrent());
                throw null;
            case RECT:
            case HEX:
            case COOKIE:
                break;
            case BLOB:
                fileMode = 2;
        }

        // Set before opening, because loadPuzzle checks the file version against it.
        mode = fileMode;
        PpzReader ib = loadPuzzle(num);
        if (ib != null) {
            // Kept only on success, so a failed load leaves any earlier reader in place.
            ibInput = ib;
            return true;
        } else {
            return false;
        }
    }

    public final void close() {
        PpzReader ib = ibInput;
        if (ib == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ib");
        }

        // Must follow a successful load, or this throws.
        ib.reset();
    }

    public final void parse() {
        // Must run after load and before collectColors and feed, since it moves the reader past
        // the header.
        if (mode != 2) {
            parseHeader();
        } else {
            parseHeaderV2();
        }

    }

    public final void collectColors() {
        int[] palette = PathPixUtil.companion.getUtil().getColors();
        // Clearing first keeps repeated calls from piling up colours.
        colors.clear();

        for (int color : palette) {
        }

        // Reads count ints, and one equal to any palette entry is stored as -1: with a palette of
        // just the default colour, a file colour equal to it becomes -1.
        for (int i = 0; i < count; ++i) {
            PpzReader ib = ibInput;
            if (ib == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ib");
            }

            int n = ib.readInt();

            for (int c : palette) {
                if (n == c) {
                    n = -1;
                    break;
                }
            }

            colors.add(n);
        }

    }

    public final int[] getColors() {
        // Copies in read order, so index k is the file's k-th colour.
        int[] result = new int[colors.size()];

        for (int k = 0; k < result.length; ++k) {
            Integer color = colors.get(k);
            Intrinsics.checkNotNullExpressionValue(color, "colors[k]");
            result[k] = color;
        }

        return result;
    }

    public final int getOffsetX() {
        // Set only by the mode-1 header.
        return header[0];
    }

    public final int getOffsetY() {
        return header[1];
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
