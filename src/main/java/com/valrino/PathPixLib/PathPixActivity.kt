package com.valrino.PathPixLib

import android.app.Activity
import android.app.ActivityManager
import android.content.DialogInterface
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.valrino.PixLib.ScreenParams
import com.valrino.PixLib.SoundPlayer
import com.valrino.common.log.Logger
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.EnumMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Base class for PathPix activities.
 *
 * Provides common infrastructure for asset loading, data migration, sound loading,
 * screen navigation, dialog management, text shadow styling, memory class lookup,
 * and Android version compatibility helpers.
 */
abstract class PathPixActivity : Activity() {

    /**
     * Screen identifiers for inter-activity navigation.
     *
     * Each entry maps to a concrete Activity class registered via
     * [replaceClassMap] at startup.  Request codes are computed as
     * `101 + ordinal`.
     */
    enum class ScreenTag {
        TOC,
        Help,
        Select,
        Play,
        Options;

        /** Unique request code computed from the enum ordinal. */
        val id: Int = 101 + ordinal

        /** Returns the concrete Activity class registered for this tag, or null if not yet registered. */
        fun getActivityClass(): Class<*>? = classMap[this]

        /** Shared registry for mapping enum tags to their concrete Activity classes. App modules populate this at startup via [replaceClassMap]. */
        companion object {
            private val classMap = EnumMap<ScreenTag, Class<*>>(ScreenTag::class.java)

            fun replaceClassMap(actMap: EnumMap<ScreenTag, Class<*>>) {
                // The old entries are dropped, not merged with the new ones.
                classMap.clear()
                classMap.putAll(actMap)
            }

            fun isEmpty(): Boolean = classMap.isEmpty()

            fun clearClassMap() {
                classMap.clear()
            }
        }
    }

    /**
     * Sound effect identifiers.  Each has a runtime [resId] value that is
     * populated when [loadResIds] is called.
     */
    enum class SoundEffect {
        COMPLETEDPATH,
        ERASEDPATH,
        GONG,
        GAMELOADED,
        WIN_TINKLE,
        WIN_ZOOM;

        var resId: Int = 0
            private set

        companion object {
            /** Takes each sound's value from the given map, or 0 when the sound is missing from it. */
            fun loadResIds(soundMap: EnumMap<SoundEffect, Int>) {
                for (sound in SoundEffect.values()) {
                    // A sound missing from the map ends up silent, with resource id 0.
                    sound.resId = soundMap[sound] ?: 0
                }
            }
        }
    }

    /**
     * Bundled shadow configuration for [PathPixActivity.setTextShadow].
     */
    data class ShadowData(
        val shadowR: Float = 0f,
        val shadowX: Float = 0f,
        val shadowY: Float = 0f,
        val shadowColor: Int = 0
    ) {
        /** Configures the TextView's shadow layer from the bundled values (no-op if shadowColor is 0). */
        fun applyShadow(act: PathPixActivity, tv: TextView) {
            // Color 0 is fully transparent, and returning leaves any shadow already on the view in
            // place.
            if (shadowColor == 0) {
                return
            }
            tv.setShadowLayer(
                act.sParams.scale(shadowR), act.sParams.scale(shadowX),
                act.sParams.scale(shadowY), shadowColor)
        }
    }

    /** Typed wrapper providing access to the shared puzzle engine. */
    lateinit var util: PathPixUtil
        protected set

    /** Screen parameters for this activity's context, used for unit-to-pixel conversion. */
    lateinit var sParams: ScreenParams

    /** Whether this activity instance is currently in the foreground and accepting user input. */
    var isActive = false

    /**
     * Post-increment, so the first instance gets 1 and the second gets 2.
     */
    private val instanceId: Int = instanceCount++

    /** Manager encapsulating all dialog lifecycle logic. */
    val dialogManager = PuzzleDialog()

    /**
     * Clicks are ignored while the activity is not resumed or is finishing.
     */
    val playClickListener = View.OnClickListener {
        if (!isActive) {
            return@OnClickListener
        }
        val starter = util.getGameStarter()
        if (starter.canStartNew()) {
            starter.startNew(this@PathPixActivity, null)
        }
    }

