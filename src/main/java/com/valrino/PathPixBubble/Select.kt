/*
 * Builds the puzzle selection list. createLayoutData works out the row height, colors and
 * thumbnail settings, measures text and thumbnail sizes into the row data, and turns the config's
 * tocEntries into numbered sections. createSelectRow then inflates each list row from that data
 * and from pixel fields that createLayoutData fills in, so createLayoutData must run first. The
 * number of quote lines is measured once, on the first row created, and cached in the row data.
 */
package com.valrino.PathPixBubble

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.view.LayoutInflater
import android.view.View
import android.widget.AbsListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.valrino.PathPixLib.PathPixActivity
import com.valrino.PathPixLib.PuzzleCatalog
import com.valrino.PathPixLib.PuzzleSelectActivity
import com.valrino.PathPixLib.SelectRow
import com.valrino.PixLib.Colors
import java.util.ArrayList
import java.util.Locale

class Select : PuzzleSelectActivity() {

    /**
     * These pixel values stay 0 until createLayoutData computes them. createSelectRow reads them
     * for every row.
     */
    private var thumbnailMargin = 0
    private var quoteLeftPadding = 0
    private var quoteRightPadding = 0
    private var quoteVerticalPadding = 0
    private var quoteLeftMargin = 0
    private var quoteStyle = PathPixActivity.ShadowData(2f, 2f, 2f, Color.BLACK)
    /**
     * Fractions of the row height (margin) or of the width left after both margins (button,
     * spacing).
     */
    private val marginFraction = .04f
    private val buttonFraction = .07f
    private val spacingFraction = .03f

    init {
        util = BubbleConfig.INSTANCE
    }

    override fun createLayoutData(): LayoutData {
        // section row data
        val rowHeight = calcRowHeight()
        // Width left after a margin on each side: 1 − 2 × 0.04 = 0.92. So solved thumbnails get
        // 0.92 × 0.07 = 0.0644 and unsolved ones 0.92 × 0.03 = 0.0276.
        val rowAvail = 1f - (2 * marginFraction)
        val unsolvedBG: Drawable = ColorDrawable(Color.TRANSPARENT)
        val solvedBG: Drawable = ColorDrawable(Colors.argb(.25f, 0f, 1f, 0.3f))
        val unsolvedHighlightFG: Drawable = ColorDrawable(Colors.argb(0f, 0f, 0f, 0.5f))
        val solvedHighlightFG: Drawable = ColorDrawable(Colors.argb(0f, 1f, 1f, 0.3f))
        // The cast throws ClassCastException if the resource is not a bitmap drawable.
        val notStartedIcon = getDrawableCompat(R.drawable.notstarted_icon) as BitmapDrawable
        val solvedPuzznumFontColor = Colors.argb(Color.CYAN, 0.5f)
        val unsolvedPuzznumFontColor: Int = getColorCompat(R.color.APPCOLOR)
        val toprowColor: Int = Colors.argb(0f, 0f, 0f, 0.7f)
        val sectionFontColor = Color.WHITE
        val sectionColor = Colors.argb(0f, 0f, 0f, .7f)
        // The hex literal exceeds Int range and so is a Long. toInt keeps the same 32 bits as an
        // opaque ARGB color.
        val dividerColor = 0xFF40FFFF.toInt()

        // isWideScreen depends on the row height, and it later decides whether quotes get a left
        // margin. Solved thumbnails get a button background, while unsolved and not-started ones
        // get none.
        val rowData = RowData(
                rowHeight = rowHeight,
                isWideScreen = hasEnoughWidth(rowHeight),
                unsolvedBG = unsolvedBG,
                solvedBG = solvedBG,
                notStartedIcon = notStartedIcon,
                unsolvedHighlightFG = unsolvedHighlightFG,
                solvedHighlightFG = solvedHighlightFG,
                solvedPuzznumFontColor = solvedPuzznumFontColor,
                unsolvedPuzznumFontColor = unsolvedPuzznumFontColor,
                uncoveredPuzznumFontColor = Color.CYAN,
                sectionColor = sectionColor,
                toprowColor = toprowColor,
                sectionFontColor = sectionFontColor,
                sectionSD = ShadowData(1f, 1f, 1f, 0),
                dividerColor = dividerColor,
                dividerHeightDP = 1,
                solvedTD = ThumbnailData(getDrawableCompat(R.drawable.sel_pic_bg_fbutton),
                        rowAvail * buttonFraction),
                unsolvedTD = ThumbnailData(null, rowAvail * spacingFraction),
                notStartedTD = ThumbnailData(null, 0f),
                puzznumLabelId = R.id.puzznumLabel,
                thumbnailId = R.id.thumbnail,
                sizeLabelId = R.id.sizeLabel,
                quoteLabelId = R.id.quoteLabel,
                rowHighlightId = R.id.rowHighlight,
                quoteMinFontSize = sParams.dpToPx(10f)
        )

        // sections
        val sections = ArrayList<PuzzleSelectActivity.PuzzleSection>()

        // return value
        val layoutData = LayoutData(
                selPageID = R.layout.select_page,
                helpButtonID = R.id.helpButton,
                optionsButtonID = R.id.optionsButton,
                backButtonID = R.id.backButton,
                selLayoutID = R.id.selLayout,
                rData = rowData,
                sectData = sections
        )

        // post-process rowData
        thumbnailMargin = Math.round(marginFraction * rowHeight)
        // Paddings are read as whole pixels. They must be loaded before the measurements below,
        // which use them.
        quoteLeftPadding = resources.getDimensionPixelSize(R.dimen.selrowQuoteLeftPadding)
        quoteRightPadding = resources.getDimensionPixelSize(R.dimen.selrowQuoteRightPadding)
        quoteVerticalPadding = resources.getDimensionPixelSize(R.dimen.selrowQuoteVerticalPadding)
        // This stays 0 on narrow screens, and createSelectRow leaves the quote margin untouched
        // when it is 0.
        if (rowData.isWideScreen) quoteLeftMargin = rowData.rowHeight
        // measuredWidth subtracts both quote paddings and a thumbnail margin on each side. For
        // example, a row height of 100 gives thumbnailMargin = round(4.0) = 4, so 8 px.
        rowData.apply {
            measuredHeight = contentHeight(this, quoteVerticalPadding)
            fontSize = thumbnailHeight(this)
            measuredWidth = textWidth(this, quoteLeftPadding + quoteRightPadding, 2 * thumbnailMargin)
        }

        // add sections
        var next = 1
        // an unset last entry ends at the total puzzle count
        if (BubbleConfig.INSTANCE.tocEntries[BubbleConfig.INSTANCE.tocEntries.size - 1].getProgress() < 0)
            // This changes the shared config, so later calls find the entry already set.
            // tocEntries must hold at least one entry, since the last-index lookup fails on an
            // empty list.
            BubbleConfig.INSTANCE.tocEntries[BubbleConfig.INSTANCE.tocEntries.size - 1].setProgress(PuzzleCatalog.getNumPuzzles())
        val sectionCount = BubbleConfig.INSTANCE.tocEntries.size
        // Each section starts one past the previous entry's progress. For example, progress values
        // 20 and 45 give sections 1–20 and 21–45, each keeping its index i.
        for (i in 0 until sectionCount) {
            BubbleConfig.INSTANCE.tocEntries[i].apply {
                layoutData.sectData.add(PuzzleSection(
                        String.format(Locale.US, sectionFormat, next, this.getProgress()), next, this.getProgress(), i
                ))
                next = this.getProgress() + 1
            }
        }
        return layoutData
    }

