/*
 * Models one rectangular block of a puzzle board that spans several grid rows and columns and owns
 * a list of doors on its four sides. applyPalette reads its bounds and door bytes from a
 * PuzzleLoader, then resolveDoors links each door to this block. findCell and findDoor use the
 * inclusive top/left/bottom/right bounds, with sides numbered 0 left, 1 top, 2 right and 3 bottom,
 * to reach neighbours through PuzzleActivity.grid. drawCell paints the block in layers with Paint
 * and Rect objects taken from Pools and released before it returns. applyPalette must run before
 * any member that reads doors, since that lateinit array is only assigned there.
 */
package com.valrino.PathPixLib.Grids

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.valrino.PathPixLib.BoardType
import com.valrino.PathPixLib.Cell
import com.valrino.PathPixLib.Cell.CellState
import com.valrino.PathPixLib.Cell.CellState.COMPLETE
import com.valrino.PathPixLib.Cell.CellState.FLASH
import com.valrino.PathPixLib.Cell.CellState.HIGHLIGHTED
import com.valrino.PathPixLib.Cell.CellState.MOSAIC
import com.valrino.PathPixLib.Cell.CellState.PICTURE
import com.valrino.PathPixLib.Cell.CellState.SINGLETON
import com.valrino.PathPixLib.Cell.CellState.THIN
import com.valrino.PathPixLib.ColorScheme.ColorTone
import com.valrino.PathPixLib.Door as Doorway
import com.valrino.PathPixLib.Grid
import com.valrino.PathPixLib.PuzzleActivity
import com.valrino.PathPixLib.PuzzleLoader
import com.valrino.PixLib.Pools
import com.valrino.PixLib.Span

// represents a rectangular area of cells.
class BlobGrid(b: Int) : Cell(b) {

    companion object {
        // opposite side of a door; other values are returned unchanged
        fun oppositeSide(side: Int): Int {
            // Sides pair as left/right (0↔2) and top/bottom (1↔3), matching the side numbering
            // used by findCell.
            return when (side) {
                0 -> 2
                1 -> 3
                2 -> 0
                3 -> 1
                else -> side
            }
        }
    }

    /**
     * Holds the block's inclusive grid bounds; applyPalette fills it, and every geometry and
     * drawing method reads it.
     */
    private val header: Span = Span()
    /**
     * Assigned only in applyPalette, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var doors: Array<Door>

    override fun toString(): String {
        return "C:(" + cellId + "," + header + ")"
    }

    // decodes the door flags, side and offset of one door from its header byte.
    private fun parseDoor(level: Int, d: Byte): Door {
        // Masking with 0xFF removes sign extension, so bytes above 0x7F decode like unsigned
        // values; the low three bits are flags, bits 3–5 are the offset and bits 6–7 are the side.
        var b = d.toInt() and 0xFF
        // Bit 0 ORs level + 1 into the low byte of the door bits, so level 2 merges in the value
        // 3.
        if ((b and 0x01) != 0) {
            setDoorBits(getDoorBits() or (level + 1))
        }
        b = b ushr 1
        // Bit 1 ORs the same level + 1 value into the second byte of the door bits.
        if ((b and 0x01) != 0) {
            setDoorBits(getDoorBits() or ((level + 1) shl 8))
        }
        b = b ushr 1
        // Bit 2 sets bit number `level` of the extra bits, which hasDoor and drawDoorBars test
        // later.
        if ((b and 0x01) != 0) {
            setExtraBits(getExtraBits() or (0x01 shl level))
        }
        b = b ushr 1
        // After three shifts, for example 0x4D (77) becomes 9; side = (9 ushr 3) and 3 = 1 and
        // offset = 9 and 7 = 1, so flags 0 and 2 are set on the top side at offset 1.
        val side = (b ushr 3) and 3
        val offset = b and 7
        return Door(level, side, offset)
    }

    fun getTop(): Int {
        return header.top
    }

    fun getLeft(): Int {
        return header.left
    }

    fun getRight(): Int {
        return header.right
    }

    fun getBottom(): Int {
        return header.bottom
    }

    fun getHeight(): Int {
        return header.height
    }

    fun getWidth(): Int {
        return header.width
    }

    /**
     * Links each door to this block; because it reads doors, it can only be called after
     * applyPalette.
     */
    fun resolveDoors() {
        for (d in doors) {
            d.link(this)
        }
    }

