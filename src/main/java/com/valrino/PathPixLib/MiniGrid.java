/*
 * Builds a small picture of a puzzle. The constructor loads puzzle onum of size r by c through a
 * PuzzleLoader. It reads one color byte per cell in row-major order and keeps its top five bits as
 * a palette index. renderBitmap then paints each cell as a square in the matching palette color.
 * Only RECT and COOKIE boards are handled; any other geometry is logged as fatal and the
 * constructor throws.
 */
package com.valrino.PathPixLib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.valrino.PixLib.Pools;
import com.valrino.common.log.Logger;

public final class MiniGrid {
    /**
     * Kept after loading because renderBitmap reads the palette from it through getColors.
     */
    private final PuzzleLoader loader;

    /**
     * When false, cells stays zero-filled and renderBitmap returns null.
     */
    private final boolean loaded;
    private final int     rows;
    private final int     cols;

    private final int[][] cells;

    public MiniGrid(final int onum, final int r, final int c) {
        rows = r;
        cols = c;

        switch( BoardType.companion.getCurrent() ) {
            case RECT:
            case COOKIE:
                cells = new int[rows][];
                for( int row = 0; row < cells.length; row++ ) {
                    cells[row] = new int[cols];
                }
                loader = new PuzzleLoader();
                // The load result decides everything after it. parse and collectColors run before
                // any feed call.
                loaded = loader.load(rows, cols, onum);
                if( loaded ) {
                    loader.parse();
                    loader.collectColors();

                    // Refilled by each feed call; only the first byte is used.
                    final byte[] color = new byte[3];

                    switch( BoardType.companion.getCurrent() ) {
                        case RECT:
                            for( int row = 0; row < rows; row++ ) {
                                for( int col = 0; col < cols; col++ ) {
                                    loader.feed(color);
                                    // Masking with 0xff stops sign extension, then the shift keeps
                                    // the top five bits, so the index is always in 0..31. For
                                    // example, byte -88 becomes 168, and 168 >> 3 gives 21.
                                    cells[row][col] = ( ( color[0] & 0xff ) >> 3 ) & 0x1f;
                                }
                            }
                            break;
                        case COOKIE:
                            final int co = loader.getOffsetX();
                            final int mt = loader.getOffsetY();
                            for( int row = 0; row < rows; row++ ) {
                                for( int col = 0; col < cols; col++ ) {
                                    loader.feed(color);
                                    int bkg = ( ( color[0] & 0xff ) >> 3 ) & 0x1f;
                                    // For COOKIE boards, an index equal to the loader's X offset
                                    // is swapped for its Y offset value; every other index is
                                    // kept.
                                    bkg = bkg == co ? mt : bkg;
                                    cells[row][col] = bkg;
                                }
                            }
                            break;
                        default:
                            Logger.companion.fatal("MiniGrid not implemented for geometry = " + BoardType.companion.getCurrent());
                            // fail() does not return
                            throw null;
                    }
                    // Called only after every cell has been fed.
                    loader.close();
                }
                else {
                    Logger.companion.warn("minigrid: can't read ppz file");
                }
                break;
            default:
                Logger.companion.fatal("MiniGrid not implemented for geometry = " + BoardType.companion.getCurrent());
                // fail() does not return
                throw null;
        }
    }

    /**
     * The bitmap is cols*cellSize wide and rows*cellSize tall; for example, 10 columns, 15 rows
     * and cellSize 8 give 80x120.
     */
    public Bitmap renderBitmap(final int cellSize) {
        if( !loaded ) return null;

        // The rects, canvas and paint come from Pools and are released before returning. The
        // bitmap is new, and the caller owns it.
        Rect rect = Pools.companion.obtainRect();
        rect.set(0, 0, cols * cellSize, rows * cellSize);
        Bitmap bmp = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = Pools.companion.obtainCanvas();
        canvas.setBitmap(bmp);
        Rect sq = Pools.companion.obtainRect();

        Paint bk = Pools.companion.obtainPaint();
        bk.setStyle(Paint.Style.FILL);
        bk.setAntiAlias(false);

        final int[] colors = loader.getColors();

        for( int row = 0; row < rows; row++ ) {
            for( int col = 0; col < cols; col++ ) {
                final int pos_x = col * cellSize;
                final int pos_y = row * cellSize;
                sq.set(pos_x, pos_y, pos_x + cellSize, pos_y + cellSize);
                // Each stored index selects an entry in the loader's palette, so the palette must
                // be longer than the largest index used.
                bk.setColor(colors[cells[row][col]]);
                canvas.drawRect(sq, bk);
            }
        }
        Pools.companion.release(rect);
        Pools.companion.release(canvas);
        Pools.companion.release(sq);
        Pools.companion.release(bk);
        return bmp;
    }

}