    /**
     * Row sizes and margins come from rData and from the fields set in createLayoutData.
     */
    override fun createSelectRow(): SelectRow {
        val rData = lData.rData
        // Inflated with no parent, so the row's list layout params are set explicitly below.
        val row = LayoutInflater.from(this).inflate(R.layout.selrow, null, false) as SelectRow

        // row dimensions
        val pLayout = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rData.rowHeight)
        row.layoutParams = pLayout

        // thumbnail
        val thumbnail: View = row.findViewById(R.id.thumbnail)
        val pThumb = thumbnail.layoutParams as RelativeLayout.LayoutParams
        // The same margin goes on all four sides, for example 4 px for a 100 px row.
        pThumb.setMargins(thumbnailMargin, thumbnailMargin, thumbnailMargin, thumbnailMargin)
        PathPixActivity.applyShadow(thumbnail, null)

        // length label
        val sizeLabel: View = row.findViewById(R.id.sizeLabel)
        // The size label is hidden in every row.
        sizeLabel.visibility = View.GONE

        // quote label
        val qView: TextView = row.findViewById(R.id.quoteLabel)
        quoteStyle.applyShadow(this, qView)
        if (quoteLeftMargin > 0) {
            val pQuote = qView.layoutParams as RelativeLayout.LayoutParams
            pQuote.leftMargin = quoteLeftMargin
        }
        // Measured only while quoteLines is unset, which in practice means on the first row, using
        // that label's paint after the shadow style is applied. Later rows reuse the cached count.
        if (rData.quoteLines <= 0) {
            val textPaint: TextPaint = qView.paint
            rData.quoteLines = measureQuoteHeight(rData, textPaint)
        }
        // The quote label is hidden after the measurement above, so quoteLines is still filled in.
        qView.visibility = View.GONE

        return row
    }
}
