/*
 * Draws and wires one square cell of a rectangular puzzle grid. The cell's number gives its row
 * and column, which locate and cellRect turn into a pixel rectangle, and which findCell and
 * findDoor use to move between a cell and the direction joining it to another cell. drawCell
 * paints in layers chosen by the draw state: background, outline, the path stroke through prevDoor
 * and nextDoor, walls taken from doorBits, then group markers. Paints and rects come from Pools
 * and are released before each method returns. applyPalette unpacks three bytes into link, door
 * and extra bits, and drawBorder paints thumbnail and picture fills.
 */
package com.valrino.PathPixLib.Grids

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.Style
import android.graphics.Rect
import com.valrino.PathPixLib.Cell
import com.valrino.PathPixLib.ColorScheme
import com.valrino.PathPixLib.Door
import com.valrino.PathPixLib.Grid
import com.valrino.PathPixLib.PuzzleActivity
import com.valrino.PathPixLib.PuzzleLoader
import com.valrino.PathPixLib.BoardType
import com.valrino.PixLib.Pools

open class DoorCell(bits: Int) : Cell(bits) {
	/**
	 * Row-major split of the cell number: with 5 columns, cell 12 is row 2, column 2.
	 */
	private val row = bits / Grid.getCols()
	private val column = bits % Grid.getCols()
	/**
	 * Returned unchanged by getKind.
	 */
	private val doorMask: Int = RectDoorway.allMask()

	/**
	 * Either side of the path may be noDoor, for example at a path end, and then no stroke is
	 * drawn on that side.
	 */
	private fun drawDoorMarks(canvas: Canvas, rect: Rect, paint: Paint) {
		if (prevDoor != BoardType.noDoor) {
			drawDoorMark(canvas, rect, prevDoor, paint)
		}
		if (nextDoor != BoardType.noDoor) {
			drawDoorMark(canvas, rect, nextDoor, paint)
		}
	}

	private fun drawDoorMark(canvas: Canvas, rect: Rect, door: Door?, paint: Paint) {
		val x0 = rect.exactCenterX()
		val y0 = rect.exactCenterY()

		var x1 = x0
		var y1 = y0

		when (door as RectDoorway) {
			// Each stroke runs from the centre to 2 px past the edge, so strokes from neighbouring
			// cells overlap across the border line.
			RectDoorway.doorUp -> y1 = rect.top.toFloat() - 2
			RectDoorway.doorDown -> y1 = rect.bottom.toFloat() + 2
			RectDoorway.doorRight -> x1 = rect.right.toFloat() + 2
			RectDoorway.doorLeft -> x1 = rect.left.toFloat() - 2
			else -> {
				// no line for the other doors
				return
			}
		}

		canvas.drawLine(x0, y0, x1, y1, paint)
	}

	private fun drawWalls(canvas: Canvas, rect: Rect, paint: Paint) {
		// Each set door bit produces a red bar along that edge, so with no bits set nothing is
		// drawn.
		if (doorBits == 0) return
		var x0: Float
		var y0: Float
		// The bar is one ninth of the cell height, so a 45 px cell gets 5 px bars.
		val thick = rect.height() / 9f
		paint.color = Color.RED
		paint.strokeWidth = thick
		
		for (door in RectDoorway.all()) {
			if (!hasDoor(door)) continue

			when (door) {
				RectDoorway.doorUp -> {
					x0 = rect.left.toFloat()
					// The stroke is centred on the line, so moving it in by half its width keeps
					// the whole bar inside the cell.
					y0 = rect.top + thick / 2f
					val x1 = rect.right.toFloat()
					val y1 = y0
					canvas.drawLine(x0, y0, x1, y1, paint)
				}
				RectDoorway.doorDown -> {
					x0 = rect.left.toFloat()
					y0 = rect.bottom - thick / 2f
					val x1 = rect.right.toFloat()
					val y1 = y0
					canvas.drawLine(x0, y0, x1, y1, paint)
				}
				RectDoorway.doorLeft -> {
					x0 = rect.left + thick / 2f
					y0 = rect.top.toFloat()
					val x1 = x0
					val y1 = rect.bottom.toFloat()
					canvas.drawLine(x0, y0, x1, y1, paint)
				}
				RectDoorway.doorRight -> {
					x0 = rect.right - thick / 2f
					y0 = rect.top.toFloat()
					val x1 = x0
					val y1 = rect.bottom.toFloat()
					canvas.drawLine(x0, y0, x1, y1, paint)
				}
				else -> {
				}
			}
		}
	}