    override fun cellRect(r: Rect): Rect {
        return locate(Grid.getCellSize(), Grid.getMargin(), r)
    }

    override fun locate(scale: Int, border: Int, r: Rect): Rect {
        // With width 1, height 2, left 3, top 2, scale 40 and border 10, the result is Rect(130,
        // 90, 170, 170).
        r.set(0, 0, getWidth() * scale, getHeight() * scale)
        r.offset(getLeft() * scale + border, border + getTop() * scale)
        return r
    }

    // finds the cell on the other side of the given door.
    override fun findCell(dw: Doorway): Cell? {
        // Returns null when no grid is loaded, so callers must handle a missing neighbour.
        val b = PuzzleActivity.grid ?: return null
        dw as Door
        val count = doors.size
        val level = dw.getIndex()
        // Door indexes outside 0 until doors.size give null rather than an exception.
        if (level < 0) {
            return null
        }
        if (count <= level) {
            return null
        }
        // The offset counts rows down from the top on sides 0 and 2, and columns right from the
        // left on sides 1 and 3; the looked-up cell is one step outside the block's edge.
        return when (dw.getSide()) {
            0 -> {
                b.cellAt(getTop() + dw.getOffset(), getLeft() - 1)
            }
            1 -> {
                b.cellAt(getTop() - 1, getLeft() + dw.getOffset())
            }
            2 -> {
                b.cellAt(getTop() + dw.getOffset(), getRight() + 1)
            }
            3 -> {
                b.cellAt(getBottom() + 1, getLeft() + dw.getOffset())
            }
            else -> {
                null
            }
        }
    }

    // find door that connects to argument.
    override fun findDoor(c: Cell?): Doorway {
        // c must be a non-null BlobGrid or the cast throws.
        val d = c as BlobGrid

        // The checks compare one edge only, in the order left, top, right, bottom; overlap along
        // the other axis is confirmed below by matching findCell's result against c by identity.
        var side = -1
        if (getLeft() == d.getRight() + 1)
            side = 0
        else if (getTop() == d.getBottom() + 1)
            side = 1
        else if (getRight() == d.getLeft() - 1)
            side = 2
        else if (getBottom() == d.getTop() - 1)
            side = 3

        if (side == -1)
            return Door.getNone()

        // If no door on the touching side leads to c, the shared none door is returned instead of
        // null.
        for (dw in doors)
            if (dw.getSide() == side)
                if (findCell(dw) === c) {
                    return dw
                }
        return Door.getNone()
    }

