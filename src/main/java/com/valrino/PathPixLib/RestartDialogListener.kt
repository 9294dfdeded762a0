/*
 * Restarts the puzzle through the shared PlayView reference when any button of the restart alert
 * is clicked.
 */
package com.valrino.PathPixLib

import android.content.DialogInterface

internal object RestartDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Does nothing once the PlayView reference is cleared.
        PuzzleActivity.playView?.restartPuzzle()
    }
}