	override fun locate(cellWidth: Int, dimen: Int, r: Rect): Rect {
		// Places the rect at this cell's row and column, given the cell size
		// and the grid offset.
		r.set(0, 0, cellWidth, cellWidth)
		// With cellWidth 40, dimen 10, row 2 and column 3, the rect spans left 130, top 90, right
		// 170, bottom 130.
		r.offset(column * cellWidth + dimen, row * cellWidth + dimen)
		return r
	}

	override fun cellRect(r: Rect): Rect {
		return locate(Grid.getCellSize(), Grid.getMargin(), r)
	}

	override fun findCell(door: Door): Cell? {
		// Without a grid there are no neighbours to look up.
		val grid = PuzzleActivity.grid ?: return null

		return when(door as RectDoorway) {
			RectDoorway.doorLeft -> grid.cellAt(row, column - 1)
			RectDoorway.doorUp -> grid.cellAt(row - 1, column)
			RectDoorway.doorRight -> grid.cellAt(row, column + 1)
			RectDoorway.doorDown -> grid.cellAt(row + 1, column)
			// doorSelf maps back to this cell, and noDoor maps to no cell.
			RectDoorway.doorSelf -> this
			RectDoorway.noDoor -> null
		}
	}

	/**
	 * Only the row and column are compared, not the distance. (2,3) against (2,7) gives doorRight,
	 * and a cell sharing neither row nor column gives noDoor.
	 */
	override fun findDoor(cell: Cell?): Door {
		if (cell == null) {
			return RectDoorway.noDoor
		} else {
			val other = cell as DoorCell

			if (other.row == row) {
				return if (other.column == column)
					RectDoorway.doorSelf else
						if (other.column > column)
							RectDoorway.doorRight else
								RectDoorway.doorLeft
			} else {
				return if (other.column == column)
					if (other.row > row)
						RectDoorway.doorDown else
							RectDoorway.doorUp else
								RectDoorway.noDoor

			}
		}
	}

