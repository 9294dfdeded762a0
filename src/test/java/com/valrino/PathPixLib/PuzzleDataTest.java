/*
 * Checks the shipped puzzle assets against PuzzleCatalog and PuzzleLoader under the BLOB board
 * type. Each loader is used in the order load, parse, then further queries and close. load can
 * succeed even when the requested size is wrong; parse is where a rows/cols disagreement with the
 * file throws.
 */
package com.valrino.PathPixLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valrino.PathPixBubble.BubbleConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PuzzleDataTest {

    /**
     * Runs before every test, so each one starts with BLOB set and release called on the shared
     * catalog, whatever an earlier test left behind; missingPuzzleOrWrongGeometryIsNotLoaded
     * switches to RECT.
     */
    @Before
    public void registerGame() {
        BubbleConfig.INSTANCE.getGeometry();
        BoardType.companion.setup(BoardType.BLOB);
        PuzzleCatalog.INSTANCE.release();
    }

    @Test
    public void catalogListsEveryShippedPuzzleWithItsFileSize() throws IOException {
        int files = 0;
        for (String name : PPApplication.getInstance().getAssets().list("puzzles")) {
            // The pattern needs at least three digits before .ppz, so a name such as 001.ppz
            // counts while 1.ppz or any other asset does not.
            if (name.matches("\\d{3,}\\.ppz")) files++;
        }
        int count = PuzzleCatalog.INSTANCE.getNumPuzzles();
        assertEquals(files, count);
        assertEquals(6, count);
        // Puzzle numbers are 1-based and run up to the catalog count.
        for (int n = 1; n <= count; n++) {
            PuzzleCatalog.Entry e = PuzzleCatalog.INSTANCE.forPuzzle(n);
            PuzzleLoader loader = new PuzzleLoader();
            assertTrue("puzzle " + n, loader.load(e.getRows(), e.getCols(), n));
            loader.parse(); // fatal if the catalog's size differs from the file's
            loader.close();
        }
        PuzzleCatalog.Entry second = PuzzleCatalog.INSTANCE.forPuzzle(2);
        assertEquals(6, second.getRows());
        assertEquals(5, second.getCols());
        assertEquals("Small steps still reach the far wall.", second.getTitle());
        assertEquals("Two ends, one road, and no shortcuts.", PuzzleCatalog.INSTANCE.forPuzzle(4).getTitle());
    }

    @Test
    public void loaderReadsSizeTotalAndColoursOfPuzzleOne() {
        PuzzleLoader loader = new PuzzleLoader();
        assertTrue(loader.load(5, 5, 1));
        loader.parse();
        // 25 = 5 rows × 5 columns for this puzzle.
        assertEquals(25, loader.getTotal());
        loader.collectColors();
        assertArrayEquals(new int[] {0xFFCCCCCC, 0xFFE53935, 0xFF1E88E5, 0xFFFDD835}, loader.getColors());
        loader.close();
    }

    @Test
    public void missingPuzzleOrWrongGeometryIsNotLoaded() {
        assertFalse(new PuzzleLoader().load(5, 5, 999));
        // A RECT game expects file version 1; the shipped BLOB files are version 2.
        BoardType.companion.setup(BoardType.RECT);
        assertFalse(new PuzzleLoader().load(5, 5, 1));
    }

    @Test
    public void sizeMismatchIsFatal() {
        PuzzleLoader loader = new PuzzleLoader();
        // Puzzle 1 is 5 × 5, so asking for 6 rows still loads but cannot parse.
        assertTrue(loader.load(6, 5, 1));
        IllegalStateException e = assertThrows(IllegalStateException.class, loader::parse);
        assertTrue(e.getMessage(), e.getMessage().contains("size mismatch"));
    }
}
