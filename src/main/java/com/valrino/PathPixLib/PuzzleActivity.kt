package com.valrino.PathPixLib

import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.valrino.PathPixLib.PuzzleDialog.AlertType
import com.valrino.PathPixLib.ColorScheme.PuzzleStatus
import com.valrino.PathPixLib.geometry.BlobGrid
import com.valrino.PathPixLib.geometry.CookieGrid
import com.valrino.PathPixLib.Grids.HexGrid
import com.valrino.PathPixLib.geometry.RectGrid
import com.valrino.PathPixLib.tiles.TileViews
import com.valrino.PixLib.SoundPlayer
import com.valrino.common.log.Logger
import java.io.File
import java.lang.ref.WeakReference

/**
 * Superclass visual element that actually plays the game
 * 
 * * A board or graphic where the game is played.
 * * A top bar with a title, help, options, and back button.
 * * A bottom bar with game state buttons (view solved "PV", toggle flashlight)
 *   and game self-management buttons (restart)
 * 
 * Each subclass needs to implement createLayoutData to initialize the
 * game-specific layout.
 */
abstract class PuzzleActivity : PathPixActivity() {
    //----------------------------------------------------------------------------
    // Data types
    //----------------------------------------------------------------------------
    enum class ButtonState { NOBUTTON, ON, OFF }

    /**
     * Negative widths count as zero padding; inner -3 and outer 4 give totalPadding 4.
     */
    data class FrameData(val innerFrameWidth: Int = 0, val innerFrameColor: Int = 0,
                    val outerFrameWidth: Int = 0, val outerFrameColor: Int = 0) {
        val innerPadding = innerFrameWidth.coerceAtLeast(0)
        val outerPadding = outerFrameWidth.coerceAtLeast(0)
        val totalPadding get() = innerPadding+outerPadding
    }

    data class LayoutData(
        val helpButton: ImageButton,
        val optionsButton: ImageButton,
        val backButton: ImageButton,
        val pvButton: ImageButton,
        val flashlightButton: ImageButton,
        val restartButton: ImageButton,
        val checkButton: ImageButton? = null,
        val title: TextView,
        val bottomBar: RelativeLayout,
        val PVHolder: FrameLayout,
        val quoteBoxId: Int = 0,
        val quoteTextId: Int = 0,
        val qpWidthPct: Float = 0.6f,
        val qpHeightPct: Float = 0.6f,
        val pvFD: FrameData,
        val winFD: FrameData,
        val thumbFD: FrameData,
        val picFD: FrameData,
        val cellNormalBG: Int = 0,
        val cellHighlightedBG: Int = 0,
        val cellCompleteBG: Int = 0,
        val cellUncompletedLineColor: Int = 0,
        val cellCompletedLineColor: Int = 0,
        val cellMosaicLineColor: Int = 0,
        val pvViewBG: Int = 0,
        val pvPlayBG: Int = 0,
        val pvWinBG: Int = 0)

    /**
     * Background thread asynchronously saves thumbnail.
     */
    private class ThumbnailSaveTask(private val outFile: File, private val displayMode: Cell.CellState,
            frame: FrameData)
       : AsyncTask<Void, Void, Void>() {
        /**
         * The task holds its own FrameData instance, separate from the one passed in.
         */
        private val frameData = frame.copy()

        override fun doInBackground(vararg params: Void?) : Void? {
            // The grid is read through the static weak reference when the task runs; if it has
            // been cleared by then, nothing is rendered and the task ends quietly.
            grid?.saveImage(outFile, displayMode, frameData)
            return null
        }
    }

    private val buttonListener = object : View.OnClickListener {
        /**
         * Handle bottom bar button clicks (flashlight, play/view)
         */
        override fun onClick(v: View?) {
            // Clicks are ignored while inactive, as after onResume in START or THEEND mode.
            if (!isActive) return
            val pv = playView ?: return
            // v is cast unchecked, so this listener must only be set on ImageButtons; matching
            // against lData buttons is by identity.
            when (v as ImageButton) {
                lData.flashlightButton -> {
                    pv.toggleFlash(this@PuzzleActivity)
                }

                lData.pvButton -> {
                    pv.togglePlay(this@PuzzleActivity)
                }
            }
        }
    }

    private val restartListener = object : View.OnClickListener {
        /**
         * Handle restart button clicks
         */
        override fun onClick(v: View?) {
            if (!isActive) return
            playView?.requestRestart(this@PuzzleActivity)
        }
    }