	override fun drawCell(c: Canvas, cellrect: Rect, fillState: CellState?) {
		// THUMB is not drawn here, so it falls back to the cell's own state just as a null state
		// does.
		val state = if (fillState === CellState.THUMB) null else fillState
		val drawMode = state ?: getState()
		val cellRectF = Pools.obtainRectF().apply { set(cellrect) }
		val w = cellRectF.width()
		val fillPaint = Pools.obtainPaint().apply { style = Style.FILL }
		val strokePaint = Pools.obtainPaint().apply { style = Style.STROKE }
		
		// determine fill color
		val fillColor: Int = when(drawMode) {
			CellState.MOSAIC,
			CellState.PICTURE -> Cell.companion.getThinColor(groupIndex)
			CellState.HIGHLIGHTED -> Cell.companion.highlightedBgColor
			CellState.SINGLETON,
			CellState.COMPLETE -> Cell.companion.completeBgColor
			CellState.FLASH -> Cell.companion.defaultColors[paletteIndex]
			else -> Cell.companion.normalBgColor
		}

		fillPaint.color = fillColor
		fillPaint.isAntiAlias = false

		// fill the cell background
		c.drawRect(cellrect, fillPaint)
		
		// Finished and picture states get the completed line colour.
		val lineColor: Int = if ((drawMode === CellState.COMPLETE)
			|| (drawMode === CellState.SINGLETON)
			|| (drawMode === CellState.PICTURE)) Cell.companion.completedLineColor
			 else Cell.companion.uncompletedLineColor

		// outline the cell
		when (drawMode) {
			// These states are drawn without a grid outline.
			CellState.MOSAIC,
			CellState.PICTURE,
			CellState.FLASH,
			CellState.COMPLETE,
			CellState.SINGLETON -> {
			}

			else -> {
				val outline = Pools.obtainRect()
				outline.set(cellrect)
				// Android rects exclude right and bottom, so the hairline is pulled in by one
				// pixel to stay on the cell's own pixels.
				outline.bottom--
				outline.right--
				strokePaint.strokeWidth = 0f
				strokePaint.color = lineColor
				strokePaint.isAntiAlias = false
				c.drawRect(outline, strokePaint)
				Pools.release(outline)
			}
		}

		// draw the path through the cell's doors
		when (drawMode) {
			CellState.HIGHLIGHTED,
			CellState.COMPLETE,
			CellState.THIN -> {
				// Thin paths use a third of the width and the other states use three quarters. A
				// 48 px cell gives 16 px or 36 px.
				val strokeWidth = if (drawMode === CellState.THIN) (1f / 3f) * w else
					w * 3f / 4f

				strokePaint.color = Cell.companion.getThinColor(groupIndex)
				strokePaint.strokeWidth = strokeWidth
				strokePaint.isAntiAlias = false
				drawDoorMarks(c, cellrect, strokePaint)

				if (!isGrouped) {
					fillPaint.color = Cell.companion.getThinColor(groupIndex)
					fillPaint.isAntiAlias = true
					// Half the stroke width, so any circle matches the path's thickness.
					val r = strokeWidth / 2f

					// The tail shows a circle with the group length in it. When highlighted it
					// keeps the group colour; otherwise it is white with black text.
					if (isPathTail) {
						val textColor: Int
						if (drawMode === CellState.HIGHLIGHTED) {
							textColor = Cell.companion.getHighlightColor(groupIndex)
						} else {
							fillPaint.color = Color.WHITE
							textColor = Color.BLACK
						}

						c.drawCircle(
							cellrect.exactCenterX(),
							cellrect.exactCenterY(), r, fillPaint
						)

						drawNumber(
							cellrect.exactCenterX(), cellrect.exactCenterY() + r / 2, groupLength, 1.5f * r, textColor, c)
					} else {
						// round off the corner where the path turns
						if (nextDoor != prevDoor.opposite) {
							c.drawCircle(
								cellrect.exactCenterX(),
								cellrect.exactCenterY(), r, fillPaint)
						}
					}
				}
			}
			else -> {
			}
		}

		// Draw the walls of the cells
		when (drawMode) {
			// Walls are left out of the mosaic, picture and flash views.
			CellState.MOSAIC,
			CellState.PICTURE,
			CellState.FLASH -> {
			}

			else -> {
				strokePaint.isAntiAlias = false
				drawWalls(c, cellrect, strokePaint)
			}
		}


		// grouped cells get an inset marker with their number
		if (isGrouped) {
			when (drawMode) {
				CellState.SINGLETON -> {
					// The inner square is 75% of the width. A 40 px cell gets a 5 px inset on each
					// side, so the square is 30 px and the radius used for the number is 15.
					val innerToOuterRatio = .75f
					val radius = innerToOuterRatio * w / 2f
					val sourceInset = ((w - innerToOuterRatio * w) / 2f)
					val fillRect = Pools.obtainRectF().apply { set(cellRectF) }

					fillRect.inset(sourceInset, sourceInset)
					fillPaint.color = Cell.companion.getThinColor(groupIndex)
					fillPaint.isAntiAlias = false
					c.drawRect(fillRect, fillPaint)

					// The rank number is shown only when the cell belongs to more than one group.
					if (isMultiGroup) {
						drawNumber(cellrect.exactCenterX() - 1.0f,
							cellrect.exactCenterY() + radius / 2f,
							rank, 1.5f * radius, Cell.companion.getHighlightColor(groupIndex), c)
						Pools.release(fillRect)
					} else {
						Pools.release(fillRect)
					}
				}

				CellState.COMPLETE -> {
					val innerToOuterRatio = .75f
					val radius = innerToOuterRatio * w / 2f
					val fillRect = Pools.obtainRectF()
					val sourceInset = (w - innerToOuterRatio * w) / 2

					fillRect.set(cellrect)
					fillRect.inset(sourceInset, sourceInset)
					fillPaint.color = Cell.companion.getThinColor(groupIndex)
					fillPaint.isAntiAlias = false
					c.drawRect(fillRect, fillPaint)

					drawNumber(cellrect.exactCenterX() - 1,
						cellrect.exactCenterY() + radius / 2f,
						rank, 1.5f * radius, Cell.companion.getHighlightColor(groupIndex), c)
					Pools.release(fillRect)
				}

				CellState.HIGHLIGHTED,
				CellState.THIN -> {
					// For a 40 px cell, ir is 15, mr is 13 and rr is 17. The FADED tone widens the
					// inner disc to ir.
					val ir = w * .75f / 2f
					var mr = w * thinRatio
					val rr = w * thickRatio
					val raisedColor = Cell.companion.getThinColor(rank)
					val color: Int = when (Cell.companion.cellStyle) {
						ColorScheme.ColorTone.MUTED -> Cell.companion.getMosaicColor(rank)
						ColorScheme.ColorTone.BRIGHT -> Cell.companion.getPaletteColor(rank)
						ColorScheme.ColorTone.FADED -> {
							mr = ir
							Cell.companion.getPictureColor(rank)
						}
					}

					fillPaint.isAntiAlias = true
					fillPaint.color = color
					// The outer disc uses the tone colour and the inner disc uses the rank's thin
					// colour, which leaves a ring.
					c.drawCircle(cellrect.exactCenterX(), cellrect.exactCenterY(), rr, fillPaint)

					fillPaint.color = raisedColor
					c.drawCircle(cellrect.exactCenterX(), cellrect.exactCenterY(), mr, fillPaint)

					drawNumber(cellrect.exactCenterX() - 1, rr / 2 + cellrect.exactCenterY(), rank, 1.5f * ir, Cell.companion.getHighlightColor(groupIndex), c)
				}

				else -> {
				}
			}
		}

		// Mosaic cells get a 4 px border in the mosaic line colour, drawn on top of everything
		// else.
		if (drawMode === CellState.MOSAIC) {
			strokePaint.strokeWidth = 4f
			strokePaint.color = Cell.companion.mosaicLineColor
			c.drawRect(cellrect, strokePaint)
		}

		Pools.release(fillPaint)
		Pools.release(strokePaint)
		Pools.release(cellRectF)
	}