    override fun drawCell(canvas: Canvas, cellrect: Rect, b: CellState?) {
        // THUMB is treated as no override, so the block falls back to its own stored state.
        var state: CellState? = if (b == CellState.THUMB) null else b
        if (state == null) {
            state = getState()
        }

        val rf = Pools.obtainRectF()
        rf.set(cellrect)

        val fill_paint = Pools.obtainPaint()
        fill_paint.style = Paint.Style.FILL
        val stroke_paint = Pools.obtainPaint()
        stroke_paint.style = Paint.Style.STROKE
        // wu is the pixel size of one grid row; all stroke widths, insets and text sizes below
        // scale with it.
        val wu = rf.height() / getHeight()

        // MAIN bkg color [fill]
        val p = when (state) {
            MOSAIC, PICTURE -> Cell.companion.getThinColor(getGroupIndex())
            HIGHLIGHTED -> Cell.companion.highlightedBgColor
            SINGLETON, COMPLETE -> Cell.companion.completeBgColor
            FLASH -> {
                Cell.companion.defaultColors[getPaletteIndex()]
            }
            else -> {
                Cell.companion.normalBgColor
            }
        }
        fill_paint.color = p
        fill_paint.isAntiAlias = false
        canvas.drawRect(cellrect, fill_paint)

        // outline color
        val outline =
            if (state != COMPLETE && state != SINGLETON && state != PICTURE)
                Cell.companion.uncompletedLineColor
            else
                Cell.companion.completedLineColor

        // In these states the block is drawn as a flat square, and the outline below is skipped.
        var squares = (state == MOSAIC || state == PICTURE)
        squares = squares || (state == FLASH)
        squares = squares || (state == COMPLETE)
        squares = squares || (state == SINGLETON)

        //################### draw outer BORDER
        if (!squares) {
            stroke_paint.strokeWidth = 0f
            val r2 = Pools.obtainRect()
            r2.set(cellrect)
            // Shrinking the right and bottom edges by one pixel leaves a visible seam between
            // adjacent blocks.
            r2.bottom -= 1 // this creates visual border between tiles
            r2.right -= 1
            stroke_paint.color = outline
            stroke_paint.isAntiAlias = false
            canvas.drawRect(r2, stroke_paint)
            Pools.release(r2)
        }

        //################### draw inner DW
        when (state) {
            HIGHLIGHTED, COMPLETE, THIN -> {
                // With wu = 60 the stroke is 20 px for HIGHLIGHTED and THIN but 15 px for
                // COMPLETE.
                val z = if (state == COMPLETE) .25f else .33333334f
                val stroke_width = z * wu

                stroke_paint.color = Cell.companion.getThinColor(getGroupIndex())
                stroke_paint.strokeWidth = stroke_width
                stroke_paint.isAntiAlias = false

                // mark doorways[dark]
                drawDoorways(canvas, rf, stroke_paint)

                // The same rectangle is inset twice, so the white oval sits inside the coloured
                // one only when both steps run.
                val rf2 = Pools.obtainRectF()
                if (!isGrouped()) {
                    // outer color oval[dark]
                    fill_paint.color = Cell.companion.getThinColor(getGroupIndex())
                    fill_paint.isAntiAlias = true
                    rf2.set(rf)
                    val er = if (state == COMPLETE) wu * .125f else .15f * wu
                    rf2.inset(er, er)
                    canvas.drawOval(rf2, fill_paint)
                }

                // Redrawing the doorways in white at half width over the dark pass leaves a
                // coloured edge around a white core.
                if (state != COMPLETE) {
                    // mark doorways[light]
                    stroke_paint.color = Color.WHITE
                    stroke_paint.strokeWidth = stroke_width / 2
                    drawDoorways(canvas, rf, stroke_paint)

                    if (!isGrouped()) { // inner white oval, inset further from the outer one
                        fill_paint.color = Color.WHITE

                        val ri = wu * .125f
                        rf2.inset(ri, ri)
                        canvas.drawOval(rf2, fill_paint)

                        // black number
                        if (isPathTail()) {
                            val cx = cellrect.exactCenterX()
                            // The number is nudged down by a quarter of the stroke width.
                            val cy = cellrect.exactCenterY() + (stroke_width / 4)
                            val nw = stroke_width * 1.5f / 2
                            drawNumber(cx, cy, getGroupLength(), nw, Color.BLACK, canvas)
                        }
                    }
                }
                Pools.release(rf2)
            }
            else -> {}
        }

        // mark doorways[bars!]
        squares = (state == MOSAIC || state == PICTURE)
        // Door bars are drawn for every state except MOSAIC, PICTURE and FLASH, including the
        // squares states COMPLETE and SINGLETON.
        squares = squares || (state == FLASH)
        if (!squares) {
            stroke_paint.isAntiAlias = false
            drawDoorBars(canvas, rf, stroke_paint)
        }
        if (isGrouped()) {
            when (state) {
                SINGLETON, COMPLETE -> {
                    val rf3 = Pools.obtainRectF()
                    rf3.set(rf)
                    val er = wu * .125f
                    rf3.inset(er, er)
                    fill_paint.color = Cell.companion.getThinColor(getGroupIndex())
                    fill_paint.isAntiAlias = true
                    canvas.drawOval(rf3, fill_paint)
                    // COMPLETE always shows the group size, but SINGLETON shows it only while
                    // hints are on.
                    if (state != SINGLETON || Cell.companion.isHintsOn) {
                        val cx = cellrect.exactCenterX() - 1
                        val cy = cellrect.exactCenterY() + .85f * wu / 2 / 2
                        val nw = wu * 1.5f * .75f / 2
                        drawNumber(cx, cy, getGroupSize(), nw, Cell.companion.getHighlightColor(getGroupIndex()), canvas)
                    }
                    Pools.release(rf3)
                }
                HIGHLIGHTED, THIN -> {
                    // With wu = 60 the first oval is inset 4.5 px and the second a further 6 px,
                    // or 3 px under FADED.
                    val ow = .075f * wu
                    var inw = .1f * wu
                    val outercolor = Cell.companion.getThinColor(getRank())
                    val innercolor: Int = when (Cell.companion.cellStyle) {
                        ColorTone.MUTED -> {
                            Cell.companion.getMosaicColor(getRank())
                        }
                        ColorTone.BRIGHT -> {
                            Cell.companion.getPaletteColor(getRank())
                        }
                        ColorTone.FADED -> {
                            inw /= 2
                            Cell.companion.getPictureColor(getRank())
                        }
                    }
                    fill_paint.isAntiAlias = true
                    val rr = Pools.obtainRectF()
                    rr.set(rf)
                    // outer
                    rr.inset(ow, ow)
                    // The first, larger oval takes the rank-based tone colour and the smaller one
                    // drawn over it takes the thin colour, so the tone colour shows as a ring.
                    fill_paint.color = innercolor
                    canvas.drawOval(rr, fill_paint)
                    // inner
                    rr.inset(inw, inw)
                    fill_paint.color = outercolor
                    canvas.drawOval(rr, fill_paint)
                    Pools.release(rr)

                    val cx = cellrect.exactCenterX() - 1
                    val cy = cellrect.exactCenterY() + wu * .85f / 2 / 2
                    val nw = wu * .85f / 2 * 1.5f
                    drawNumber(cx, cy, getGroupSize(), nw, Cell.companion.getHighlightColor(getGroupIndex()), canvas)
                }
                else -> {}
            }
        }

        // mark MOSAIC
        if (state == MOSAIC) {
            // The 4 px stroke is centred on the cell edge, so half of it falls outside cellrect.
            stroke_paint.strokeWidth = 4f
            stroke_paint.color = Cell.companion.mosaicLineColor
            canvas.drawRect(cellrect, stroke_paint)
        }

        // Every pooled object obtained above goes back here; returning early before this point
        // would leave them out of the pool.
        Pools.release(fill_paint)
        Pools.release(stroke_paint)
        Pools.release(rf)
    }