    private val checkListener = object: View.OnClickListener {
        /**
         * Handle check button clicks
         */
        override fun onClick(v: View?) {
            if (!isActive) return
            playView?.checkSolution(this@PuzzleActivity)
        }
    }

    private val backListener = object : View.OnClickListener {
        /**
         * Propagate back button clicks as back gestures
         */
        override fun onClick(v: View?) {
            // Routed through onBackPressed so this button also returns the result via
            // returnResult.
            onBackPressed()
        }
    }

    //----------------------------------------------------------------------------
    // Private data
    //----------------------------------------------------------------------------
    private var puzzleNumber = 1
    private var mIsFirst = false

    //----------------------------------------------------------------------------
    // Layout data
    //----------------------------------------------------------------------------
    lateinit var lData: LayoutData

    //----------------------------------------------------------------------------
    // Private utilities
    //----------------------------------------------------------------------------
    /**
     * Release sounds, grid and play view resources and clear all static
     * references.
     */
    private fun releaseReferences()
    {
        // Grid and PlayView are released before their weak references are cleared, since grid and
        // playView read through those references and return null afterwards.
        SoundPlayer.INSTANCE.release()
        grid?.clearCrudeBitmap()
        playView?.onReset()
        playViewRef.clear()
        gridRef.clear()
        activityRef.clear()
    }

    /**
     * When finishing or pausing, stop any play and store the puzzle as
     * SOLVED or SAVED, unless it is already solved.
     */
    private fun savePuzzleState() {
        val rec = PlayerStats.getRecord(puzzleNumber)
        playView?.let { pv ->
            pv.stopAll()
            pv.transitionFromFlash(PlayView.Mode.NULL)
            pv.setPlayingWinSounds(false)
            // With no grid, play is still stopped but nothing is saved.
            val currentGrid = grid ?: return@let
            // A solved puzzle is left untouched; this return exits savePuzzleState entirely.
            if (rec.status == PuzzleStatus.SOLVED) return
            if (pv.isViewOnly) {
                // view only: just refresh a saved record
                if (rec.status == PuzzleStatus.SAVED)
                    // In view-only mode a SAVED record is persisted again, but no save file is
                    // written and the grid is not examined.
                    rec.persist()
                return
            }
            // inBackground is !isFinishing: while only pausing, the thumbnail renders on a background
            // thread; when finishing it renders on this thread, before releaseReferences releases
            // the grid.
            setPuzzleState(if (currentGrid.isComplete) PuzzleStatus.SOLVED
                                     else PuzzleStatus.SAVED, !isFinishing)
        }
    }

    /**
     * Write save-file for current puzzle.  Overwrites previous version if
     * any.
     * @return true if successful
     */
    private fun writeSaveFile() : Boolean {
        var result = false
        val currentGrid = grid
        val pv = playView
        if (currentGrid == null || pv == null) return false
        // The marker written here is the one loadSaveFile requires.
        val pw = PpzWriter("PPS ", 2, 6)
        // Each step runs only if all earlier ones succeeded, so the first failure stops the chain.
        result = !pw.hasError()
        if (result) result = currentGrid.writeTo(pw)
        if (result) result = pv.writeTo(this, pw)
        if (result) result = pw.save(saveFile(puzzleNumber))
        // The writer is reset whether or not the save succeeded.
        pw.reset()
        // On any failure the save file is deleted, so no partial file is left for loadSaveFile to
        // read.
        if (!result) saveFile(puzzleNumber).delete()
        return result
    }

    /**
     * Get boolean state (active, inactive, none) of a bottom bar button.
     * @param ib the ImageButton to get state from
     * @return ButtonState.ON if active, ButtonState.NOBUTTON if hidden,
     *         ButtonState.OFF if inactive, null if ib is null.
     */
    private fun getButtonState(ib: ImageButton?) : ButtonState? {
        if (ib == null) return null
        // Any non-visible state, INVISIBLE or GONE, counts as NOBUTTON.
        if (ib.visibility != View.VISIBLE) return ButtonState.NOBUTTON
        return if (ib.isActivated) ButtonState.ON else ButtonState.OFF
    }