    val continueClickListener = View.OnClickListener {
        if (!isActive) {
            return@OnClickListener
        }
        val starter = util.getGameStarter()
        if (starter.canResume()) {
            starter.resumeGame(this@PathPixActivity)
        }
    }

    val helpClickListener = View.OnClickListener {
        if (!isActive) {
            return@OnClickListener
        }
        launchScreen(ScreenTag.Help)
    }

    val optionsClickListener = View.OnClickListener {
        if (!isActive) {
            return@OnClickListener
        }
        launchScreen(ScreenTag.Options)
    }

    protected val closeClickListener = View.OnClickListener {
        finish()
    }

    private val dialogClickListener = object : DialogInterface.OnClickListener {
        private val buttonPositive = DialogInterface.BUTTON_POSITIVE
        private val buttonNegative = DialogInterface.BUTTON_NEGATIVE

        override fun onClick(dialog: DialogInterface, which: Int) {
            if (!isActive) {
                return
            }
            // The alert is recorded for any button, but only the positive button opens Help.
            PlayerStats.recordAlert(dialogManager.getAlertType())
            if (which == buttonPositive) {
                launchScreen(ScreenTag.Help)
            }
        }
    }

    private fun initSoundVolumes() {
        // Sounds are loaded only while the player is idle, so creating further activities does not
        // reload them.
        if (!SoundPlayer.INSTANCE.isIdle()) {
            return
        }

        SoundEffect.loadResIds(util.getSoundResIds())

        // The array is indexed by ordinal, so reordering SoundEffect changes which resource id goes to
        // which sound.
        val resIds = IntArray(SoundEffect.values().size)
        for (sound in SoundEffect.values()) {
            resIds[sound.ordinal] = sound.resId
        }

        SoundPlayer.INSTANCE.loadSounds(applicationContext, resIds, PlayerStats.getVolFactor())
    }

    private fun finishWithResult() {
        // The result must be set before finish() for the caller to receive it; clearing active
        // first makes listeners ignore clicks while finishing.
        setResult(FINISH_ALL)
        isActive = false
        // Only the task root releases the shared registries, because activities below it may still
        // use them.
        if (isTaskRoot) {
            cleanupAll()
        }
        finish()
    }

    private fun onUpgradeComplete() {}

    /**
     * Upgrades the player database when the engine's version is newer than the
     * stored one, carrying over values from the legacy preferences file.
     */
    private fun migrateData() {
        val dbVer = util.versionCode
        val storedVersion = PlayerStats.getDbVersion()

        // Only perform migration when the engine version is newer than the stored DB version.
        if (storedVersion >= dbVer) {
            return
        }

        // Without a stored version, read the version from the legacy preferences.
        var legacyVersion = 0
        // A stored version of 0 or less means the database has never been versioned, so the legacy
        // preferences are checked.
        if (storedVersion <= 0) {
            legacyVersion = applicationContext.getSharedPreferences("PPPrefs", MODE_PRIVATE)
                    .getInt("version", 0)
        }

        PuzzleCatalog.load()

        PlayerStats.upgrade(storedVersion, legacyVersion)
        val numPlayerStats = PlayerStats.getNumPlayerStats()
        val numPuzzles = PuzzleCatalog.getNumPuzzles()
        if (numPlayerStats != numPuzzles) {
            Logger.fatal("database inconsistency: numPuzzles = $numPuzzles != numPlayerStats = $numPlayerStats")
        }

        // The new version is stored before the settings below are copied, so a later failure does
        // not repeat the upgrade.
        PlayerStats.setDbVersion(dbVer)

        // Nothing more to carry over on a fresh install.
        if (storedVersion <= 0) {
            if (legacyVersion <= 0) {
                return
            }
        }

        // Migrate version-specific settings.
        if (storedVersion < 0x3fe) {
            val prefs = applicationContext.getSharedPreferences("PPPrefs", MODE_PRIVATE)

            // The current stored value is the default, so a missing preference key leaves it
            // unchanged.
            PlayerStats.setLastSeen(prefs.getInt("lastseen", PlayerStats.getLastSeen()))

            PlayerStats.setVolFactor(prefs.getInt("volfactor", PlayerStats.getVolFactor()))

            PlayerStats.save()
        }

        if (storedVersion < 0x410) {
            PlayerStats.upgradeLegacyStats()
        }

        // Remove any completed picture files; they will be regenerated on demand.
        if (util.isOver()) {
            val dir = FileStore.dir("pics")
            for (file in dir.listFiles()) {
                file.delete()
            }
        }

        onUpgradeComplete()
    }

