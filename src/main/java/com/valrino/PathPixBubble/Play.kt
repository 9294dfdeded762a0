/*
 * Supplies the bubble-themed views for the puzzle play screen. createLayoutData inflates
 * play_page, looks up its buttons and containers, and bundles them with frame widths and cell and
 * background colors into LayoutData. createQuoteBox inflates the quote box, styles its text and
 * sizes it to share the screen with the board. It reads lData's percentages, so it relies on
 * layout data already being set.
 */
package com.valrino.PathPixBubble

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Rect
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.valrino.PathPixLib.Grid
import com.valrino.PathPixLib.PathPixActivity
import com.valrino.PathPixLib.PuzzleActivity
import com.valrino.PixLib.AdjTextView
import com.valrino.PixLib.Colors

class Play : PuzzleActivity() {

    private var quoteTextStyle = PathPixActivity.ShadowData(1f, 0.5f, 0.5f, 0)
    /**
     * Text sizes in sp for the quote text. createQuoteBox picks the large one on wide screens.
     */
    private val largeTextSize = 26f // bubble
    private val smallTextSize = 20f // bubble

    init {
        util = BubbleConfig.INSTANCE
    }

    @SuppressLint("InflateParams")
    override fun createQuoteBox(): View {
        // Inflated with no parent, so no layout params come from the XML root. They are set
        // explicitly before returning.
        val quoteBox = LayoutInflater.from(this).inflate(R.layout.quotebox, null, false)
        val quoteText = quoteBox.findViewById<TextView>(R.id.quotetext)
        quoteTextStyle.applyShadow(this, quoteText)
        // Only an AdjTextView gets the size override. A plain TextView keeps the size from the
        // layout.
        if (quoteText is AdjTextView) quoteText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                if (sParams.isWideScreen()) largeTextSize else smallTextSize)

        val pctWidth: Float
        val pctHeight: Float
        val gravity: Int
        val isPortrait = sParams.isPortrait()
        // The rect filled here is the area the percentages below are applied to.
        val r = fillSizeRect(Rect())
        // In landscape the quote box takes the width left after qpWidthPct, at full height, pinned
        // right. In portrait it takes the height left after qpHeightPct, at full width, pinned
        // bottom, below the board (PlayView.fitMatrixFor). For example, a width of 1080 with
        // qpWidthPct 0.4 gives 648 px.
        if (!isPortrait) {
            pctWidth = 1f - lData.qpWidthPct
            pctHeight = 1f
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        } else {
            pctWidth = 1f
            pctHeight = 1f - lData.qpHeightPct
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
        // Sizes are rounded to whole pixels. For example, a height of 1920 with qpHeightPct 0.6
        // gives round(1920 × 0.4) = 768 px.
        val qpParams = FrameLayout.LayoutParams(
                Math.round(r.width() * pctWidth),
                Math.round(r.height() * pctHeight),
                gravity
        )
        quoteBox.layoutParams = qpParams
        return quoteBox
    }

    override fun createLayoutData(grid: Grid): LayoutData {
        // The content view must be set first, since every findViewById below searches it.
        setContentView(R.layout.play_page)

        val helpButton: ImageButton = findViewById(R.id.helpButton)
        val optionsButton: ImageButton = findViewById(R.id.optionsButton)
        val backButton: ImageButton = findViewById(R.id.backButton)
        val pvButton: ImageButton = findViewById(R.id.pvButton)
        val flashlightButton: ImageButton = findViewById(R.id.flashlightButton)
        val restartButton: ImageButton = findViewById(R.id.restartButton)
        // the check button is not present in every layout
        val checkButton: ImageButton? = findViewById(R.id.checkButton)
        val playTitle: TextView = findViewById(R.id.playTitle)
        val bottomBar: RelativeLayout = findViewById(R.id.bottombar)
        val pvHolder: FrameLayout = findViewById(R.id.PVHolder)

        // The play and thumbnail frames split the grid margin 66/34 between the inner and outer
        // frame. For example, a margin of 30 gives round(19.8) = 20 inner and round(10.2) = 10
        // outer. Win and picture frames keep FrameData defaults. Both cell line colors are the
        // same value, so completed and uncompleted lines look alike.
        return LayoutData(
                helpButton = helpButton,
                optionsButton = optionsButton,
                backButton = backButton,
                pvButton = pvButton,
                flashlightButton = flashlightButton,
                restartButton = restartButton,
                checkButton = checkButton,
                title = playTitle,
                bottomBar = bottomBar,
                PVHolder = pvHolder,
                quoteBoxId = R.id.quotebox,
                quoteTextId = R.id.quotetext,
                pvFD = FrameData(
                        innerFrameWidth = Math.round(Grid.getMargin() * .66f),
                        innerFrameColor = Color.BLACK,
                        outerFrameWidth = Math.round(Grid.getMargin() * .34f),
                        outerFrameColor = getColorCompat(R.color.PLAYFRAMECOLOR)
                ),
                winFD = FrameData(),
                thumbFD = FrameData(
                        innerFrameWidth = Math.round(Grid.getMargin() * .66f),
                        innerFrameColor = Color.BLACK,
                        outerFrameWidth = Math.round(Grid.getMargin() * .34f),
                        outerFrameColor = getColorCompat(R.color.PLAYFRAMECOLOR)
                ),
                picFD = FrameData(),
                cellNormalBG = Colors.argb(.8f, .8f, .91f, 1f),
                cellHighlightedBG = Colors.argb(.4f, .3f, 1.0f, 1.0f),
                cellCompleteBG = Colors.argb(.2f, 0.0f, 0.5f, 1f),
                cellUncompletedLineColor = Color.rgb(144, 144, 221), // pvTextAColor
                cellCompletedLineColor = Color.rgb(144, 144, 221), // pvTextBColor
                pvViewBG = Colors.argb(0f, 0.0f, 0.3f, 1f),
                pvPlayBG = Colors.argb(0f, 0.0f, 0.5f, 1f),
                cellMosaicLineColor = Color.BLACK
        )
    }
}