    /**
     * Set state of a bottom bar button.  Setting to NOBUTTON hides it, any
     * other state makes it visible if it is currently hidden.
     * @param ib ImageButton to set
     * @param state the button state to set
     */
    private fun setButtonState(ib: ImageButton, state: ButtonState) {
        val curState = getButtonState(ib)
        if (curState == state) return
        // A hidden button is made visible first, so setting ON or OFF also shows it.
        if (curState == ButtonState.NOBUTTON)
            ib.visibility = View.VISIBLE
        when (state) {
            // INVISIBLE, not GONE, so the button keeps its place in the layout.
            ButtonState.NOBUTTON -> ib.visibility = View.INVISIBLE
            ButtonState.ON -> ib.isActivated = true
            ButtonState.OFF -> ib.isActivated = false
        }
    }

    /**
     * Scan the save file for the indicated puzzle and return an instance of
     * PpzReader primed with its data.
     * @param puzznum the puzzle number of the desired save file
     */
    private fun loadSaveFile(puzznum: Int) : PpzReader? {
        val file = saveFile(puzznum)
        val ppz = PpzReader()
        // On a failed load the reader is reset and null returned.
        if (!ppz.loadFile(file, util.isFinished)) {
            ppz.reset()
            return null
        }
        // Compatibility settings
        if ("PPS " != ppz.marker) return null
        val headerVersion = ppz.headerVersion
        val dataVersion = ppz.version
        // A file with a header accepts only version 6; one without a header (headerVersion 0) accepts
        // versions 4 and 5.
        if (headerVersion != 0 && (dataVersion < 6 || dataVersion > 6)) {
            ppz.reset()
            return null
        }
        if (headerVersion == 0 && (dataVersion < 4 || dataVersion > 5)) {
            ppz.reset()
            return null
        }
        return ppz
    }

    //----------------------------------------------------------------------------
    // Protected utilities
    //----------------------------------------------------------------------------
    /**
     * Fill in a Rect with the PV holder dimensions, measured from (0,0).
     * @param rect the Rect to fill.
     * @return the filled Rect, for convenience.
     */
    fun fillSizeRect(rect: Rect) : Rect {
        // Uses the holder's current size, which is 0x0 before it has been laid out.
        rect.set(0, 0, lData.PVHolder.width, lData.PVHolder.height)
        return rect
    }

    /**
     * @return a new quote box view.
     */
    abstract fun createQuoteBox() : View?

    /**
     * Override to build this game's dynamic layout
     */
    protected abstract fun createLayoutData(grid: Grid): LayoutData

    /**
     * When PlayView changes modes, update display elements to match
     */
    open fun onModeChanged(pv : PlayView, newMode: PlayView.Mode) {
        // Only VIEW and SHOWQUOTE change the layout; other modes return early and leave the
        // flashlight button as is.
        when (newMode) {
            PlayView.Mode.VIEW -> {
                lData.bottomBar.visibility = View.VISIBLE
                lData.helpButton.visibility = View.VISIBLE
                lData.optionsButton.visibility = View.VISIBLE
                lData.restartButton.visibility = View.VISIBLE
                lData.checkButton?.visibility = View.VISIBLE
            }
            PlayView.Mode.SHOWQUOTE -> {
                lData.bottomBar.visibility = View.VISIBLE
                lData.restartButton.visibility =
                        if (pv.isStartingWithSolved) View.VISIBLE else View.GONE
                lData.checkButton?.visibility = View.GONE
                lData.optionsButton.visibility = View.GONE
                lData.helpButton.visibility = View.GONE
            }
            else -> return
        }
        // Both handled modes hide the flashlight button.
        setFlashlightState(ButtonState.NOBUTTON)
    }

    /**
     * Set state of flashlight button
     */
    fun setFlashlightState(newState: ButtonState) {
        setButtonState(lData.flashlightButton, newState)
    }

