package com.valrino.PathPixLib

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import com.valrino.PathPixLib.ColorScheme.PuzzleStatus
import java.util.Locale

/**
 * The table of contents: one button per section of puzzles, a button for the last puzzle seen,
 * and help and options. Subclasses build the layout in createTocLayout.
 */
abstract class TocActivity : PathPixActivity() {

    /** A section button: puzzles first..last, with its texts before and after they are all solved. */
    data class TocButton(
        val button: Button, val first: Int, val last: Int, val backgroundId: Int,
        val text: String, val textColor: Int, val shadow: ShadowData,
        val doneText: String, val doneColor: Int, val doneShadow: ShadowData
    )

    data class TocLayout(
        val helpButton: ImageButton, val optionsButton: ImageButton,
        val lastSeenButton: Button, val lastSeenFormat: String, val lastSeenText: String,
        val unfinishedButtonId: Int, val finishedButtonId: Int,
        val playButton: Button?, val continueButton: Button?,
        val tocButtons: ArrayList<TocButton>
    )

    protected lateinit var tocLayout: TocLayout

    protected abstract fun createTocLayout(): TocLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tocLayout = createTocLayout()
        tocLayout.helpButton.setOnClickListener(helpClickListener)
        tocLayout.optionsButton.setOnClickListener(optionsClickListener)
        tocLayout.lastSeenButton.setOnClickListener(continueClickListener)
        tocLayout.playButton?.setOnClickListener(playClickListener)
        tocLayout.continueButton?.setOnClickListener(continueClickListener)
        for (tb in tocLayout.tocButtons) {
            tb.button.setOnClickListener {
                if (isActive) openSelect(tb.first)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val count = PuzzleCatalog.getNumPuzzles()
        for (tb in tocLayout.tocButtons) {
            // A section is finished once every puzzle of its range that exists is solved.
            val last = Math.min(tb.last, count)
            val done = tb.first <= last &&
                (tb.first..last).all { PlayerStats.getRecord(it).status == PuzzleStatus.SOLVED }
            tb.button.text = if (done) tb.doneText else tb.text
            tb.button.setTextColor(if (done) tb.doneColor else tb.textColor)
            (if (done) tb.doneShadow else tb.shadow).applyShadow(this, tb.button)
            tb.button.setBackgroundResource(if (done) tocLayout.finishedButtonId else tb.backgroundId)
        }
        tocLayout.lastSeenButton.text =
            String.format(Locale.US, tocLayout.lastSeenText, PlayerStats.getLastSeen())
    }

    /** Opens the puzzle list at the given puzzle. */
    private fun openSelect(puzzleNumber: Int) {
        val intent = Intent(this, ScreenTag.Select.getActivityClass())
        intent.putExtra("puzznum", puzzleNumber)
        startActivityForResult(intent, ScreenTag.Select.id)
    }
}
