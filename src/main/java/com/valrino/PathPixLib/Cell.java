/*
 * Models one board cell of a path puzzle and holds the colour settings that all cells draw with.
 * Subclasses supply geometry, door lookup and drawing. The base class tracks the two path links
 * (prevDoor, nextDoor), the PPath the cell belongs to and a palette flash index, and derives the
 * cell state and the merge and connection tests from them. The door, group and palette-index
 * setters call touch, which stamps the time and reports the cell to CellViews. Colours live in
 * static fields: Companion.applyLayout fills the line and background colours from the activity
 * layout, and Companion.applyPalette derives the thin, highlight, mosaic and picture tables from a
 * puzzle's palette.
 */
package com.valrino.PathPixLib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.valrino.PathPixLib.views.CellViews;
import com.valrino.PixLib.Colors;
import com.valrino.PixLib.Pools;

import java.util.Arrays;
import java.util.Objects;

public abstract class Cell {

    /**
     * Single shared instance; its setters write the static fields below, so a change applies to
     * every cell at once.
     */
    public static final Companion companion = new Companion();
    /**
     * Three entries; this length bounds setPaletteIndex, so only 0, 1 and 2 are kept as given.
     */
    private static final int[] defaultColors = new int[]{Color.TRANSPARENT, Color.MAGENTA, Color.GREEN};
    private static ColorScheme.ColorTone cellStyle = ColorScheme.ColorTone.FADED;
    /**
     * Read through Companion.getPaletteColor, which also uses the last entry as the fallback for
     * any index out of range.
     */
    private static final int[] paletteColors = new int[]{
            Colors.argb(0.0f, 1.0f, 0.0f, 1.0f),
            Colors.argb(0.8f, 0.0f, 0.0f, 1.0f),
            Colors.argb(0.0f, 0.7f, 0.0f, 1.0f),
            Colors.argb(1.0f, 0.4f, 0.0f, 1.0f),
            Colors.argb(1.0f, 1.0f, 0.2f, 1.0f),
            Colors.argb(0.2f, 1.0f, 1.0f, 1.0f),
            Colors.argb(0.3f, 0.3f, 1.0f, 1.0f),
            Colors.argb(0.5f, 1.0f, 0.5f, 1.0f),
            Colors.argb(1.0f, 0.56078434f, 0.6901961f, 1.0f),
            Colors.argb(0.52156866f, 0.0f, 0.73333335f, 1.0f),
            Colors.argb(0.8f, 0.4f, 1.0f, 1.0f),
            Colors.argb(0.0f, 0.5f, 0.5f, 1.0f),
            Colors.argb(0.5f, 0.5f, 0.0f, 1.0f),
            Colors.argb(0.45f, 0.0f, 0.0f, 1.0f),
            Colors.argb(0.0f, 0.0f, 0.0f, 1.0f),
            Colors.argb(1.0f, 1.0f, 1.0f, 1.0f),
            Colors.argb(0.0f, 1.0f, 0.0f, 1.0f),
            Colors.argb(0.5f, 0.5f, 0.5f, 1.0f)
    };
    private static boolean hintsEnabled;
    private static int uncompletedLineColor;
    private static int completedLineColor;
    private static int mosaicLineColor;
    private static int highlightedBgColor;
    private static int completeBgColor;
    private static int normalBgColor;
    /**
     * This table and the next three stay empty until Companion.applyPalette runs, so until then
     * the Companion getters return their fallback colour for every index.
     */
    private static int[] thinColors = new int[0];
    private static int[] highlightColors = new int[0];
    private static int[] mosaicColors = new int[0];
    private static int[] pictureColors = new int[0];
    private final int cellId;
    /**
     * Stays -1 until linkGroup sets it to linkBits, and it does so only on the two ends of a
     * chain.
     */
    private int rank;
    /**
     * Stays 0 until linkGroup stores the chain length, so isGrouped and isMultiGroup are false
     * before that.
     */
    private int groupSize;
    /**
     * Packs two neighbour door ids, each plus one: the low byte is for neighbour A and the next
     * byte for B. A byte of 0 makes getNeighborA or getNeighborB ask getDoor for id -1.
     */
    private int doorBits;
    private int linkBits;
    private int extraBits;
    private Door doorPrev;
    private Door doorNext;
    /**
     * touch passes the previous value of this stamp to CellViews.
     */
    private long lastUpdate;
    private PPath group;
    /**
     * Any value above 0 makes getState report FLASH, whatever the group's mode.
     */
    private int paletteIndex;

