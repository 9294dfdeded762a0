/*
 * Draws one hexagonal cell and finds its neighbours in a column-based layout where odd columns sit
 * half a cell lower than even ones. The row and column come from the index at construction. They
 * drive both the pixel placement in cellRect and the neighbour arithmetic in findCell and
 * findDoor, which map between each other over the six door directions. applyPalette unpacks three
 * bytes into the link, door and wall bit fields that hasDoor, drawWalls and paintCell later read.
 * paintCell builds the picture in layers with objects borrowed from Pools and returns each of them
 * at the end.
 */
package com.valrino.PathPixLib.Grids

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import com.valrino.PathPixLib.Cell
import com.valrino.PathPixLib.ColorScheme
import com.valrino.PathPixLib.Door
import com.valrino.PathPixLib.Grid
import com.valrino.PathPixLib.PuzzleActivity
import com.valrino.PathPixLib.PuzzleLoader
import com.valrino.PixLib.Pools
import com.valrino.common.log.Logger

class HexCell(index: Int) :
    Cell(index) {

    val column: Int

    val row: Int

    /**
     * Number of DoorDirection values, reported as this cell's kind.
     */
    private val allDoors: Int = DoorDirection.getCount()

    init {
        // Cells are numbered row-major across Grid.getCols().
        row = index / Grid.getCols()
        column = index % Grid.getCols()
    }

    override fun getKind(): Int {
        return allDoors
    }

    /**
     * Rewinds the given pooled path and traces a flat-topped hexagon whose side vertices sit at
     * mid-height and whose top and bottom edges span the middle half of the width. For a 20x16
     * rect at the origin the vertices are (0,8), (5,0), (15,0), (20,8), (15,16), (5,16).
     */
    private fun hexPath(rect: RectF, path: Path): Path {
        val width = rect.width()
        val height = rect.height()

        path.rewind()
        path.moveTo(rect.left, rect.top + height / 2)
        path.rLineTo(width / 4, -height / 2)
        path.rLineTo(width / 2, 0f)
        path.rLineTo(width / 4, height / 2)
        path.rLineTo(-width / 4, height / 2)
        path.rLineTo(-width / 2, 0f)
        path.close()
        return path
    }


    /**
     * Draws a bar for the path entering and a bar for the path leaving the cell, skipping
     * whichever side has no door.
     */
    private fun drawDoors(canvas: Canvas, cellrect: Rect, paint: Paint) {
        if (prevDoor != DoorDirection.noDoor)
            drawDoor(canvas, cellrect, prevDoor, paint)
        if (nextDoor != DoorDirection.noDoor)
            drawDoor(canvas, cellrect, nextDoor, paint)
    }


    /**
     * Draws a line from the cell centre outward toward the given side. Any value other than the
     * six directions draws nothing.
     */
    private fun drawDoor(canvas: Canvas, cellrect: Rect, door: Door?, paint: Paint) {
        val width = cellrect.width().toFloat()
        val height = cellrect.height().toFloat()

        val x = cellrect.left + width / 2
        val y = cellrect.top + height / 2
        val ratio = 2 * height / width
        // Equals width/height, so a 20x16 cell pushes the up and down endpoints 1.25 pixels past
        // the edge.
        val offset = 2 / ratio
        var ex = x
        var ey = y
        when (door as DoorDirection) {
            (DoorDirection.doorU) -> {
                ey = cellrect.top - offset }
            DoorDirection.doorLU -> {
                ex = cellrect.left + width/8 - 2
                ey = cellrect.top + height/4 - offset }
            DoorDirection.doorD -> {
                ey = cellrect.bottom + offset }
            DoorDirection.doorRD -> {
                ex = cellrect.right - width/8 + 2
                ey = cellrect.bottom - height/4 + offset }
            DoorDirection.doorLD -> {
                ex = cellrect.left + width/8 - 2
                ey = cellrect.bottom - height/4 + offset }
            DoorDirection.doorRU -> {
                ex = cellrect.right - width/8 + 2
                ey = cellrect.top + height/4 - offset }
            else -> { return }
        }
        canvas.drawLine(x, y, ex, ey, paint)
    }


    /**
     * Draws a red segment along each hexagon side whose wall bit is set in extraBits. The stroke
     * is a sixteenth of the cell height, and each segment is pulled inward so the stroke stays
     * inside the cell.
     */
    private fun drawWalls(canvas: Canvas, cellrect: Rect, paint: Paint) {
        // No bits means hasDoor is false for every side, so the loop is skipped.
        if (extraBits == 0) return
        val width = cellrect.width().toFloat()
        val height = cellrect.height().toFloat()

        val sw = height / 16
        paint.setColor(Color.RED)
        paint.setStrokeWidth(sw)

        // compute door path segment
        val slope = 2 * height / width
        for (door in DoorDirection.getAll()) {
            if (!hasDoor(door)) continue
            var a = 0f
            var b = 0f
            var c = 0f
            var d = 0f
            when (door) {
                DoorDirection.doorU -> {
                    val inset = width / 4
                    a = cellrect.left + inset
                    b = cellrect.top + sw / 2
                    c = cellrect.right - inset
                    d = b
                }
                DoorDirection.doorLU -> {
                    // Moves the segment down by a quarter stroke and right by slope times that,
                    // which is a shift into the cell along the edge's normal side. The other
                    // slanted cases flip the signs so each one also moves inward.
                    val shift = sw / 4
                    val dx = slope * shift
                    a = cellrect.left + dx
                    b = cellrect.top + height / 2 + shift
                    c = cellrect.left + width / 4 + dx
                    d = cellrect.top + shift
                }
                DoorDirection.doorD -> {
                    val inset = width / 4
                    a = cellrect.left + inset
                    b = cellrect.bottom - sw / 2
                    c = cellrect.right - inset
                    d = b
                }
                DoorDirection.doorRD -> {
                    val shift = -sw / 4
                    val dx = slope * shift
                    a = cellrect.right - width / 4 + dx
                    b = cellrect.bottom + shift
                    c = cellrect.right + dx
                    d = cellrect.bottom - height / 2 + shift
                }
                DoorDirection.doorLD -> {
                    val shift = -sw / 4
                    val dx = -slope * shift
                    a = cellrect.left + dx
                    b = cellrect.bottom - height / 2 + shift
                    c = cellrect.left + width / 4 + dx
                    d = cellrect.bottom + shift
                }
                DoorDirection.doorRU -> {
                    val shift = sw / 4
                    val dx = -slope * shift
                    a = cellrect.right - width / 4 + dx
                    b = cellrect.top + shift
                    c = cellrect.right + dx
                    d = cellrect.top + height / 2 + shift
                }
                else -> continue
            }
            canvas.drawLine(a, b, c, d, paint)
        }
    }


    /**
     * Draws the cell in this order: background fill, walls, outline, path bars, group markers,
     * then the mosaic outline. A THUMB request draws the cell's own state but leaves out the thin
     * outline.
     */
    fun paintCell(canvas: Canvas, cellrect: Rect, overrideState: CellState?) {

        val thumb = overrideState == CellState.THUMB

        // a thumbnail request falls back to the cell's own state
        val cellState = (if (thumb) null else overrideState) ?: state

        // Each pooled object taken here is released at the end of this method. Any new early
        // return would leak it.
        val r = Pools.obtainRectF()
        r.set(cellrect)
        val width = r.width()
        val height = r.height()
        val path = hexPath(r, Pools.obtainPath())

        val fill = Pools.obtainPaint()
        fill.setAntiAlias(true)
        fill.setStyle(Paint.Style.FILL)
        val stroke = Pools.obtainPaint()
        stroke.setAntiAlias(true)
        stroke.setStyle(Paint.Style.STROKE)

        // draw cell color

        val cellColor: Int
        when (cellState) {
            // Completed or pictured cells take the group colour. FLASH indexes the palette by
            // paletteIndex.
            CellState.MOSAIC, CellState.PICTURE -> cellColor = Cell.companion.getThinColor(groupIndex)
            CellState.HIGHLIGHTED -> cellColor = Cell.companion.highlightedBgColor
            CellState.SINGLETON, CellState.COMPLETE -> cellColor = Cell.companion.completeBgColor
            CellState.FLASH -> cellColor = Cell.companion.defaultColors[paletteIndex]
            else -> cellColor = Cell.companion.normalBgColor
        }

        fill.setColor(cellColor)
        canvas.drawPath(path, fill)

        // draw doorways

        when (cellState) {
            // Walls are hidden in the finished picture views and during a flash.
            CellState.MOSAIC, CellState.PICTURE, CellState.FLASH -> {}
            else -> drawWalls(canvas, cellrect, stroke)
        }

        // draw outline

        val lineColor = (if (cellState != CellState.COMPLETE && cellState != CellState.SINGLETON && cellState != CellState.PICTURE)         Cell.companion.uncompletedLineColor
                         else Cell.companion.completedLineColor)

        when (cellState) {
            CellState.FLASH -> {}
            CellState.PICTURE -> {}
            CellState.MOSAIC -> {}
            else ->
                // draw line around edges
                if (!thumb) {
                    stroke.setStrokeWidth(0f)
                    stroke.setColor(lineColor)
                    canvas.drawPath(path, stroke)
                }
        }

        // draw regions (thick bars)

        when (cellState) {
            CellState.COMPLETE,
            CellState.HIGHLIGHTED,
            CellState.THIN -> {
                // THIN bars are a quarter of the cell height and the others are half. For height
                // 40 that gives 10 versus 20.
                val barwidth = (if (cellState == CellState.THIN) height / 4 else height / 2)
                stroke.setColor(Cell.companion.getThinColor(groupIndex))
                stroke.setStrokeWidth(barwidth)
                drawDoors(canvas, cellrect, stroke)
                // An ungrouped cell gets a centre dot of radius 3h/16 when THIN or h/4 otherwise,
                // so 7.5 or 10 for height 40.
                if (!isGrouped) {
                    fill.setColor(Cell.companion.getThinColor(groupIndex))
                    val circleRadius = (if (cellState == CellState.THIN) 0.75f else 0.5f) * barwidth
                    canvas.drawCircle(cellrect.exactCenterX(), cellrect.exactCenterY(), circleRadius, fill)
                    // The path tail shows the path length, groupLength, on a disc of 0.6 times the
                    // bar width. The disc is white with a black digit unless the cell is
                    // highlighted. In that case the disc keeps the group colour and the digit
                    // takes the highlight colour.
                    if (isPathTail) {
                        val cr = barwidth * 0.6f

                        val digitColor: Int
                        if (cellState == CellState.HIGHLIGHTED) {
                            digitColor = Cell.companion.getHighlightColor(groupIndex)
                        } else {
                            digitColor = Color.BLACK
                            fill.setColor(Color.WHITE)
                        }
                        canvas.drawCircle(cellrect.exactCenterX(), cellrect.exactCenterY(), cr, fill)
                        drawNumber(cellrect.exactCenterX(), cellrect.exactCenterY() + cr / 2, groupLength, 1.5f * cr, digitColor, canvas)
                    }
                }
            }
            else -> {}
        }

        if (isGrouped) {

            when (cellState) {

                CellState.SINGLETON -> {
                    val scaledRect = Pools.obtainRectF()
                    scaledRect.set(r)

                    // Shrinks the hexagon by a tenth of the width and height on each side, leaving
                    // a border of the background.
                    scaledRect.inset(width / 10, height / 10)
                    val scaledPath = hexPath(scaledRect, Pools.obtainPath())

                    fill.setColor(Cell.companion.getThinColor(groupIndex))

                    canvas.drawPath(scaledPath, fill)
                    if (Cell.isHintsEnabled()) {

                        // The state here is always SINGLETON, so the radius is h/2 and the text
                        // baseline sits h/8 below centre.
                        val circleRadius = (if (cellState == CellState.THIN) height / 4 else height / 2)
                        drawNumber(cellrect.exactCenterX() - 1, cellrect.exactCenterY() + circleRadius / 2 / 2, groupSize,
                                   0.56f * height * 0.65f, Cell.companion.getHighlightColor(groupIndex), canvas)
                    }
                    Pools.release(scaledRect)
                    Pools.release(scaledPath)
                }

                CellState.COMPLETE, CellState.HIGHLIGHTED, CellState.THIN -> {

                    // Two concentric discs for a grouped cell: an outer one of radius 0.425h in
                    // the tone-dependent colour and an inner one in the rank colour. For height 40
                    // that is 17 outside and 13 inside, or 15 inside in the FADED tone.
                    val digitRadius = 0.425f * height
                    val digitColor = Cell.companion.getThinColor(rank)

                    var centerScale = 0.325f
                    val centerColor = when (Cell.companion.cellStyle) {
                        ColorScheme.ColorTone.MUTED -> Cell.companion.getMosaicColor(rank)
                        ColorScheme.ColorTone.BRIGHT -> Cell.companion.getPaletteColor(rank)
                        ColorScheme.ColorTone.FADED -> {
                            centerScale = 0.375f
                            Cell.companion.getPictureColor(rank)
                        }
                    }
                    val centerRadius = centerScale * height

                    fill.setColor(centerColor)
                    canvas.drawCircle(cellrect.exactCenterX(), cellrect.exactCenterY(), digitRadius, fill)
                    fill.setColor(digitColor)
                    canvas.drawCircle(cellrect.exactCenterX(), cellrect.exactCenterY(), centerRadius, fill)

                    // center digit

                    val digitColor2 = Cell.companion.getHighlightColor(groupIndex)

                    // For height 40 the text size is 22.4, or 14.56 for COMPLETE cells.
                    var centerTextSize = 0.56f * height
                    if (cellState == CellState.COMPLETE) centerTextSize *= 0.65f

                    drawNumber(cellrect.exactCenterX() - 1, cellrect.exactCenterY() + centerRadius / 2, groupSize, centerTextSize, digitColor2, canvas)
                }

                else -> {}
            }
        }

        if (cellState == CellState.MOSAIC) {
            // Mosaic cells get a fixed 4-pixel outline instead of the thin outline drawn earlier.
            stroke.setStrokeWidth(4f)
            stroke.setColor(Cell.companion.mosaicLineColor)

            canvas.drawPath(path, stroke)
        }

        Pools.release(fill)
        Pools.release(stroke)
        Pools.release(r)
        Pools.release(path)
    }


    /**
     * Draws into a rectangle chosen by the caller.
     */
    override fun drawCell(canvas: Canvas, r: Rect, cellState: CellState?) {
        paintCell(canvas, r, cellState)
    }


    /**
     * Draws at the cell's own grid position, using a pooled Rect that is released afterwards.
     */
    override fun drawOverlay(canvas: Canvas, cellState: CellState?) {
        val r = cellRect(Pools.obtainRect())
        paintCell(canvas, r, cellState)
        Pools.release(r)
    }


    /**
     * Reads three bytes. The top five bits of the first byte set the link bits. Its low three bits
     * go into bits 8 to 10 of doorBits, and the low three bits of the second byte go into bits 0
     * to 2. The third byte becomes extraBits, the wall mask. Example: bytes 0xAB, 0x05, 0x12 give
     * link bits 21, doorBits 3 shl 8 or 5, which is 773, and extraBits 18.
     */
    override fun applyPalette(ppz: PuzzleLoader) {
        val flags = ByteArray(3)
        ppz.feed(flags)
        var a = flags[0].toInt() and 0xff
        val b = flags[1].toInt() and 0xff
        setLinkBits(a ushr 3 and 0x1f)
        a = a and 7
        doorBits = (a shl 8) or (b and 7)
        extraBits = flags[2].toInt() and 0xff
    }


    override fun drawBorder(@Suppress("UNUSED_PARAMETER") canvas: Canvas, @Suppress("UNUSED_PARAMETER") cellrect: Rect, @Suppress("UNUSED_PARAMETER") dm: CellState) {
        Logger.fatal("not implemented for hex")
    }


    /**
     * True only for a real door direction whose bit is set in the wall mask extraBits.
     */
    override fun hasDoor(door: Door): Boolean {
        return (door as DoorDirection).isDoor && door.bit and extraBits != 0
    }


    override fun locate(@Suppress("UNUSED_PARAMETER") row: Int, @Suppress("UNUSED_PARAMETER") col: Int, @Suppress("UNUSED_PARAMETER") r: Rect): Rect {
        Logger.fatal("not implemented for hex")
    }


    /**
     * Each cell is 2*level wide and one cell size high. Columns advance by 1.5*level, and odd
     * columns drop half a cell. Example: level 10, cell size 17, margin 5, row 2 and column 3 give
     * left 5+45=50 and top 5+85/2=47, with integer division.
     */
    override fun cellRect(r: Rect): Rect {

        r.set(0, 0, HexGrid.getLevel() * 2, Grid.getCellSize())
        r.offset(Grid.getMargin() + 3 * column * HexGrid.getLevel() / 2, Grid.getMargin() +
        (row * 2 + column % 2) * Grid.getCellSize() / 2)
        return r
    }


    /**
     * Finds the neighbour through the given door on the active grid, or returns null when there is
     * no grid. y starts at row+1 for odd columns, so upper side neighbours lie at y-1 and lower
     * ones at y. Example: row 2, column 3 looks up doorLU at (2,2) and doorRD at (3,4). A door
     * that is not a DoorDirection throws on the cast.
     */
    override fun findCell(door: Door): Cell? {
        var cell: Cell? = null
        val grid = PuzzleActivity.grid
        if (grid != null) {

            var x = column
            var y = row + column % 2

            when (door as DoorDirection) {
                DoorDirection.doorLU -> {
                    x--
                    y--
                }
                DoorDirection.doorRD -> x++
                DoorDirection.doorD -> return grid.cellAt(row + 1, column)
                DoorDirection.doorLD -> x--
                DoorDirection.doorU -> return grid.cellAt(row - 1, column)
                DoorDirection.doorRU -> {
                    x++
                    y--
                }
                DoorDirection.doorSelf -> return this
                DoorDirection.noDoor -> return null
            }

            cell = grid.cellAt(y, x)
        }
        return cell
    }


    /**
     * Maps a neighbouring cell back to the door that reaches it, giving doorSelf for the same cell
     * and noDoor for cells that are not adjacent. A cell that is not a HexCell throws on the cast.
     */
    override fun findDoor(cell: Cell?): Door {
        if (cell == null)
            return DoorDirection.noDoor
        val otherHex = cell as HexCell
        return when {
            column == otherHex.column -> when {
                row == otherHex.row -> DoorDirection.doorSelf
                row == otherHex.row - 1 -> DoorDirection.doorD
                row == otherHex.row + 1 -> DoorDirection.doorU
                else -> DoorDirection.noDoor
            }
            // The same column was handled above, so here the columns differ by exactly one.
            column in otherHex.column - 1..(otherHex.column + 1) -> {
                // Even columns sit higher. The side neighbour in the same row is therefore below
                // this cell, and the upper one is a row up. Odd columns reverse this.
                if (column % 2 == 0) {
                    when {
                        row == otherHex.row -> if (column < otherHex.column) DoorDirection.doorRD else DoorDirection.doorLD
                        row == otherHex.row + 1 -> if (column >= otherHex.column) DoorDirection.doorLU else DoorDirection.doorRU
                        else -> DoorDirection.noDoor
                    }
                } else {
                    when {
                        row == otherHex.row -> if (column >= otherHex.column) DoorDirection.doorLU else DoorDirection.doorRU
                        row == otherHex.row - 1 -> if (column < otherHex.column) DoorDirection.doorRD else DoorDirection.doorLD
                        else -> DoorDirection.noDoor
                    }
                }
            }
            else -> DoorDirection.noDoor
        }
    }


    override fun getDoor(index: Int): Door {
        // Looks up the door by its index in DoorDirection.
        return DoorDirection.companion.fromIndex(index)
    }


    override fun toString(): String {
        // Example: row 2, column 3 prints as (2,3).
        return "($row,$column)"
    }
}
