/*
 * Sets up the options screen of a PuzzleGrid subclass. The layout is chosen by the smallest screen
 * width, and the controls are looked up and bundled into OptionsControls for the base class to
 * use. Labels and buttons are then given a black text shadow.
 */
package com.valrino.PathPixBubble

import android.graphics.Color
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.valrino.PathPixLib.PuzzleGrid

class Options : PuzzleGrid() {

    init {
        // Assigned during construction, so the shared configuration is in place before any
        // overridden method is called later.
        util = BubbleConfig.INSTANCE
    }

    override fun buildOptionsPage(): OptionsControls {
        setContentView(
                if (sParams.smallestWidthDp >= 540) {
                    R.layout.options_page // large version
                } else {
                    R.layout.options_page_small // small version
                }
        )

        val b = findViewById<Button>(R.id.okButton)
        val m = findViewById<Button>(R.id.moreGamesButton)
        val sr = findViewById<RadioGroup>(R.id.ringTypeControl)
        val sb = findViewById<SeekBar>(R.id.volBar)
        val plus = findViewById<ImageButton>(R.id.upButton)
        val min = findViewById<ImageButton>(R.id.downButton)
        val back = findViewById<ImageButton>(R.id.backButton)
        val help = findViewById<ImageButton>(R.id.helpButton)
        // The three ring options are passed as ids, not views, so they are matched against the
        // checked id of the radio group sr.
        val controls = OptionsControls(
                b, m, sr,
                R.id.mutedButton, R.id.brightButton, R.id.fadedButton,
                sb, plus, min, back, help
        )

        // shadows
        setTextShadow(findViewById<TextView>(R.id.ringlabel), 1.0f, 1.0f, 1.0f, Color.BLACK)
        setTextShadow(findViewById<TextView>(R.id.vollabel), 1.0f, 1.0f, 1.0f, Color.BLACK)
        setTextShadow(findViewById<TextView>(R.id.buylabel), 1.0f, 1.0f, 1.0f, Color.BLACK)
        // The OK and more-games buttons are TextView subclasses, so they take the same shadow call
        // as the labels.
        setTextShadow(controls.okButton, 1.0f, 1.0f, 1.0f, Color.BLACK)
        setTextShadow(controls.moreGamesButton, 1.0f, 1.0f, 1.0f, Color.BLACK)

        return controls
    }
}