    public Cell(int cellId) {
        this.cellId = cellId;
        this.rank = -1;
    }

    public static final int[] getDefaultColors() {
        return defaultColors;
    }

    public static final int[] getThinColors() {
        return thinColors;
    }

    public static final int[] getHighlightColors() {
        return highlightColors;
    }

    public static final int[] getMosaicColors() {
        return mosaicColors;
    }

    public static final int[] getPictureColors() {
        return pictureColors;
    }

    public static final boolean isHintsEnabled() {
        return hintsEnabled;
    }

    public static final ColorScheme.ColorTone getCellStyle() {
        return cellStyle;
    }

    public static final int getUncompletedLineColor() {
        return uncompletedLineColor;
    }

    public static final int getCompletedLineColor() {
        return completedLineColor;
    }

    public static final int getMosaicLineColor() {
        return mosaicLineColor;
    }

    public static final int getHighlightedBgColor() {
        return highlightedBgColor;
    }

    public static final int getCompleteBgColor() {
        return completeBgColor;
    }

    public static final int getNormalBgColor() {
        return normalBgColor;
    }

    public static final int[] getPaletteColors() {
        return paletteColors;
    }

    public static final void setCellStyle(ColorScheme.ColorTone style) {
        cellStyle = style;
    }

    public static final void setHintsEnabled(boolean enabled) {
        hintsEnabled = enabled;
    }

    public static final void setThinColors(int[] colors) {
        thinColors = colors;
    }

    public static final void setHighlightColors(int[] colors) {
        highlightColors = colors;
    }

    public static final void setMosaicColors(int[] colors) {
        mosaicColors = colors;
    }

    public static final void setPictureColors(int[] colors) {
        pictureColors = colors;
    }

    public static final void setUncompletedLineColor(int value) {
        uncompletedLineColor = value;
    }

    public static final void setCompletedLineColor(int value) {
        completedLineColor = value;
    }

    public static final void setMosaicLineColor(int value) {
        mosaicLineColor = value;
    }

    public static final void setHighlightedBgColor(int value) {
        highlightedBgColor = value;
    }

    public static final void setCompleteBgColor(int value) {
        completeBgColor = value;
    }

    public static final void setNormalBgColor(int value) {
        normalBgColor = value;
    }

    /**
     * True for a path end whose path has more than one cell while this cell has no groupSize from
     * linkGroup.
     */
    private boolean isUngroupedTail() {
        return !this.isGrouped() && this.getGroupLength() > 1 && this.isPathTail();
    }

    public abstract void drawOverlay(Canvas canvas, CellState state);

    public abstract Cell findCell(Door door);

    public abstract Rect locate(int row, int col, Rect dest);

    public abstract void drawCell(Canvas canvas, Rect rect, CellState state);

    public abstract Rect cellRect(Rect dest);

    protected final void setExtraBits(int extraBits) {
        this.extraBits = extraBits;
    }

    protected final void setLinkBits(int linkBits) {
        this.linkBits = linkBits;
    }

    public abstract boolean hasDoor(Door door);

    public abstract Door getDoor(int doorID);

    public abstract Door findDoor(Cell cell);