    override fun drawOverlay(canvas: Canvas, b: CellState?) {
        // The pixel rectangle comes from the grid's current cell size and margin.
        val r = cellRect(Pools.obtainRect())
        drawCell(canvas, r, b)
        Pools.release(r)
    }

    override fun applyPalette(ppz: PuzzleLoader) {
        // Reads a fixed 64-byte header: byte 0 top, byte 1 left, byte 2 size, byte 3 link bits,
        // byte 5 door count and bytes 6 onward one byte per door.
        val pHeader = ByteArray(64)
        ppz.feed(pHeader)
        val top = pHeader[0].toInt() and 0xFF
        val left = pHeader[1].toInt() and 0xFF
        val dimensions = pHeader[2].toInt() and 0xFF
        // The high nibble is the height and the low nibble the width, so 0x21 with top 2 and left
        // 3 gives bottom 3 and right 3, which is a block two rows tall and one column wide.
        val bottom = top + ((dimensions shr 4) and 0xF) - 1
        val right = left + (dimensions and 0xF) - 1

        header.set(top, left, bottom, right)
        setLinkBits(pHeader[3].toInt() and 0xFF)

        // Each door's byte is at 6 + index, so the door count must keep 6 + count within the 64
        // bytes read.
        doors = Array(pHeader[5].toInt()) {
            parseDoor(it, pHeader[6 + it])
        }

        // Runs only after the whole array exists, so each door's update can reach its siblings
        // through this block.
        for (door in doors) {
            door.update(this)
        }
    }

    // fills the cell with its group colour in PICTURE mode.
    override fun drawBorder(canvas: Canvas, cellrect: Rect, dm: CellState) {
        // Any state other than PICTURE leaves the canvas untouched.
        if (dm == PICTURE) {
            val paint = Pools.obtainPaint()
            paint.style = Paint.Style.FILL
            paint.color = Cell.companion.getThinColor(getGroupIndex())
            paint.isAntiAlias = false
            canvas.drawRect(cellrect, paint)
            Pools.release(paint)
        }
    }