    /**
     * A missing asset yields null instead of an IOException.
     */
    fun openAssetStream(index: Int): InputStream? {
        return try {
            assets.open(solvedImagePath(index), AssetManager.ACCESS_BUFFER)
        } catch (e: IOException) {
            null
        }
    }

    /** Converts unit-coordinate values to pixels and configures the TextView shadow layer. */
    fun setTextShadow(tv: TextView, shadowR: Float, shadowX: Float, shadowY: Float, shadowColor: Int) {
        tv.setShadowLayer(sParams.scale(shadowR), sParams.scale(shadowX), sParams.scale(shadowY), shadowColor)
    }

    /** Starts the Activity mapped to the given tag, expecting a result that is handled in [onActivityResult]. */
    fun launchScreen(tag: ScreenTag) {
        val intent = Intent(this, tag.getActivityClass())
        startActivityForResult(intent, tag.id)
    }

    /** Returns true when the alert type is queued and, for one-shot alerts, has not been recorded yet. */
    open fun isDialogAllowed(at: PuzzleDialog.AlertType): Boolean {
        // An alert that is not queued is never shown.
        if (!at.isQueued()) {
            return false
        }

        if (at.isHelpType() && PlayerStats.alertCount(at) > 0) {
            return false
        }

        return true
    }

    /**
     * Always returns a drawable; it holds no bitmap when the asset is missing or cannot be
     * decoded.
     */
    fun loadBitmapDrawable(index: Int): BitmapDrawable {
        val imageStream = openAssetStream(index)
        if (imageStream != null) {
            val bmpImage = BitmapDrawable(resources, imageStream)
            // The stream is closed once decoding is done; a failure to close is ignored.
            try {
                imageStream.close()
            } catch (e: IOException) {
                // Nothing to do here.
            }
            if (bmpImage.bitmap != null) {
                return bmpImage
            }
            return BitmapDrawable(resources, null as Bitmap?)
        } else {
            return BitmapDrawable(resources, null as Bitmap?)
        }
    }

    /** Displays the alert associated with the given type using the dialog manager. */
    fun showDialog(atype: PuzzleDialog.AlertType) {
        dialogManager.showAlert(this, atype, dialogClickListener)
    }