    /**
     * The text is centred on the x value left, and top is passed to drawText as the baseline. The
     * Paint is borrowed from a pool and given back after drawing, so it must not be kept.
     */
    public final void drawNumber(float left, float top, int number, float textSize, int color, Canvas canvas) {
        Paint paint = Pools.companion.obtainPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0.0f);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(color);
        paint.setTextSize(textSize);
        canvas.drawText(String.valueOf(number), left, top, paint);
        Pools.companion.release(paint);
    }

    public final Cell getPrevCell() {
        return this.findCell(this.getPrevDoor());
    }

    protected final void setDoorBits(int doorBits) {
        this.doorBits = doorBits;
    }

    public final int getCellId() {
        return this.cellId;
    }

    public final int getGroupSize() {
        return this.groupSize;
    }

    protected final int getLinkBits() {
        return this.linkBits;
    }

    public abstract void drawBorder(Canvas canvas, Rect rect, CellState state);

    public final PPath getGroup() {
        return this.group;
    }

    /**
     * Clearing the group also resets both doors to the no-door value. On that path touch runs
     * twice: once inside reset and once here.
     */
    public final void setGroup(PPath group) {
        this.group = group;
        if (this.group == null) {
            this.reset();
        }
        this.touch();
    }

    protected final int getDoorBits() {
        return this.doorBits;
    }

    public abstract void applyPalette(PuzzleLoader packedPuzzleZoneLoader);

    public final int getRank() {
        return this.rank;
    }

    public final boolean isGrouped() {
        return this.groupSize > 0;
    }

    protected final int getExtraBits() {
        return this.extraBits;
    }

    public final boolean isMultiGroup() {
        return this.groupSize > 1;
    }

    public final boolean isGroupSolved() {
        return this.group != null && this.group.isComplete();
    }

    public final void setNextDoor(Door door) {
        this.doorNext = door;
        this.touch();
    }

    /**
     * True when the path links line up with the cell's two neighbour doors, in either order. For
     * example, next on B and prev on A passes. With no next door, as at a path end, prev alone
     * must equal A or B. A cell with no group, or in a path of length 0 or 1, counts as connected.
     */
    public final boolean isConnectedPair() {
        if (this.group == null) {
            return true;
        } else if (this.group.getLength() <= 1) {
            return true;
        } else if (Objects.equals(this.getNextDoor(), BoardType.companion.getNoDoor())) {
            return Objects.equals(this.getPrevDoor(), this.getNeighborA())
                    || Objects.equals(this.getPrevDoor(), this.getNeighborB());
        } else {
            return Objects.equals(this.getNextDoor(), this.getNeighborA())
                    && Objects.equals(this.getPrevDoor(), this.getNeighborB())
                    || Objects.equals(this.getNextDoor(), this.getNeighborB())
                    && Objects.equals(this.getPrevDoor(), this.getNeighborA());
        }
    }

    /**
     * An ungrouped tail of a path longer than one is mergeable first. Otherwise the cell needs a
     * group, a groupSize from linkGroup and a path limit above 1, and its path must be either one
     * cell long or complete.
     */
    public final boolean isMergeable() {
        if (this.isUngroupedTail()) {
            return true;
        } else if (this.group == null) {
            return false;
        } else {
            return this.isGrouped() && this.group.getLimit() > 1
                    && (this.getGroupLength() == 1 || this.group.isComplete());
        }
    }

    public final void setPrevDoor(Door door) {
        this.doorPrev = door;
        this.touch();
    }

    public final boolean isSeparate() {
        return !this.isMergeable();
    }

    public final int getPaletteIndex() {
        return this.paletteIndex;
    }

    public final int getGroupIndex() {
        return this.group != null ? this.group.getColor() : 0;
    }

    public final Door getNextDoor() {
        return this.doorNext;
    }

    public final Door getPrevDoor() {
        return this.doorPrev;
    }

    /**
     * FLASH takes precedence over the group's mode. No group, or a group with no mode, gives
     * EMPTY.
     */
    public final CellState getState() {
        if (this.paletteIndex > 0) {
            return CellState.FLASH;
        }
        return this.group != null && this.group.getMode() != null ? this.group.getMode() : CellState.EMPTY;
    }

    public final void setPaletteIndex(int index) {
        // touch runs before the assignment, so CellViews is told while paletteIndex still holds
        // its old value. With three default colours, -2 becomes 0, 2 stays 2 and 5 becomes 1.
        this.touch();
        this.paletteIndex = index < 0 ? 0 : (index < defaultColors.length ? index : 1);
    }

    public abstract int getKind();

    /**
     * Example: doorBits 0x0302 gives getDoor(1) here and getDoor(2) in getNeighborB.
     */
    public final Door getNeighborA() {
        return this.getDoor((this.doorBits & 255) - 1);
    }

    public final Door getNeighborB() {
        return this.getDoor((this.doorBits >> 8 & 255) - 1);
    }

    @Override
    public String toString() {
        return "(" + this.cellId + ")";
    }

    public final int getGroupLength() {
        return this.group != null ? this.group.getLength() : 0;
    }

    public final boolean isPathTail() {
        return this.group != null && this.group.isTail(this);
    }

    /**
     * The old stamp, not the new one, is what onCellChanged receives.
     */
    public final void touch() {
        long time = this.lastUpdate;
        this.lastUpdate = Clock.companion.now();
        CellViews.companion.onCellChanged(this, time);
    }

    public final void reset() {
        this.doorNext = BoardType.companion.getNoDoor();
        this.doorPrev = BoardType.companion.getNoDoor();
        this.touch();
    }

    /**
     * Starting from an open end of a chain, walks to the other end and stores
     * the chain length and the rank on both end cells.
     */
    public final void linkGroup() {
        // Once groupSize has been stored (it is at least 1), later calls return here at once.
        if (!this.isGrouped()) {
            Door nbA = this.getNeighborA();
            Door nbB = this.getNeighborB();
            // The checks compare by reference with the no-door value. nb is null only when both
            // neighbours are real doors, as for a cell inside a chain. If both neighbours are
            // missing, nb is the no-door value itself.
            Door nb = nbA == BoardType.companion.getNoDoor() ? nbB : (nbB == BoardType.companion.getNoDoor() ? nbA : null);
            if (nb != null) {
                // Cells with zero linkBits are skipped and get no rank or length.
                if (this.linkBits != 0) {
                    int length = 1;
                    Cell farEnd = this;
                    Cell nextCell = this.findCell(nb);
                    Cell nx = nextCell;
                    // Walks the chain. At each cell it takes neighbour A unless that is the door
                    // just came through (the opposite of nb); otherwise it takes B. The walk ends
                    // when findCell returns null, and farEnd is then the far end. For a 3-cell
                    // chain, length goes 1→2→3 before findCell returns null.
                    while (nx != null) {
                        ++length;
                        Door door = nextCell.getNeighborA();
                        if (Objects.equals(door, nb.getOpposite())) {
                            door = nextCell.getNeighborB();
                        }

                        nb = door;
                        Cell nextCell2 = nextCell.findCell(door);
                        farEnd = nextCell;
                        nextCell = nextCell2;
                        nx = nextCell2;
                    }

                    // Each end takes its own linkBits as its rank. Inner cells of the chain keep
                    // their rank and groupSize unchanged.
                    this.rank = this.linkBits;
                    farEnd.rank = farEnd.linkBits;
                    this.groupSize = length;
                    farEnd.groupSize = length;
                }
            }
        }
    }

    public final Cell getNextCell() {
        return this.findCell(this.getNextDoor());
    }

    public enum CellState {
        EMPTY,
        SINGLETON,
        THIN,
        HIGHLIGHTED,
        COMPLETE,
        FLASH,
        MOSAIC,
        PICTURE,
        THUMB
    }

    public static final class Companion {

        private Companion() {
        }

        private void putThinColors(int[] value) {
            Cell.setThinColors(value);
        }

        private void putHintsEnabled(boolean enabled) {
            Cell.setHintsEnabled(enabled);
        }

        private void putHighlightColors(int[] value) {
            Cell.setHighlightColors(value);
        }

        private void putMosaicColors(int[] value) {
            Cell.setMosaicColors(value);
        }

        private void putPictureColors(int[] value) {
            Cell.setPictureColors(value);
        }

        private int[] thinColors() {
            return Cell.getThinColors();
        }

        private int[] highlightColors() {
            return Cell.getHighlightColors();
        }

        private int[] mosaicColors() {
            return Cell.getMosaicColors();
        }

        private int[] pictureColors() {
            return Cell.getPictureColors();
        }

        private boolean hintsEnabled() {
            return Cell.isHintsEnabled();
        }

        /**
         * The number of default colours (three), the same bound that setPaletteIndex uses.
         */
        public final int getColorCount() {
            return Cell.getDefaultColors().length;
        }

        /**
         * Indices out of range, which before applyPalette means every index, fall back to the
         * uncompleted line colour.
         */
        public final int getPictureColor(int colorIndex) {
            return colorIndex >= 0 && colorIndex < this.pictureColors().length
                    ? this.pictureColors()[colorIndex]
                    : this.getUncompletedLineColor();
        }

        private int[] paletteColors() {
            return Cell.getPaletteColors();
        }

        public final int[] getDefaultColors() {
            return Cell.getDefaultColors();
        }

        /**
         * -1 is the ARGB int 0xFFFFFFFF, opaque white, returned for any index outside the table.
         */
        public final int getMosaicColor(int colorIndex) {
            return colorIndex >= 0 && colorIndex < this.mosaicColors().length
                    ? this.mosaicColors()[colorIndex]
                    : -1;
        }

        /**
         * The bound is length minus one, so the last entry doubles as the fallback. With 18
         * entries, indices 0 to 16 map directly, and 17, 100 or -1 all give entry 17.
         */
        public final int getPaletteColor(int colorIndex) {
            return colorIndex >= 0 && colorIndex < this.paletteColors().length - 1
                    ? this.paletteColors()[colorIndex]
                    : this.paletteColors()[this.paletteColors().length - 1];
        }

        /**
         * Falls back to black, whereas getThinColor falls back to white.
         */
        public final int getHighlightColor(int colorIndex) {
            return colorIndex >= 0 && colorIndex < this.highlightColors().length
                    ? this.highlightColors()[colorIndex]
                    : Color.BLACK;
        }

        public final void setUncompletedLineColor(int value) {
            Cell.setUncompletedLineColor(value);
        }

        public final int getThinColor(int colorIndex) {
            return colorIndex >= 0 && colorIndex < this.thinColors().length
                    ? this.thinColors()[colorIndex]
                    : Color.WHITE;
        }

        public final int getUncompletedLineColor() {
            return Cell.getUncompletedLineColor();
        }

        public final void setCellStyle(ColorScheme.ColorTone cellStyle) {
            Cell.setCellStyle(cellStyle);
        }

        public final ColorScheme.ColorTone getCellStyle() {
            return Cell.getCellStyle();
        }

        public final void setMosaicLineColor(int value) {
            Cell.setMosaicLineColor(value);
        }

        public final boolean isHintsOn() {
            return this.hintsEnabled();
        }

        public final int getMosaicLineColor() {
            return Cell.getMosaicLineColor();
        }

        public final void setCompletedLineColor(int value) {
            Cell.setCompletedLineColor(value);
        }

        public final int getCompletedLineColor() {
            return Cell.getCompletedLineColor();
        }

        public final void setHighlightedBgColor(int value) {
            Cell.setHighlightedBgColor(value);
        }

        public final int getHighlightedBgColor() {
            return Cell.getHighlightedBgColor();
        }

        public final void setCompleteBgColor(int value) {
            Cell.setCompleteBgColor(value);
        }

        public final int getCompleteBgColor() {
            return Cell.getCompleteBgColor();
        }

        public final void setNormalBgColor(int value) {
            Cell.setNormalBgColor(value);
        }

        public final int getNormalBgColor() {
            return Cell.getNormalBgColor();
        }

        public final void setHintsEnabled(boolean enabled) {
            this.putHintsEnabled(enabled);
        }

        public final void applyLayout(PuzzleActivity play) {
            // Only acts while normalBgColor is still 0, so the layout is applied once. A layout whose
            // normal background value is 0 would be re-applied on every call.
            if (this.getNormalBgColor() == 0) {
                PuzzleActivity.LayoutData lyt = play.getLData();
                this.setNormalBgColor(lyt.getCellNormalBG());
                this.setHighlightedBgColor(lyt.getCellHighlightedBG());
                this.setCompleteBgColor(lyt.getCellCompleteBG());
                this.setUncompletedLineColor(lyt.getCellUncompletedLineColor());
                this.setCompletedLineColor(lyt.getCellCompletedLineColor());
                this.setMosaicLineColor(lyt.getCellMosaicLineColor());
                this.setHintsEnabled(false);
                // This replaces the layout's uncompleted line colour set a few lines above, so the
                // separator colour is the value that remains.
                this.setUncompletedLineColor(DisplayProperties.companion.getCellSeparatorColor());
            }
        }

        /**
         * Builds four tables with one entry per palette colour. Thin is a copy of the palette.
         * Highlight is white for dark colours and black otherwise. Mosaic is a lightened or dimmed
         * tone of the colour. Picture is the same colour with alpha 204. Each table replaces the
         * previous one as a whole.
         */
        public final void applyPalette(PuzzleLoader loader) {
            int[] palette = loader.getColors();
            this.putThinColors(Arrays.copyOf(palette, palette.length));
            int[] highlightColors = new int[palette.length];
            int[] mosaicColors = new int[palette.length];
            int[] pictureColors = new int[palette.length];
            int colorCount = palette.length;

            for (int i = 0; i < colorCount; i++) {
                int rgb = palette[i];
                float redValue = Color.red(rgb);
                float greenValue = Color.green(rgb);
                float blueValue = Color.blue(rgb);
                // Weighted brightness 0.30R + 0.59G + 0.11B on the 0 to 255 scale; below 140
                // counts as dark. For example, (100,100,100) gives 100 and is dark, while
                // (200,200,200) gives 200 and is light.
                boolean darkIntensity = (30.0 * redValue + 59.0 * greenValue + 11.0 * blueValue) / 100 < 140.0;
                // A plain channel sum. For example, (10,10,10) sums to 30 and so takes the darkest
                // branch.
                boolean darkSum = redValue + greenValue + blueValue < 110;
                float redFraction = redValue / 255.0F;
                float greenFraction = greenValue / 255.0F;
                float blueFraction = blueValue / 255.0F;
                float reds;
                float greens;
                float blue;
                // Very dark colours get a white highlight and are doubled, capped at 1.0.
                if (darkSum) {
                    highlightColors[i] = Color.WHITE;
                    reds = Math.min(redFraction * 2.0F, 1.0F);
                    greens = Math.min(greenFraction * 2.0F, 1.0F);
                    blue = Math.min(blueFraction * 2.0F, 1.0F);
                    float sum = reds + greens + blue;
                    // Lifts a faint result to a channel total of 0.4 while keeping its hue. For
                    // (10,10,10), doubling gives about 0.078 per channel, the sum is 0.235, k is
                    // about 1.70, and each channel ends near 0.133. Pure black has a sum of 0 and
                    // becomes a 0.15 grey instead.
                    if (sum < 0.4F && sum > 0) {
                        float k = 0.4F / sum;
                        reds = reds * k;
                        blue = blue * k;
                        greens = greens * k;
                    } else if (sum == 0.0F) {
                        reds = 0.15F;
                        greens = reds;
                        blue = reds;
                    }
                } else if (darkIntensity) {
                    highlightColors[i] = Color.WHITE;
                    reds = Math.min(redFraction * 1.6F, 1.0F);
                    greens = Math.min(greenFraction * 1.6F, 1.0F);
                    blue = Math.min(blueFraction * 1.6F, 1.0F);
                } else {
                    highlightColors[i] = Color.BLACK;
                    reds = redFraction * 0.8F;
                    greens = greenFraction * 0.8F;
                    blue = blueFraction * 0.8F;
                }

                // Near-white results are pushed up by 10%. For example, white (255,255,255) is
                // dimmed to 0.8 and then rises to 0.88 per channel.
                if (reds > 0.77F && greens > 0.77F && blue > 0.77) {
                    reds = Math.min(reds * 1.1F, 1.0F);
                    greens = Math.min(greens * 1.1F, 1.0F);
                    blue = Math.min(blue * 1.1F, 1.0F);
                }

                mosaicColors[i] = Colors.argb(reds, greens, blue, 1.0F);
                // Keeps the palette's RGB but sets alpha to 204, so the colour is partly
                // transparent.
                pictureColors[i] = Color.argb(204, Color.red(palette[i]), Color.green(palette[i]), Color.blue(palette[i]));
            }

            this.putHighlightColors(highlightColors);
            this.putMosaicColors(mosaicColors);
            this.putPictureColors(pictureColors);
        }
    }
}