    /**
     * Set state of a puzzle, saving it and its thumbnail or picture, or
     * deleting save state if reset to NEW.  A SOLVED puzzle is never moved
     * back to SAVED or SOLVED.
     * @param newState new state of puzzle: NEW, SAVED or SOLVED
     * @param inBackground true to save the thumbnail on a background thread,
     *               false to save it on this thread
     * @return true if successful.  Always false for any other state.
     */
    fun setPuzzleState(newState: PuzzleStatus, inBackground: Boolean) : Boolean
    {
        val rec = PlayerStats.getRecord(puzzleNumber)
        when (newState) {
            PuzzleStatus.NEW -> {
                // reset puzzle from saved or solved to NEW
                deleteSolutionFiles(puzzleNumber)
                rec.discard()
                return true
            }

            PuzzleStatus.SAVED -> {
                // ignore any request to go down the ladder of states
                if (rec.status == PuzzleStatus.SOLVED) return false
                rec.status = newState
                rec.persist()
                var result = writeSaveFile()
                if (result) {
                    if (inBackground) {
                        // save puzzle thumbnail on a background thread
                        val thumbFile = thumbFile(puzzleNumber)
                        // With inBackground the result reflects only the save file; the thumbnail render
                        // is not awaited.
                        ThumbnailSaveTask(thumbFile, Cell.CellState.THUMB, lData.thumbFD)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    } else {
                        // save puzzle thumbnail on this thread
                        result = grid?.let { qGrid ->
                            val thumbFile = thumbFile(puzzleNumber)
                            qGrid.saveImage(thumbFile, Cell.CellState.THUMB,
                                            lData.thumbFD)
                        } ?: false
                    }
                }
                return result
            }

            PuzzleStatus.SOLVED -> {
                // ignore any request to go down the ladder of states
                if (rec.status == PuzzleStatus.SOLVED) return false
                rec.status = newState
                rec.persist()
                // A solved puzzle keeps no save file.
                deleteSolutionFiles(puzzleNumber)
                val numPieces = util.progress
                // Negative progress skips the picture render but still reports success.
                if (numPieces < 0) return true
                val file = pictureFile(puzzleNumber, numPieces)
                // With no picture file this branch falls through to the final return false, though
                // the record is already SOLVED.
                if (file != null) {
                    return grid?.saveImage(file, Cell.CellState.PICTURE, lData.picFD) ?: false
                }
            }

            else -> return false
        }
        return false
    }

    /**
     * Set state of PV button.
     * @param newState ButtonState.ON, .OFF or .NOBUTTON
     */
    fun setPvState(newState: ButtonState) {
        setButtonState(lData.pvButton, newState)
    }

    //----------------------------------------------------------------------------
    // Activity life cycle overrides
    //----------------------------------------------------------------------------
    /**
     * Override Activity.onBackPressed() to just return the game status to the caller.
     */
    override fun onBackPressed() {
        returnResult()
    }

