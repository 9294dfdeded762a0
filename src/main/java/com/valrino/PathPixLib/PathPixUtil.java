/*
 * Declares the game-specific hooks the library calls, such as progress, geometry, sound ids and
 * screen registration, and keeps one shared instance in theUtil that setUtil installs and getUtil
 * returns. It also supplies a one-colour default palette, a shadow colour and a GameStarter that
 * opens the puzzle-selection screen for a new or resumed game.
 */
package com.valrino.PathPixLib;

import android.content.Intent;
import android.os.Bundle;

import com.valrino.PixLib.Board;
import com.valrino.PixLib.Colors;

import java.util.EnumMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

abstract public class PathPixUtil {
    public static final Companion companion = new Companion(null);
    public static PathPixUtil theUtil;

    public abstract boolean isFinished();

    public final boolean isOver () {
        // A negative progress marks the game as over.
        return getProgress() < 0;
    }

    public abstract int getProgress();

    /**
     * Single-entry palette; PuzzleLoader.collectColors compares file colours against it.
     */
    private final int[] palette = new int[] { Colors.defaultColor() };
    private final int   shadowColor = Colors.argb(0, 0, 0, 0.7f);

    public int[] getColors () { return palette; }

    public int getShadowColor () { return shadowColor; }

    public abstract BoardType getGeometry ();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final PathPixUtil getUtil() {
            PathPixUtil util = theUtil;
            // Reading before setUtil throws instead of returning null.
            if (util == null) {
                Intrinsics.throwUninitializedPropertyAccessException("theUtil");
            }

            return util;
        }

        public final void setUtil(PathPixUtil util) {
            Intrinsics.checkNotNullParameter(util, "<set-?>");
            theUtil = util;
        }
    }

    public abstract EnumMap<PathPixActivity.SoundEffect, Integer> getSoundResIds();

    public abstract int getToolbarHeight();

    public abstract int getVersionCode();

    public abstract Board getBoard ();

    public abstract void registerScreens();

    public void onUpdate() {}

    private final GameStarter gameStarter = new GameStarter();

    public GameStarter getGameStarter() { return gameStarter; }

    /**
     * Starts play from a menu: a new game opens the puzzle list at the first puzzle; resuming opens
     * it at the last puzzle seen and starts that puzzle unless it is solved.
     */
    public static final class GameStarter {
        public boolean canStartNew() {
            // A new game needs at least one puzzle in the catalog.
            return PuzzleCatalog.INSTANCE.getNumPuzzles() > 0;
        }

        public void startNew(PathPixActivity act, Bundle extras) {
            Intent intent = new Intent(act, PathPixActivity.ScreenTag.Select.getActivityClass());
            if (extras != null) intent.putExtras(extras);
            // Puzzle numbers start at 1, so a new game opens at the first puzzle.
            intent.putExtra("puzznum", 1);
            act.startActivityForResult(intent, PathPixActivity.ScreenTag.Select.getId());
        }

        public boolean canResume() {
            // A last-seen number of 0 or less means there is nothing to resume.
            return PlayerStats.INSTANCE.getLastSeen() >= 1;
        }

        public void resumeGame(PathPixActivity act) {
            Intent intent = new Intent(act, PathPixActivity.ScreenTag.Select.getActivityClass());
            intent.putExtra("puzznum", PlayerStats.INSTANCE.getLastSeen());
            intent.putExtra("startIfNotSolved", true);
            act.startActivityForResult(intent, PathPixActivity.ScreenTag.Select.getId());
        }
    }

}
