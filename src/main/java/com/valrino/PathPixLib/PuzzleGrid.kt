/*
 * Connects the options page a subclass builds to the player's records. The ring radio group and
 * the volume bar start from the stored tone and volume. Each change is written straight back to
 * PlayerStats, and volume changes also go to SoundPlayer.
 */
package com.valrino.PathPixLib

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.SeekBar
import com.valrino.PathPixLib.ColorScheme.ColorTone
import com.valrino.PixLib.SoundPlayer

/**
 * The options screen: ring type (muted, bright, faded) and sound volume 0-10, both kept in the
 * player's records. Subclasses build the page in buildOptionsPage.
 */
abstract class PuzzleGrid : PathPixActivity() {

    class OptionsControls(
        val okButton: Button, val moreGamesButton: Button, val ringTypeControl: RadioGroup,
        val mutedId: Int, val brightId: Int, val fadedId: Int,
        val volBar: SeekBar, val upButton: ImageButton, val downButton: ImageButton,
        val backButton: ImageButton, val helpButton: ImageButton
    )

    protected abstract fun buildOptionsPage(): OptionsControls

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c = buildOptionsPage()
        // The ids are kept in ColorTone order, so a tone's ordinal picks its button and a button's
        // position gives back its tone; for example, checking fadedId at position 2 stores FADED.
        val toneIds = intArrayOf(c.mutedId, c.brightId, c.fadedId)
        c.ringTypeControl.check(toneIds[PlayerStats.getTone().ordinal])
        c.ringTypeControl.setOnCheckedChangeListener { _, checkedId ->
            val i = toneIds.indexOf(checkedId)
            // An id not in the list, such as -1 after the group is cleared, stores nothing.
            if (i >= 0) PlayerStats.setTone(ColorTone.values()[i])
        }
        c.volBar.max = 10
        // The progress is set before the listener is attached, so loading the stored volume does
        // not write it back.
        c.volBar.progress = PlayerStats.getVolFactor()
        c.volBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                PlayerStats.setVolFactor(progress)
                SoundPlayer.INSTANCE.setVolume(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        // The bar keeps its progress within 0..10, so up at 10 or down at 0 changes nothing; any
        // real change reaches the listener above.
        c.upButton.setOnClickListener { c.volBar.progress = c.volBar.progress + 1 }
        c.downButton.setOnClickListener { c.volBar.progress = c.volBar.progress - 1 }
        c.okButton.setOnClickListener(closeClickListener)
        c.backButton.setOnClickListener(closeClickListener)
        c.helpButton.setOnClickListener(helpClickListener)
        // The store is opened only when the board says it can be.
        c.moreGamesButton.setOnClickListener {
            val board = util.getBoard()
            if (board.canOpenStore()) board.openStore(this)
        }
    }
}