    /**
     * Initialize activity for puzzle.
     * @param savedInstanceState Bundle with state to restore
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From here the static activity accessor returns this instance.
        activityRef = WeakReference(this)

        // Initialize puzznum
        if (savedInstanceState == null) {
            // A fresh start has no saved state; isFirstStart reports this flag.
            mIsFirst = true
            val extras = intent.extras
            if (extras != null) {
                // With no extras the number stays at its default of 1.
                puzzleNumber = extras.getInt(PUZZLE_KEY)
            }
        } else {
            puzzleNumber = savedInstanceState.getInt(PUZZLE_KEY)
        }
        // Clamped to 1..Catalog.count(); 0 becomes 1 and count+5 becomes count.
        if (puzzleNumber < 1) puzzleNumber = 1
        val count = PuzzleCatalog.getNumPuzzles()
        if (puzzleNumber > count) puzzleNumber = count

        // get or create Grid object
        var wasCreated = false
        // An existing Grid fragment with this tag is reused; a new one is made only when none is
        // found.
        var grid = fragmentManager.findFragmentByTag("Grid") as Grid?
        if (grid == null) {
            grid = when (BoardType.current) {
                BoardType.RECT -> RectGrid()
                BoardType.COOKIE -> CookieGrid()
                BoardType.HEX -> HexGrid()
                BoardType.BLOB -> BlobGrid()
                else -> Logger.fatal("illegal geometry: " + BoardType.current)
            }
            // The commit is asynchronous; the grid is used directly below without waiting for it.
            fragmentManager.beginTransaction().add(grid, "Grid").commit()
            wasCreated = true
        } else {
            // A reused grid that is not ready is loaded again as if newly created.
            if (!grid.isLoaded) wasCreated = true
        }
        gridRef = WeakReference(grid)
        grid.loadPuzzle(this)

        //----------------------------------------------------------------------------
        // Initialize this puzzle's layout
        //----------------------------------------------------------------------------
        // Set before the fix-up below, whose SOLVED state saves the picture with lData.picFD.
        lData = createLayoutData(grid)
        Cell.companion.applyLayout(this)

        //----------------------------------------------------------------------------
        // Load any game save file
        //----------------------------------------------------------------------------
        var ppz: PpzReader? = null
        val rec = PlayerStats.getRecord(puzzleNumber)
        if (rec.status == PuzzleStatus.SAVED) {
            ppz = loadSaveFile(puzzleNumber)
            if (ppz != null) {
                // The grid's marker byte must be an uppercase ASCII letter; otherwise the save
                // file and record are discarded.
                val marker = ppz.getUnsignedByte(grid.doubleCellCount)
                if (marker < 'A'.toInt() || marker > 'Z'.toInt()) ppz = null
                if (ppz == null) {
                    // discard a save file with an invalid marker
                    deleteSolutionFiles(puzzleNumber)
                    rec.discard()
                }
            }
        }
        var result = true
        if (wasCreated) {
            // Only a newly created or unready grid loads from the reader; ppz is null when there
            // is nothing saved.
            result = grid.load(ppz)
            // If loading left the reader closed, the save file and record are dropped and the
            // PlayView gets no reader.
            if (ppz != null && ppz.isClosed) {
                deleteSolutionFiles(puzzleNumber)
                rec.discard()
                ppz = null
            }

            // check and fix inconsistent states
            if (rec.status == PuzzleStatus.SOLVED || grid.isComplete) {
                grid.reset()
                grid.solve()
                setPuzzleState(PuzzleStatus.SOLVED, true)
            }
        } else {
            // A reused grid keeps its data but its segment is still skipped, so the reader sits
            // after it for the PlayView.
            ppz?.skipBytes(grid.doubleCellCount) // skip Grid data segment
        }

        //----------------------------------------------------------------------------
        // Configure action bar
        //----------------------------------------------------------------------------
        lData.title.text = "#$puzzleNumber"
        // lData is set above, before any listener that reads it is attached.
        lData.backButton.setOnClickListener(backListener)
        lData.helpButton.setOnClickListener(helpClickListener)
        lData.optionsButton.setOnClickListener(optionsClickListener)
        lData.pvButton.setOnClickListener(buttonListener)
        lData.flashlightButton.setOnClickListener(buttonListener)
        lData.restartButton.setOnClickListener(restartListener)
        lData.checkButton?.setOnClickListener(checkListener)
        setFlashlightState(ButtonState.NOBUTTON)
        setPvState(ButtonState.NOBUTTON)

        // Create and add a PlayView.
        val pv = when (BoardType.current) {
            // Cookie boards get the scrolling PlayView; all other types get the plain one.
            BoardType.COOKIE -> CellScrollView(this, savedInstanceState, ppz, grid)
            else -> PlayView(this, savedInstanceState, ppz, grid)
        }
        playViewRef = WeakReference(pv)
        // The reader is reset once the PlayView has been built from it.
        ppz?.reset()
        val bb = grid.getViewRect(RectF())
        val holder = lData.PVHolder
        // The PlayView is sized to the grid bounds, not to the holder.
        holder.addView(pv, bb.width().toInt(), bb.height().toInt())
        if (rec.status == PuzzleStatus.SAVED) {
            // A SAVED puzzle has its save and thumbnail rewritten when grid loading failed or the
            // thumbnail is missing.
            if (!result || !thumbFile(puzzleNumber).exists())
                setPuzzleState(PuzzleStatus.SAVED, true) // Generate initial thumbnail
        }

        // restore an open dialog
        if (!grid.isComplete && savedInstanceState != null) {
            val dialogName = savedInstanceState.getString("dlgtype")
            if (dialogName != null) {
                // valueOf throws for a name that is not an AlertType.
                val dlgType = AlertType.valueOf(dialogName)
                val configing = savedInstanceState.getBoolean("configchange")
                if (dlgType.isHelpType) {
                    showDialog(dlgType)
                } else when (dlgType) {
                    // The restart dialog comes back only across a configuration change.
                    AlertType.RESTART -> if (configing) showRestartDialog()
                    else -> { }
                }
            }
        }
    }

    /**
     * Save puzzle state when the game is paused, and release resources when
     * finishing.
     */
    override fun onPause() {
        super.onPause()

        // Saving comes first, while playView and grid are still reachable; releaseReferences
        // clears them.
        savePuzzleState() // save puzzle state for return to play
        val pv = playView
        if (pv != null && isFinishing) pv.endGame()
        if (isFinishing) releaseReferences() // release any static references and resources
    }

