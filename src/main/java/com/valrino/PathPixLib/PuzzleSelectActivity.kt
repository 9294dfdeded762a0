/*
 * Shows a scrolling list of puzzles, grouped under section headers that a subclass supplies, and
 * starts the play screen for the puzzle the user picks. onCreate asks the subclass for LayoutData
 * and flattens the puzzle catalog into rowList, a sequence of section and select rows. A ListView
 * then uses RowAdapter to turn each entry into either a SelectRow with a status-dependent
 * thumbnail or a section-title TextView. The current puzzle and list position come from the
 * launching intent or from saved state, are written back in onSaveInstanceState, and are applied
 * in onResume, which may also auto-start the puzzle or show one alert. The selecting, isActive and
 * pendingTopPosition fields coordinate a row tap, the play screen's result and the return to this
 * screen; onStop tears the views down only while a selection is in progress, and setupViews
 * rebuilds them on start, restart or resume.
 */
package com.valrino.PathPixLib

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.Layout
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.valrino.PixLib.TextFitter
import com.valrino.common.log.Logger
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * Subclasses provide the layout data through createLayoutData and the row views through
 * createSelectRow; the activity registers itself as both the scroll listener and the item-click
 * listener of the list it builds.
 */
abstract class PuzzleSelectActivity : PathPixActivity(), AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * row height from fractions of the screen dimensions, kept between the minimum and maximum heights
     */
    protected fun calcRowHeight (minRowHeightDP: Float = 0.200f, minRowWidthDP: Float = 0.33333334f): Int {
        // Both limits are in pixels from sParams.inchesToPx; the computed height is clamped
        // between them.
        val maxHeight = sParams.inchesToPx(1.400f)
        val minHeight = sParams.inchesToPx(0.650f)
        // Each candidate takes a screen dimension, less the toolbar height, times a fraction; e.g.
        // with the defaults, a height of 1000 and a toolbar of 100 give 180, and a width of 600
        // gives (600 - 100) * 0.33333334 ≈ 167.
        val heightDP = (sParams.height - util.toolbarHeight) * minRowHeightDP
        val widthDP = (sParams.width - util.toolbarHeight) * minRowWidthDP
        // The smaller candidate wins, so in the example 167 is kept before clamping.
        var height = Math.min(Math.round(heightDP), Math.round(widthDP))
        if (height < minHeight) height = minHeight
        else if (height > maxHeight) height = maxHeight
        return height
    }

    companion object

    /**
     * subclass-specific data for the select rows
     */
    data class RowData (

            val rowHeight: Int,
            val isWideScreen: Boolean,

            // background of unsolved row
            val unsolvedBG: Drawable,

            // background of solved row "highlight"
            val solvedBG: Drawable,

            // icon to display for the NEW state
            val notStartedIcon: BitmapDrawable,

            // unsolved-row highlight
            val unsolvedHighlightFG: Drawable?,

            // solved-row highlight
            val solvedHighlightFG: Drawable?,


            // puznum text color (solved row)
            val solvedPuzznumFontColor: Int,

            // puznum text color (unsolved row)
            val unsolvedPuzznumFontColor: Int,

            // puznum text color (uncovered row i.e. "continue")
            val uncoveredPuzznumFontColor: Int,


            // section-header background color
            val sectionColor: Int,

            // first-row background color
            val toprowColor: Int,

            // section-header text color
            val sectionFontColor: Int,

            val sectionSD: PathPixActivity.ShadowData,


            val dividerColor: Int,

            val dividerHeightDP: Int,


            // thumbnail draw function data (Solved row)
            val solvedTD: ThumbnailData,

            // thumbnail draw function data (Unsolved row)
            val unsolvedTD: ThumbnailData,

            // thumbnail draw function data (New row)
            val notStartedTD: ThumbnailData,

            // view IDs within a select row
            val puzznumLabelId: Int,
            val thumbnailId: Int,
            val sizeLabelId: Int,
            val quoteLabelId: Int,

            val rowHighlightId: Int,

            val quoteMinFontSize: Float

          ) {

        /**
         * Declared in the class body, so it takes no part in the data class's equals, hashCode,
         * copy or the custom toString; it starts at 0 until a subclass sets it.
         */
        var fontSize: Float = 0.0f

        /**
         * measureQuoteHeight reads measuredHeight and measuredWidth as the box handed to
         * TextFitter, so both must be set before that call.
         */
        var measuredHeight: Int = 0  // in device pixels
        var measuredWidth: Int = 0  // in device pixels
        var quoteLines: Int = 0

        /**
         * Lists the constructor properties only; the mutable measurement fields are omitted.
         */
        override fun toString(): String {
            return "RowData(rowHeight=$rowHeight, wideScreen=$isWideScreen, unsolvedBG=$unsolvedBG, " +
                    "solvedBG=$solvedBG, notStartedIcon=$notStartedIcon, unsolvedHighlightFG=$unsolvedHighlightFG, " +
                    "solvedHighlightFG=$solvedHighlightFG, solvedPuzznumFontColor=$solvedPuzznumFontColor, " +
                    "unsolvedPuzznumFontColor=$unsolvedPuzznumFontColor, uncoveredPuzznumFontColor=$uncoveredPuzznumFontColor, " +
                    "sectionColor=$sectionColor, toprowColor=$toprowColor, sectionFontColor=$sectionFontColor, " +
                    "sectionSD=$sectionSD, dividerColor=$dividerColor, dividerHeightDP=$dividerHeightDP, " +
                    "solvedTD=$solvedTD, unsolvedTD=$unsolvedTD, notStartedTD=$notStartedTD, " +
                    "puzznumLabelId=$puzznumLabelId, thumbnailId=$thumbnailId, sizeLabelId=$sizeLabelId, " +
                    "quoteLabelId=$quoteLabelId, rowHighlightId=$rowHighlightId, " +
                    "quoteMinFontSize=$quoteMinFontSize)"
        }
    }

    /**
     * subclass-specific data for the entire activity/fragment
     */
    data class LayoutData(
            val selPageID: Int,
            val helpButtonID: Int,
            val optionsButtonID: Int,
            val backButtonID: Int,
            val selLayoutID: Int,
            val rData: RowData ,
            val sectData: ArrayList<PuzzleSection>
    ) {
        /**
         * Prints every property, including the nested RowData and the whole section list.
         */
        override fun toString(): String {
            return "LayoutData(selPageID=$selPageID, helpButtonID=$helpButtonID, optionsButtonID=$optionsButtonID, " +
                    "backButtonID=$backButtonID, selLayoutID=$selLayoutID, rData=$rData, sectData=$sectData)"
        }
    }

    /**
     * buildRowList reads only title and last: each section's last puzzle number decides where the
     * next header goes. Sections must therefore be in ascending order and must reach the final
     * puzzle in the catalog.
     */
    data class PuzzleSection(
            val title: String,
            val first: Int, // puzzle number
            val last: Int, // puzzle number
            val section: Int // zero-based section index
    ) {
        override fun toString(): String {
            return "PuzzleSection: '$title'; first: $first; last: $last; section = $section"
        }
    }

    /**
     * Both properties default, so ThumbnailData() means no background and no padding.
     */
    data class ThumbnailData(
            val bgDrawable: Drawable? = null,
            val paddingPct: Float = 0.0f
    )

    /**
     * The ordinal doubles as the adapter's view type, so the order and the count of entries must
     * agree with RowAdapter.viewTypeCount.
     */
    enum class RowType { SELECTROW, SECTIONROW }

    /**
     * itemIndex equals the item's position in rowList; for a section row, puzzleNumber is the
     * first puzzle listed under that header.
     */
    class ListItem (
            val rowType: RowType,
            val itemIndex: Int,
            val puzzleNumber: Int,
            val sectionIndex: Int
    ) {
        val isSelectRow: Boolean
            get() = rowType == RowType.SELECTROW

        val isSectionRow: Boolean
            get() = rowType == RowType.SECTIONROW

        // a debugging convenience
        override fun toString(): String {
            return "{ $rowType, $itemIndex, $puzzleNumber, $sectionIndex }"
        }
    }

    /**
     * Set in onCreate before buildRowList and setupViews, which both read it; any access earlier
     * than that throws.
     */
    lateinit var lData: LayoutData



    /**
     * calculate the height of the thumbnail to be displayed for this row
     */
    protected open fun thumbnailHeight(rd: RowData): Float {
        // Picks a fraction from the orientation and screen size; e.g. in portrait on a screen that
        // is not small, with a rowHeight of 150, the result is 0.120 * 150 = 18.
        val multiplier = when (sParams.isLandscape()) {
            true -> when (sParams.isSmallScreen()) {
                false -> 0.111f
                true -> 0.125f
            }
            false -> when (sParams.isSmallScreen()) {
                false -> 0.120f
                true -> 0.125f
            }
        }
        // Rounds to whole pixels but returns the value as a Float.
        return Math.round(multiplier * rd.rowHeight).toFloat()  // in device pixels
    }

    /**
     * row height less the padding above and below
     */
    protected fun contentHeight(rd: RowData, padding: Int): Int {
        // e.g. a rowHeight of 150 with padding 10 leaves 130.
        return rd.rowHeight - 2 * padding
    }

    /**
     * calculate the width available to render the text (if we assume side-by-side layout)
     */
    protected fun textWidth(rd: RowData, textPadding: Int, thumbnailWidth: Int): Int {  // in device pixels
        // Wide screens reserve two row heights instead of one; e.g. non-wide with width 1080 and
        // rowHeight 200 gives 880, and subtracting textPadding 20 and a thumbnail of 160 leaves
        // 700.
        val xparWidth = if (rd.isWideScreen) sParams.width - 2 * rd.rowHeight
        else sParams.width - rd.rowHeight
        return xparWidth - (textPadding + thumbnailWidth)
    }

    /**
     * calculate the height of the quotestring
     */
    protected fun measureQuoteHeight (rd: RowData, quotePaint: TextPaint): Int {
        // The box height comes from rd.measuredHeight and the width from rd.measuredWidth; the
        // result is whatever fitHeight returns for the minimum quote font size.
        val tlayout = TextFitter (quotePaint, rd.measuredHeight, Layout.Alignment.ALIGN_NORMAL)
        return tlayout.fitHeight(rd.quoteMinFontSize, rd.measuredWidth)
    }

    /**
     * supplies the layout data of the subclass
     */
    protected abstract fun createLayoutData(): LayoutData

    /**
     * title of the given puzzle
     */
    open fun getPuzzleTitle(number: Int): String = PuzzleCatalog.forPuzzle(number).title

    /**
     * hook for subclasses; does nothing by default
     */
    open fun onRowReady(row: SelectRow) = Unit

    /**
     * creates a new, unbound select row
     */
    protected abstract fun createSelectRow(): SelectRow

    /**
     * Read from the launching intent in onCreate, and consumed at most once in onResume.
     */
    private var startIfNotSolved = false

    /**
     * Set from the play screen's result and cleared at the end of every onResume, after the alert
     * choice has used it.
     */
    private var didWin = false
    /**
     * Recorded in onActivityResult and reset to 0 in onCreate and onResume.
     */
    private var lastRequestCode: Int = 0

    /**
     * Nullable because teardownViews drops these views and setupViews builds them again.
     */
    private var listView: ListView? = null
    private var selLayout: RelativeLayout? = null
    private var rowAdapter: RowAdapter? = null
    /**
     * Built once in onCreate; the adapter, findRowIndex, sectionIndexAt and onItemClick all index
     * into it by list position.
     */
    private lateinit var rowList: ArrayList<ListItem>
    /**
     * True from a row selection until the next onResume; while true, getView highlights the chosen
     * row and onStop tears down the views.
     */
    private var selecting = false


    /**
     * Exists only when there are sections; it sits over the top of the list and shows the section
     * of the first visible row.
     */
    private var floatingLabel: TextView? = null
    /**
     * List position restored by setSelectionFromTop in onResume.
     */
    private var topPosition: Int = 0
    /**
     * -1 means no pending position; onRowSelected sets it, onSaveInstanceState prefers it, and
     * onResume clears it.
     */
    private var pendingTopPosition: Int = -1  // native Android row number (after including section rows)

    // start on the first puzzle if we don't find a more recent eligible one
    var puzzleNumber = 1
        private set

    /**
     * indicate whether the screen width is at least five times minWidthDP
     */
    protected fun hasEnoughWidth(minWidthDP: Int): Boolean = sParams.width >= 5 * minWidthDP

    /**
     * if savedInstanceState is null and there was no intent, initialize with the first puzzle;
     * otherwise initialize from the calling intent or from the saved state
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // create LayoutData, rowList
        lData  = createLayoutData()
        // Must come before setupViews (which calls sectionIndexAt) and before the findRowIndex
        // call below.
        rowList = buildRowList()
        // The floating label takes its first section from topPosition as it stands here, before
        // the intent or saved state is read.
        setupViews()

        var start = false

        if (savedInstanceState == null) {  // first time 'round
            val intent = intent
            val extras = intent.getExtras()
            if (extras != null) {
                // A number outside 1..getNumPuzzles falls back to 1.
                puzzleNumber = extras.getInt("puzznum", 1)
                if (puzzleNumber < 1 || puzzleNumber > PuzzleCatalog.getNumPuzzles()) puzzleNumber = 1
                // e.g. with a header at row 0, puzzle 5 sits at row 5, so topPosition becomes 4
                // and one row shows above the chosen puzzle.
                topPosition = findRowIndex(puzzleNumber)
                topPosition = Math.max(topPosition - 1, 0)
                start = extras.getBoolean("startIfNotSolved", false)
            } else {
                puzzleNumber = 1
                topPosition = 0
            }
        } else {  // instance state restored
            // A recreated activity restores its position and never repeats the auto-start.
            puzzleNumber = savedInstanceState!!.getInt("puzznum", 1)
            if (puzzleNumber < 1 || puzzleNumber > PuzzleCatalog.getNumPuzzles()) { puzzleNumber = 1 }
            topPosition = savedInstanceState!!.getInt("topPosition", 0)
            start = false
        }

        lastRequestCode = 0
        startIfNotSolved = start

    }

    /**
     * build the row layout
     */
    private fun setupViews() {

        // Makes the call idempotent: onStart, onRestart and onResume call it too, but it builds
        // only after teardownViews has run.
        if (selLayout != null) return // already have layout

        this.setContentView(lData.selPageID)

        findViewById<ImageButton>(lData.helpButtonID).setOnClickListener(helpClickListener)
        findViewById<ImageButton>(lData.optionsButtonID).setOnClickListener(optionsClickListener)
        findViewById<ImageButton>(lData.backButtonID).setOnClickListener(backClickListener)

        val selLayout = findViewById<RelativeLayout>(lData.selLayoutID)
        this.selLayout = selLayout

        val adapter: RowAdapter = RowAdapter();
        rowAdapter = adapter
        val listView = ListView(this)
        this.listView = listView
        listView.setAdapter(adapter)
        listView.setOnItemClickListener(this)
        listView.setOnScrollListener(this)
        // A zero cache hint and a transparent selector stop the list from tinting rows itself;
        // highlighting comes from SelectRow.updateHighlighted instead.
        listView.setCacheColorHint(0)
        listView.setSelector(ColorDrawable(0))

        val dividerColor = lData.rData.dividerColor
        listView.setDivider(ColorDrawable(dividerColor))
        // The divider height is converted from dp to pixels.
        listView.dividerHeight = sParams.dpToPx(lData.rData.dividerHeightDP)

        // The list fills the layout; the floating label is added afterwards with ALIGN_PARENT_TOP,
        // so it is drawn above the list's top edge.
        val listparams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        listparams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        selLayout.addView(listView, listparams)

        if (hasSections()) {
            val sectionIndex = this.sectionIndexAt(this.topPosition)
            this.floatingLabel = createSectionView(sectionIndex, lData.rData.toprowColor)
            val selectParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            selectParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            selLayout.addView(floatingLabel, selectParams)
        }
    }

    /**
     * discard the row layout
     */
    private fun teardownViews() {

        if (selLayout == null) return // no layout to remove

        // Removing the children drops the list and the floating label together.
        selLayout?.removeAllViews()  // destroy the selection list
        selLayout = null
        listView = null

        // Tells the list its data is no longer valid before the adapter reference is released.
        rowAdapter?.notifyDataSetInvalidated()
        rowAdapter = null
        floatingLabel = null
        // Replaces the page with an empty View until setupViews inflates it again.
        this.setContentView(View(this))
    }

    /**
     * go back to the table of contents page
     */
    override fun onBackPressed() {
        goBack()
    }

    private fun goBack() {
        // Starts the table of contents and then finishes, so this screen is not left under it.
        launchScreen(ScreenTag.TOC); finish();
    }

    private fun getSectionCount(): Int = this.lData.sectData.size

    private fun hasSections(): Boolean = this.getSectionCount() > 0

    private fun buildRowList(): ArrayList<ListItem> {
        val puzzleCount = PuzzleCatalog.getNumPuzzles()
        // The capacity covers one row per puzzle plus one per section.
        val rowItems = ArrayList<ListItem>(puzzleCount + this.getSectionCount())
        // last puzzle number of the current section; a section header is added after it
        var sectionPuzzleCount = if (this.hasSections()) -1 else 9999
        var rowListIndex = 0
        var sectionIndex = -1
        // An empty catalog yields an empty list.
        if (0 < puzzleCount) {
            for (puznum in 1..puzzleCount) {
                // e.g. with sections 1..3 and 4..6: header 0 goes to row 0, puzzles 1-3 to rows
                // 1-3, header 1 to row 4, and puzzle 4 to row 5.
                if (puznum > sectionPuzzleCount) {
                    sectionIndex += 1
                    rowItems.add(ListItem(RowType.SECTIONROW, rowListIndex, puznum, sectionIndex))
                    sectionPuzzleCount = this.lData.sectData[sectionIndex].last
                    rowListIndex += 1
                }
                rowItems.add((ListItem(RowType.SELECTROW, rowListIndex, puznum, sectionIndex)))
                rowListIndex += 1
            }
        }

        return rowItems
    }

    private fun findRowIndex(puznum: Int): Int {
        // Puzzles appear once each in ascending order, and headers only push them down, so the
        // scan starts at puznum - 1; e.g. puzzle 4 in the example above: row 3 holds puzzle 3, row
        // 4 is a header, row 5 matches.
        var rowIndex = puznum - 1  // section rows only push the puzzle further down

        while (true) {
            // Returns rowList.size when no row qualifies.
            if (rowIndex >= rowList.size) {
                break
            }
            if (!rowList[rowIndex].isSectionRow &&  rowList[rowIndex].puzzleNumber >= puznum) {
                break
            }
            rowIndex += 1
        }
        return rowIndex
    }

    private fun sectionIndexAt(rowIndex: Int): Int {
        // -1 means no sections; otherwise rowIndex must be a valid rowList position, and a header
        // row reports its own section.
        if (!this.hasSections()) return -1
        val row = rowList[rowIndex]
        return row.sectionIndex
    }


    private inner class RowAdapter : BaseAdapter() {
        /**
         * Matches the two RowType entries; ListView hands back a convertView only of the same
         * type, which makes the casts in getView hold.
         */
        private val viewTypeCount = 2

        fun createRow(puznum: Int, thumb: BitmapDrawable?, solved: Boolean): SelectRow {
            val row = createSelectRow()
            row.bind(puznum, this@PuzzleSelectActivity, thumb, solved)
            return row
        }

        override fun getCount(): Int {
            return rowList.size
        }

        /**
         * Items have no object or id; onItemClick works from the position through rowList instead.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getItemViewType(position: Int): Int {
            return rowList[position].rowType.ordinal
        }

        override fun getViewTypeCount(): Int {
            return viewTypeCount
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView
            var thumb: BitmapDrawable? = null
            var solved = false

            val item = rowList[position]
            val rowType = item.rowType

            return when (rowType) {
                RowType.SELECTROW -> {
                    val puznum = item.puzzleNumber

                    // The puzzle's recorded status decides the thumbnail and the solved flag.
                    val pdata = PlayerStats.getRecord(puznum)
                    when (pdata.status) {
                        ColorScheme.PuzzleStatus.NEW -> {}
                        ColorScheme.PuzzleStatus.SAVED -> {
                            // Without a save file the record is discarded and its solution files
                            // are deleted, leaving thumb null.
                            if ((saveFile(puznum)).exists())
                                thumb = loadThumbnail((thumbFile(puznum)))
                            else {
                                pdata.discard()
                                deleteSolutionFiles(puznum)
                            }
                        }
                        ColorScheme.PuzzleStatus.SOLVED -> {
                            solved = true

                            val progress = util.progress
                            // A negative progress uses the full solved bitmap; otherwise a picture
                            // file per progress level is used, rendered on demand.
                            if (progress < 0) {  // use the solved-puzzle bitmap
                                thumb = loadBitmapDrawable(puznum)
                            } else {   // use the solved-thumbnail...
                                val sstf = pictureFile(puznum, progress)
                                // When pictureFile returns null, thumb stays null and gets the
                                // empty drawable below.
                                sstf?.let {
                                    thumb = loadThumbnail(sstf);
                                    if (thumb == null) {  // need to create it
                                        val puzzleSpecs = PuzzleCatalog.forPuzzle(puznum)
                                        // Renders the solution grid from the catalog's column and
                                        // row counts, saves it as a PNG at sstf, then reloads it
                                        // from that file.
                                        val grid = MiniGrid(puznum, puzzleSpecs.cols, puzzleSpecs.rows)
                                        val fullsizeBitmap = grid.renderBitmap(4)
                                        if (fullsizeBitmap != null) {
                                            saveBitmap(sstf, fullsizeBitmap)
                                            val progress = util.progress; // read again after rendering
                                            if (progress > 0) {  // drop the level-0 thumbnail
                                                val fullFile = pictureFile(puznum, 0);
                                                if (fullFile != null)
                                                    fullFile.delete();
                                            }
                                            thumb = loadThumbnail(sstf);
                                        }
                                    }
                                }
                            }

                            // Solved rows always get a non-null drawable, falling back to one with
                            // no bitmap.
                            if (thumb == null) {
                                thumb = BitmapDrawable(resources, null as Bitmap?)
                            }
                        }
                        else -> {
                            // Any other status is reset to NEW and persisted, and the row is built
                            // without a thumbnail.
                            Logger.log("unexpected playerstate " + pdata.status + "; changing to NEW")
                            pdata.status = ColorScheme.PuzzleStatus.NEW
                            pdata.persist()
                        }
                    }

                    // reuse the recycled row when there is one
                    val row: SelectRow
                    // A new row comes from the subclass and is bound; a recycled row is rebound to
                    // this puzzle.
                    if (view == null) {
                        row = createRow(puznum, thumb, solved)
                    } else {
                        row = view as SelectRow
                        row.rebind(puznum, this@PuzzleSelectActivity, thumb, solved)
                    }

                    // Keeps the chosen row highlighted if the list redraws while the play screen
                    // is launching.
                    if (selecting && puznum == puzzleNumber)
                        row.updateHighlighted(lData.rData, true)

                    row
                }

                // Header rows use sectionColor, while the floating label uses toprowColor.
                RowType.SECTIONROW -> {
                    if (view == null)
                        createSectionView(item.sectionIndex, lData.rData.sectionColor)
                    else
                        bindSectionView((view as TextView), item.sectionIndex)
                }
            }
        }
    }


    /**
     * Returns null if the file is missing; if decoding gives no bitmap, the file is deleted so the
     * solved branch renders it again next time.
     */
    private fun loadThumbnail(thumbFile: File): BitmapDrawable? {
        var thumb: BitmapDrawable? = null
        if  (thumbFile.exists()) {
            thumb = BitmapDrawable(resources, thumbFile.path)
            if (thumb.bitmap == null) {
                // bad thumbnail: delete it so that it gets redrawn
                thumb = null
                thumbFile.delete()
            }
        }
        return thumb
    }

    /**
     * Returns true after writing; on either exception it logs the file name and returns false. PNG
     * is lossless and ignores the quality value 0.
     */
    private fun saveBitmap(file: File, bitmap: Bitmap): Boolean {
        try {
            val stream = BufferedOutputStream(FileOutputStream(file))
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
            stream.close()
            return true
        } catch (e: FileNotFoundException) {
            Logger.log("FileNotFoundException: '" + file + '\'')
        } catch (e: IOException) {
            Logger.log("IOException: '" + file + '\'')
        }
        return false
    }

    /**
     * Builds both list headers and the floating label; only bgColor differs between them.
     */
    private fun createSectionView(sectionIndex: Int, bgColor: Int): TextView {
        val view = TextView(this)
        view.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.setTextColor(lData.rData.sectionFontColor)
        view.typeface = Typeface.DEFAULT
        lData.rData.sectionSD.applyShadow(this, view)
        view.setGravity(Gravity.LEFT or Gravity.CENTER_VERTICAL)
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        view.setBackgroundColor(bgColor)
        // 4 dp of padding on every side, converted to pixels.
        val glutDP = 4
        val glutPx = sParams.dpToPx(glutDP)
        view.setPadding(glutPx, glutPx, glutPx, glutPx)

        // keep the title on a single line, truncated at the end
        view.setMaxLines(1);
        // Keeps a long title to one line, cut off at the end.
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setHorizontallyScrolling(false);

        bindSectionView(view, sectionIndex)
        return view
    }

    /**
     * sectionIndex must be a valid index into sectData.
     */
    private fun bindSectionView(view: TextView, sectionIndex: Int): TextView {
        val title = lData.sectData[sectionIndex].title
        view.text = title
        return view
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

        // onRowSelected clears isActive, so taps are ignored from then on.
        if (!isActive) return

        // Header taps do nothing.
        if (!rowList[position].isSelectRow) return

        val rowType = rowList[position].rowType

        when (rowType) {
            RowType.SELECTROW -> onRowSelected(view, position)

            RowType.SECTIONROW -> { }
        }
    }

    /**
     * onRowSelected: row-selection handler
     * User selected a puzzle; launch the corresponding puzzle.
     * view will be null in the case that startIfNotSolved==true
     */
    private fun onRowSelected(view: View?, position: Int) {
        // Clearing isActive also blocks floating-label updates and the dialog buttons until
        // isActive is set again.
        isActive = false
        selecting = true

        var position = position
        // A null view comes from the delayed auto-start in onResume, where puzzleNumber is already
        // set, so its row is looked up instead.
        if (view != null) {
            (view as SelectRow).updateHighlighted(lData.rData, true)

            puzzleNumber = rowList[position].puzzleNumber
        } else {
            position = findRowIndex(puzzleNumber)
        }

        // pendingTopPosition is where the list is positioned when we come back to the puzzle selection page
        pendingTopPosition = Math.max(position - 1, 0)

        // Records the puzzle as last seen and starts Play with a "puzznum" extra; the
        // ScreenTag.Play.id request code lets onActivityResult recognise the reply.
        PlayerStats.setLastSeen(puzzleNumber)
        val intent = Intent(this, ScreenTag.Play.getActivityClass())
        val bundle = Bundle()
        bundle.putInt("puzznum", puzzleNumber)
        intent.putExtras(bundle)
        startActivityForResult(intent, ScreenTag.Play.id)
    }

    /**
     * save the current puzzle number and list position
     */
    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)
        outState.putInt("puzznum", puzzleNumber)
        // A pending position wins over the current scroll, so after play the list reopens one row
        // above the chosen puzzle; otherwise the first visible row is used, or 0 without a list.
        val first = if (pendingTopPosition >= 0) pendingTopPosition else if (listView != null) listView!!.firstVisiblePosition else 0
        outState.putInt("topPosition", first)
        // Also copied into topPosition for the next onResume.
        topPosition = first
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from Play updates didWin; a missing extra reads as false.
        if (requestCode == ScreenTag.Play.id && resultCode == Activity.RESULT_OK) {
            val extras = data?.getExtras()
            extras?.let {
                didWin = it.getBoolean("didWin")
            }
        }
        lastRequestCode = requestCode
    }


    /**
     * refresh the list and either start the pending puzzle or show a dialog
     */
    override fun onResume() {

        super.onResume()
        // Rebuilds the views if onStop tore them down.
        setupViews()

        pendingTopPosition = -1
        // Redraws the rows so statuses and thumbnails reflect what happened in play.
        rowAdapter?.notifyDataSetChanged()

        selecting = false

        // Scrolls so the row at topPosition sits at the top.
        listView?.setSelectionFromTop(topPosition, 0)

        // Auto-start runs only for an unsolved puzzle and only once; after a 400 ms delay it
        // selects the puzzle through onRowSelected with a null view.
        if (startIfNotSolved && PlayerStats.getRecord(puzzleNumber).status != ColorScheme.PuzzleStatus.SOLVED) {
            startIfNotSolved = false
            isActive = false
            selecting = true

            Handler().postDelayed(Runnable{ onRowSelected(null, 0) }, 400)
        } else {
            // Shows at most one alert: WOW after a win if allowed, otherwise BUYNAG, otherwise
            // ALICEBOOK.
            if (didWin && isDialogAllowed(PuzzleDialog.AlertType.WOW) && PlayerStats.shouldShowWow()) {
                dialogManager.showAlert(this, PuzzleDialog.AlertType.WOW, winClickListener)
            } else if (isDialogAllowed(PuzzleDialog.AlertType.BUYNAG)) {
                dialogManager.showAlert(this, PuzzleDialog.AlertType.BUYNAG, buyClickListener)
            } else if (isDialogAllowed(PuzzleDialog.AlertType.ALICEBOOK)) {
                showDialog(PuzzleDialog.AlertType.ALICEBOOK)
            }
        }
        didWin = false
        lastRequestCode = 0
    }

    override fun onStart() {

        super.onStart()
        setupViews()
    }

    override fun onRestart() {

        super.onRestart()
        setupViews()
    }

    override fun onStop() {

        super.onStop()
        // Releases the list only when the activity stops for a selection; onStart, onRestart or
        // onResume rebuild it.
        if (selecting) teardownViews()
    }


    /**
     * Ignored while inactive; otherwise records the alert type and, on the positive button, opens
     * the store if the board allows it.
     */
    private val winClickListener = object : DialogInterface.OnClickListener {
        private val kGotoAppStore = DialogInterface.BUTTON_POSITIVE  // invokes AppStore
        private val kSkip         = DialogInterface.BUTTON_NEGATIVE

        override fun onClick(dialog: DialogInterface, which: Int) {
            if (!isActive) return

            PlayerStats.recordAlert(dialogManager.getAlertType())
            when (which) {
                kGotoAppStore -> {
                    val board = util.board
                    if (board.canOpenStore())
                        board.openStore(this@PuzzleSelectActivity)
                }
                kSkip -> { }
            }
        }
    }

    /**
     * Unlike the win listener, it records nothing; the positive button starts a purchase when the
     * board allows one.
     */
    private val buyClickListener = object : DialogInterface.OnClickListener {
        private val kGotoAppStore = DialogInterface.BUTTON_POSITIVE  // invokes AppStore
        private val kSkip         = DialogInterface.BUTTON_NEGATIVE

        override fun onClick(dialog: DialogInterface, which: Int) {
            if (!isActive) return

            when (which) {
                kGotoAppStore -> {
                    val board = util.board
                    if (board.canPurchase())
                        board.purchase(this@PuzzleSelectActivity, null) // no completion action
                }
                kSkip -> { }
            }
        }
    }


    private val backClickListener = View.OnClickListener {
        onBackPressed()
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) { }

    /**
     * Shows the section of the first visible row in the floating label; it does nothing while
     * inactive or when there are no sections.
     */
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

        if (!isActive) return

        val label = floatingLabel
        if (label != null && hasSections()) {
            bindSectionView(label, sectionIndexAt(firstVisibleItem))
        }
    }


}