    // doors drawn as short path over border.
    private fun drawDoorways(canvas: Canvas, bounds: RectF, paint: Paint) {
        // Only the doors currently set as previous or next on the path are drawn; BoardType.noDoor
        // is compared by identity.
        if (getPrevDoor() !== BoardType.noDoor) {
            drawDoorMarker(canvas, bounds, getPrevDoor() as Door, paint)
        }
        if (getNextDoor() !== BoardType.noDoor) {
            drawDoorMarker(canvas, bounds, getNextDoor() as Door, paint)
        }
    }

    private fun drawDoorMarker(canvas: Canvas, rf: RectF, d: Door, p: Paint) {
        val wu = rf.height() / getHeight()
        val x0: Float
        val x1: Float
        val y0: Float
        val y1: Float
        when (d.getSide()) {
            0 -> {
                x0 = rf.centerX()
                // The marker sits halfway across the door's wall span: with offset 1, wall offset
                // 1, wu = 60 and top 90, y0 = 90 + 60 × 1.5 = 180.
                y0 = rf.top + wu * (d.getOffset() + d.getWallOffset() / 2f)
                // The line runs from the block's centre to 2 px past its edge, so it crosses the
                // border into the neighbour.
                x1 = rf.left - 2
                y1 = y0
            }
            1 -> {
                y0 = rf.centerY()
                x0 = rf.left + wu * (d.getOffset() + d.getWallOffset() / 2f)
                y1 = rf.top - 2
                x1 = x0
            }
            2 -> {
                x0 = rf.centerX()
                y0 = rf.top + wu * (d.getOffset() + d.getWallOffset() / 2f)
                x1 = rf.right + 2
                y1 = y0
            }
            3 -> {
                y0 = rf.centerY()
                x0 = rf.left + wu * (d.getOffset() + d.getWallOffset() / 2f)
                y1 = rf.bottom + 2
                x1 = x0
            }
            else -> {
                return
            }
        }
        canvas.drawLine(x0, y0, x1, y1, p)
    }

    override fun getDoor(i: Int): Doorway {
        // Out-of-range indexes return the shared none door instead of throwing.
        val count = doors.size
        return if (i < 0 || count <= i)
            Door.getNone()
        else doors[i]
    }

    override fun getKind(): Int {
        // The kind of a block is simply its number of doors.
        return doors.size
    }

    // door bars along the edges of the cell
    private fun drawDoorBars(canvas: Canvas, bounds: RectF, paint: Paint) {
        // Skips the loop when no door has its bit-2 flag from parseDoor set.
        if (getExtraBits() == 0) {
            return
        }

        val wu = bounds.height() / getHeight()
        paint.color = Color.RED
        // Bars are one ninth of a row thick, so wu = 60 gives about 6.7 px.
        paint.strokeWidth = wu * .11111111f

        for (dr in doors) {
            // Only doors that hasDoor accepts get a bar.
            if (!hasDoor(dr)) {
                continue
            }
            val side = dr.getSide()
            val offset = dr.getOffset() * wu
            val span = dr.getWallOffset() * wu
            val x0: Float
            val x1: Float
            val y0: Float
            val y1: Float
            when (side) {
                0 -> {
                    // Moving in by half the stroke keeps the whole bar inside the block's bounds
                    // on that edge.
                    x0 = bounds.left + paint.strokeWidth / 2
                    x1 = x0
                    y0 = bounds.top + offset
                    y1 = y0 + span
                }
                1 -> {
                    x0 = bounds.left + offset
                    x1 = x0 + span
                    y0 = bounds.top + paint.strokeWidth / 2
                    y1 = y0
                }
                2 -> {
                    x0 = bounds.right - paint.strokeWidth / 2
                    x1 = x0
                    y0 = bounds.top + offset
                    y1 = y0 + span
                }
                3 -> {
                    x0 = bounds.left + offset
                    x1 = x0 + span
                    y0 = bounds.bottom - paint.strokeWidth / 2
                    y1 = y0
                }
                else -> {
                    continue
                }
            }
            canvas.drawLine(x0, y0, x1, y1, paint)
        }
    }

    override fun hasDoor(door: Doorway): Boolean {
        val dw = door as Door
        // A door that is not a real door never counts; otherwise its mask must overlap the extra
        // bits set in parseDoor.
        return if (!dw.isDoor())
            false
        else
            (getExtraBits() and dw.getMask()) != 0
    }
}