	/**
	 * Finds this cell's rect from the grid's current cell size and margin, then draws the cell
	 * there.
	 */
	override fun drawOverlay(canvas: Canvas, drawMode: CellState?) {
		val r = Pools.obtainRect()
		cellRect(r)
		drawCell(canvas, r, drawMode)
		Pools.release(r)
	}

	override fun applyPalette(ppz: PuzzleLoader) {
		// the palette entry is packed into three bytes
		val bytes = ByteArray(3)
		ppz.feed(bytes)
		// Masking with 0xff turns the signed bytes into 0..255.
		val byte0 = bytes[0].toInt() and 0xff
		val byte1 = bytes[1].toInt() and 0xff
		// The top five bits of the first byte hold the link bits. For example, 0xAB gives 21.
		setLinkBits((byte0 shr 3) and 0b11111)
		// The low three bits of the first byte become bits 8 to 10 and the low three bits of the
		// second byte become bits 0 to 2. With 0xAB and 0x05 the result is 0x305.
		doorBits = (byte0 and 0b111) shl 8 or (byte1 and 0b111)
		extraBits = bytes[2].toInt() and 0xff
	}

	override fun drawBorder(canvas: Canvas, cellrect: Rect, dm: CellState) {
		// Thumbnails draw nothing for cells that are neither grouped nor in a solved group.
		if (dm === CellState.THUMB) {
			if (!isGroupSolved && !isGrouped) {
				return
			}

			// A quarter inset leaves a centred square half the cell's size. A 40 px cell gets a 20
			// px square inset by 10.
			val inset = cellrect.width() / 4
			val thumbrect = Pools.obtainRect()

			thumbrect.set(cellrect)
			thumbrect.inset(inset, inset)

			val fillPaint = Pools.obtainPaint()
			fillPaint.style = Style.FILL
			fillPaint.color = Cell.companion.getThinColor(groupIndex)
			fillPaint.isAntiAlias = false
			fillPaint.isFilterBitmap = false

			canvas.drawRect(thumbrect, fillPaint)

			if (isGroupSolved) {
				// For a solved group, the square is copied toward each door on the path so that it
				// touches the edge and joins the neighbour's square.
				for (d in RectDoorway.all()) {
					if (d === nextDoor || d === prevDoor) {
						when (d) {
							RectDoorway.doorLeft -> thumbrect.offsetTo(
								cellrect.left, cellrect.top + inset
							)
							RectDoorway.doorRight -> thumbrect.offsetTo(
								cellrect.left + 2 * inset, cellrect.top + inset
							)

							RectDoorway.doorUp -> thumbrect.offsetTo(
								cellrect.left + inset, cellrect.top
							)
							RectDoorway.doorDown -> thumbrect.offsetTo(
								cellrect.left + inset, cellrect.top + 2 * inset
							)
							else -> continue
						}
						canvas.drawRect(thumbrect, fillPaint)
					}
				}
			}

			Pools.release(thumbrect)
			Pools.release(fillPaint)
		} else if (dm === CellState.PICTURE) {
			val paint = Pools.obtainPaint().apply {
				style = Style.FILL
				color = Cell.companion.getThinColor(groupIndex)
				isAntiAlias = false
			}

			canvas.drawRect(cellrect, paint)
			Pools.release(paint)
		}
	}

	companion object {
		/**
		 * Fractions of the cell width used as the radii of the inner and outer discs for grouped
		 * cells.
		 */
		private val thinRatio = 0.325f
		private val thickRatio = 0.425f
	}

	override fun hasDoor(door: Door): Boolean {
		val doorway = (door as RectDoorway)

		// A door counts only if it is a real door and its mask bit is set in doorBits.
		return door.isDoor
				&& (doorBits and doorway.mask) != 0
	}

	override fun getDoor(index: Int): Door = RectDoorway.byIndex(index)
	override fun getKind(): Int {
		return doorMask
	}
}