    fun getColorCompat(colorRes: Int): Int {
        // getColor with a theme argument exists from API 23; older versions use the deprecated
        // form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getResources().getColor(colorRes, null)
        } else {
            @Suppress("DEPRECATION")
            getResources().getColor(colorRes)
        }
    }

    fun getDrawableCompat(drawableRes: Int): Drawable {
        // getDrawable with a theme argument exists from API 21.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            @Suppress("DEPRECATION")
            resources.getDrawable(drawableRes)
        } else {
            resources.getDrawable(drawableRes, null)
        }
    }

    /** Returns true if the current configuration-change flag is non-zero. */
    fun isConfigChanging(): Boolean {
        return changingConfigurations != 0
    }

    /** Returns the app's memory class in megabytes. */
    fun getMemoryClass2(): Int {
        val actMgr = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        return actMgr.memoryClass
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Finishing with FINISH_ALL sets the same result on this activity, so the chain of callers
        // each finish in turn until the task root releases the shared state.
        if (resultCode == FINISH_ALL) {
            finishWithResult()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Only the first instance created in the process runs the migration, since instanceCount
        // starts at 1; later activities skip it.
        if (instanceId == 1) {
            migrateData()
        }

        // util is lateinit, so a subclass must assign it before calling super.onCreate, or this
        // line throws.
        BoardType.setup(util.geometry)
        PuzzleDialog.companion.updateIfUnset(util)
        sParams = ScreenParams(this)
        // The map is empty when nothing has registered yet or after cleanupAll cleared it when the
        // task root finished; the engine is then reset.
        if (ScreenTag.isEmpty()) {
            util.registerScreens()
        }

        super.onCreate(savedInstanceState)
        initSoundVolumes()
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
    }

    override fun onDestroy() {
        super.onDestroy()
        dialogManager.dismissDialog()
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    override fun onPause() {
        // Input is disabled and sounds stopped before the pause proceeds.
        isActive = false
        SoundPlayer.INSTANCE.stopAll()
        super.onPause()
        // When one activity starts another, the old one pauses before the new one resumes, so the
        // flag ends up true.
        markPaused()
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onResume() {
        super.onResume()
        isActive = true
        markResumed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The dialog type is saved only while a dialog is showing; restoring code must read the
        // same "dlgtype" and "configchange" keys.
        if (dialogManager.isDialogShowing()) {
            outState.putString("dlgtype", dialogManager.getAlertType().name)
            outState.putBoolean("configchange", isConfigChanging())
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        // Non-primary dialogs are dismissed when the activity stops; a primary dialog is kept.
        if (!dialogManager.isPrimary()) {
            dialogManager.dismissDialog()
        }
        super.onStop()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
    }

    companion object Co {
        /**
         * Navigation result code signalling that the child activity should trigger a full task finish ("finish all") in the calling activity.
         */
        const val FINISH_ALL = 1

        /** Number handed to the next created instance; the first instance gets 1. */
        private var instanceCount = 1

        /** Whether an activity of this kind is currently resumed. */
        var anyResumed = false
            private set

        /** Next unique identifier for game puzzle slots. */
        private val idCounter = AtomicLong(1L)

        fun nextId(): Long {
            // The first call returns 1, and each call gets a distinct number even across threads.
            return idCounter.getAndIncrement()
        }

        /** Returns the internal-storage path for the save file of a given puzzle index. */
        fun saveFile(index: Int): File {
            return File(FileStore.dir("saves"), index.toString())
        }

        /** Returns the path of the picture file of a given puzzle index at the given version, or null for a negative version. */
        fun pictureFile(index: Int, version: Int): File? {
            // Index 7 gives "7" at version 0 and "7.v3" at version 3.
            val dirStr: String
            if (version == 0) {
                dirStr = index.toString()
            } else if (version > 0) {
                dirStr = "$index.v$version"
            } else {
                return null
            }
            return File(FileStore.dir("pics"), dirStr)
        }

        /** Gives a view a drop shadow of the shadow's radius, or none for null. */
        fun applyShadow(v: View, shadow: ShadowData?) {
            v.elevation = shadow?.shadowR ?: 0f
        }

        /** Apply a background drawable to any view. */
        fun setBackground(v: View, drawable: Drawable?) {
            v.background = drawable
        }

        /** Returns the internal-storage path for the thumbnail image file of a given puzzle index. */
        fun thumbFile(index: Int): File {
            return File(FileStore.dir("thumbs"), index.toString())
        }

        /** Returns the asset path of the solved image for a given puzzle index. */
        fun solvedImagePath(index: Int): String {
            // Index 7 gives "SolvedImages/imageSolved7.png".
            return "SolvedImages/imageSolved$index.png"
        }

        /** Deletes all files associated with a puzzle: save file, thumbnail, the picture at the current version and, for versions above 0, the version 0 picture. */
        fun deleteSolutionFiles(index: Int) {
            saveFile(index).delete()
            thumbFile(index).delete()

            val puzVer = PathPixUtil.companion.getUtil().progress
            // A negative picture version deletes no picture files.
            if (puzVer >= 0) {
                pictureFile(index, puzVer)?.delete()
                if (puzVer > 0) {
                    pictureFile(index, 0)?.delete()
                }
            }
        }

        /** Releases the shared registries and resources when the task root finishes. */
        private fun cleanupAll() {
            ScreenTag.clearClassMap()
            PlayerStats.release()
            PuzzleCatalog.release()
            SoundPlayer.INSTANCE.release()
            FileStore.release()
        }

        private fun markResumed() {
            anyResumed = true
        }

        private fun markPaused() {
            anyResumed = false
        }
    }
}