    /**
     * Handle resume, reloading sounds if the tone setting changed.
     */
    override fun onResume() {
        super.onResume()
        // Nothing resumes if either weak reference has been cleared.
        val grd = grid ?: return
        val pv = playView ?: return
        val tone = PlayerStats.getTone()
        // Sounds are reloaded only when the stored tone differs from Cell's current one.
        if (tone != Cell.companion.cellStyle) {
            Cell.companion.cellStyle = tone
            TileViews.companion.invalidateAll()
        }
        val pvMode = pv.curMode
        if (pvMode == PlayView.Mode.START) {
            // In START mode onGameReady is posted, so it runs after the work already queued for
            // the view.
            pv.post {
                pv.onGameReady(this@PuzzleActivity, grd)
            }
        }
        if (pvMode != PlayView.Mode.START && pvMode != PlayView.Mode.THEEND) {
            pv.onPlayResume(this, grd)
        } else {
            // START and THEEND leave the activity inactive, so bottom bar clicks are ignored.
            isActive = false
        }
    }

    /**
     * Save puzzle number and PlayView state
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(PUZZLE_KEY, puzzleNumber)
        playView?.saveState(outState)
    }

    /**
     * When puzzle is pushed to background, clear cached helper data.
     */
    override fun onStop() {
        super.onStop()
        FileStore.release()
        grid?.clearCrudeBitmap()
    }

    /**
     * Trim sound cache on low memory
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        SoundPlayer.INSTANCE.stopAll()
    }

    //----------------------------------------------------------------------------
    // Public interface
    //----------------------------------------------------------------------------
    /**
     * Return the current puzzle number
     */
    fun getPuzzleNumber(): Int {
        return puzzleNumber
    }

    /**
     * Return true if the activity was started without saved state
     */
    fun isFirstStart(): Boolean {
        return mIsFirst
    }

    /**
     * Return puzzle name
     */
    open val puzzleTitle: CharSequence
        get() {
            return PuzzleCatalog.forPuzzle(puzzleNumber).title
        }

    /**
     * Return current state of flashlight button.
     * @return true if enabled
     */
    fun isFlashlightEnabled(): Boolean {
        val state = getButtonState(lData.flashlightButton)
        // A visible button counts as enabled whether ON or OFF.
        return (state != null && state != ButtonState.NOBUTTON)
    }

    /**
     * Return current state of PV button.
     * @return true if enabled
     */
    fun isPvEnabled(): Boolean {
        val state = getButtonState(lData.pvButton)
        return (state != null && state != ButtonState.NOBUTTON)
    }

    /**
     * Return game status flags to callback activity.  This method is always
     * safe to call.
     */
    fun returnResult() {
        val bundle = Bundle()
        val pv = playView
        // didWin is false when no PlayView is reachable.
        bundle.putBoolean(DIDWIN_STATE_NAME,
                pv != null && pv.didWin)
        val retIntent = Intent()
        retIntent.putExtras(bundle)
        setResult(RESULT_OK, retIntent)
        finish()
    }

    /**
     * Put up restart dialog overlay.
     */
    fun showRestartDialog() {
        val dlgType = AlertType.RESTART
        // RestartDialogListener reaches the PlayView through the static accessor, not through this
        // activity.
        dialogManager.showAlert(this, dlgType, RestartDialogListener)
    }

    /**
     * Get the default theme for this geometry.
     * @return the default built-in theme
     */
    open fun getDefaultTheme(): Int {
        return Grid.defaultTheme()
    }

    //----------------------------------------------------------------------------
    // Companion object
    //----------------------------------------------------------------------------
    companion object companion {
        //----------------------------------------------------------------------------
        // Global constants
        //----------------------------------------------------------------------------
        const val PUZZLE_KEY = "puzznum"
        const val DIDWIN_STATE_NAME = "didWin"

        //----------------------------------------------------------------------------
        // Globals
        //----------------------------------------------------------------------------
        private var activityRef = WeakReference<PuzzleActivity>(null)
        private var gridRef = WeakReference<Grid>(null)
        private var playViewRef = WeakReference<PlayView>(null)

        /**
         * These read weak references, so they return null once cleared or collected; every caller
         * must handle null.
         */
        val grid: Grid? get() = gridRef.get()
        val playView: PlayView? get() = playViewRef.get()
        val activity: PuzzleActivity? get() = activityRef.get()
    }

    /**
     * Each new instance clears statics left by any earlier one, before onCreate sets them again.
     */
    init {
        // ensure all references are cleaned up.
        activityRef.clear()
        gridRef.clear()
        playViewRef.clear()
    }
}
