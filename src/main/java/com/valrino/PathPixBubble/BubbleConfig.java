/*
 * Supplies the app-specific settings that the shared PathPix library reads through its PathPixUtil
 * hooks: sound resources, screen classes, alert texts, board geometry, store details and the
 * table-of-contents sections. One instance is built and registered with PathPixUtil.companion in
 * the static initializer, and activities such as Help and TOC pass that same INSTANCE to setUtil.
 * Getters that read resources go through the application context held by PPApplication, so
 * PPApplication.onCreate must have run before they are called. The TocEntry array is shared static
 * state that TOC reads and may change.
 */
package com.valrino.PathPixBubble;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.valrino.PathPixLib.PuzzleDialog.AlertType;
import com.valrino.PathPixLib.BoardType;
import com.valrino.PathPixLib.PPApplication;
import com.valrino.PathPixLib.PathPixActivity.ScreenTag;
import com.valrino.PathPixLib.PathPixActivity.SoundEffect;
import com.valrino.PathPixLib.PathPixUtil;
import com.valrino.PixLib.Board;

import java.util.EnumMap;

public final class BubbleConfig extends PathPixUtil {

  /**
   * One table-of-contents section. It holds the id of the button it drives, three format strings
   * that TOC fills with the section's first puzzle number and its progress value, and that
   * progress value, which the formats show as the upper end of the range.
   */
  public static final class TocEntry {

    private final int buttonId;
    private final String tocLineFormat;
    private final String doneFormat;
    private final String sectionFormat;
    /**
     * Not final, because TOC replaces a negative value with the puzzle count, and the new value
     * stays in the shared array.
     */
    private int progress;

    public final int getButtonId()
    {
      return buttonId;
    }

    public final void setProgress(int progress) {
      this.progress = progress;
    }

    public final String getTocLineFormat() {
      return tocLineFormat;
    }

    public final String getDoneFormat() {
      return doneFormat;
    }

    public final String getSectionFormat() {
      return sectionFormat;
    }

    public final int getProgress() {
      return progress;
    }

    public TocEntry(int buttonId, String tocLineFmt, String doneFmt, String sectionFmt, int progress) {
      this.buttonId = buttonId;
      this.tocLineFormat = tocLineFmt;
      this.doneFormat = doneFmt;
      this.sectionFormat = sectionFmt;
      this.progress = progress;
    }

  }

  private static final int NO_VALUE = -1;

  private static final boolean hasExtraPage = false;

  public static final BubbleConfig INSTANCE;

  private static final TocEntry[] tocEntries;

  /**
   * Returns the shared array itself rather than a copy, so a change made through it, such as TOC's
   * setProgress, is seen by every later caller.
   */
  public final TocEntry[] getTocEntries()
  {
    return tocEntries;
  }

  /**
   * Always -1 for this app.
   */
  public @Override int getProgress() {
    return NO_VALUE;
  }

  /**
   * Always false, because hasExtraPage is a constant false.
   */
  public @Override boolean isFinished() {
    return hasExtraPage;
  }

  private static final BoardType boardType;

  public @Override BoardType getGeometry() {
    return boardType;
  }

  /**
   * Builds a new map on every call, pairing each of the six sound effects with its raw resource.
   */
  public @Override EnumMap<SoundEffect, Integer> getSoundResIds() {
    EnumMap<SoundEffect, Integer> sm = new EnumMap<SoundEffect, Integer>(SoundEffect.class);
    sm.put(SoundEffect.COMPLETEDPATH, R.raw.completedpath);
    sm.put(SoundEffect.ERASEDPATH, R.raw.erasedpath);
    sm.put(SoundEffect.GONG, R.raw.gong);
    sm.put(SoundEffect.GAMELOADED, R.raw.gameloaded);
    sm.put(SoundEffect.WIN_TINKLE, R.raw.win_tinkle);
    sm.put(SoundEffect.WIN_ZOOM, R.raw.win_zoom);
    return sm;
  }

  /**
   * Reads the application context from PPApplication, so this needs PPApplication.onCreate to have
   * stored the instance.
   */
  public @Override int getToolbarHeight() {
    Context ctx = PPApplication.companion.getInstance().getApplicationContext();
    return ctx.getResources().getDimensionPixelSize(R.dimen.tbHeight);
  }

  /**
   * Throws NumberFormatException if the app_versionCode string is not a plain integer.
   */
  public @Override int getVersionCode() {
    Context ctx = PPApplication.companion.getInstance().getApplicationContext();
    return Integer.parseInt(ctx.getResources().getString(R.string.app_versionCode));
  }

  private static Board storeInfo;

  /**
   * Replaces the placeholder board on demand. While the cached board's store type is NONE, as it
   * is for the board built in the static initializer, each call rebuilds the board from the
   * storeName, storeID and browseID string resources and caches the result.
   */
  public @Override Board getBoard() {
    if (storeInfo.getStoreType() == Board.StoreType.NONE) {
      Context ctx = PPApplication.companion.getInstance().getApplicationContext();
      Resources res = ctx.getResources();
      Board.Companion sb = Board.companion;
      String storeName = res.getString(R.string.storeName);
      String storeId = res.getString(R.string.storeID);
      String browseId = res.getString(R.string.browseID);
      storeInfo = Board.Companion.create(sb, storeName, storeId, browseId, null, 8, null);
    }
    return storeInfo;
  }

  /**
   * Maps each of the five screen tags to this app's activity class and hands the map to
   * ScreenTag.Companion.replaceClassMap.
   */
  public @Override void registerScreens() {
    EnumMap<ScreenTag, Class<?>> cm = new EnumMap<ScreenTag, Class<?>>(ScreenTag.class);
    cm.put(ScreenTag.Help, Help.class);
    cm.put(ScreenTag.Play, Play.class);
    cm.put(ScreenTag.Select, Select.class);
    cm.put(ScreenTag.TOC, TOC.class);
    cm.put(ScreenTag.Options, Options.class);
    ScreenTag.Companion.replaceClassMap(cm);
  }

  /**
   * Sets the alert texts. The NOERRORS and FIXIT alerts are also marked as queued, while HOWTOPLAY
   * only gets its title and message.
   */
  public @Override void onUpdate() {
    AlertType.NOERRORS.setQueuedState(true);
    AlertType.NOERRORS.setTitleAndMessage("PERFECT!",
        "Great job! Keep up the good " + "work.");
    AlertType.FIXIT.setQueuedState(true);
    AlertType.FIXIT.setTitleAndMessage("OOPS!",
        "This is not quite right.\n\nTouch the 'FIX IT' " +
            "button to remove all incorrect paths.");
    AlertType.HOWTOPLAY.setTitleAndMessage(
        "Draw paths connecting pairs of " + "matching colored numbers.",
        "The length of each path must " +
            "match the numbers you are connecting. The length of each path is the number of " +
            "cells it passes through. Big or little, each cell along the path counts as 1 unit " +
            "of length. There is only one way to complete all the paths. Every cell will have " +
            "a path through it when you are done.\n\nNEED TO ERASE?" +
            "\nDouble tap on a path or partial path, or draw backwards from one end.");
  }

  /**
   * Private, so INSTANCE stays the only object of this class.
   */
  private BubbleConfig() {
  } // Singleton

  static {
    // INSTANCE is created and registered before the static fields below are assigned. Until this
    // block finishes, tocEntries, boardType and storeInfo are null.
    INSTANCE = new BubbleConfig();
    PathPixUtil.companion.setUtil(INSTANCE);

    // Eight sections. The first starts at puzzle 1, so its line reads "#1-20: Max path 10". The
    // final entry's NO_VALUE progress marks it as open-ended until TOC fills it in.
    tocEntries = new TocEntry[] {
        new TocEntry(R.id.tocButton1, "#%d-%d: Max path 10",
            "#%d-%d SOLVED", "#%d-%d: Max path size 10", 20),
        new TocEntry(R.id.tocButton2, "#%d-%d: Max path 11",
            "#%d-%d SOLVED", "#%d-%d: Max path size 11", 40),
        new TocEntry(R.id.tocButton3, "#%d-%d: Max path 12",
            "#%d-%d SOLVED", "#%d-%d: Max path size 12", 60),
        new TocEntry(R.id.tocButton4, "#%d-%d: Max path 13",
            "#%d-%d SOLVED", "#%d-%d: Max path size 13", 80),
        new TocEntry(R.id.tocButton5, "#%d-%d: Max path 13",
            "#%d-%d SOLVED", "#%d-%d: Max path size 13", 100),
        new TocEntry(R.id.tocButton6, "#%d-%d: Max path 14",
            "#%d-%d SOLVED", "#%d-%d: Max path size 14", 120),
        new TocEntry(R.id.tocButton7, "#%d-%d: Max path 15",
            "#%d-%d SOLVED", "#%d-%d: Max path size 15", 140),
        new TocEntry(R.id.tocButton8, "#%d-%d: Challenge",
            "#%d-%d SOLVED", "#%d-%d: Challenge",
            NO_VALUE)
    };
    boardType = BoardType.BLOB;
    // Placeholder board with store type NONE. getBoard replaces it with a board built from
    // resources on first use.
    storeInfo = Board.Companion.create(Board.companion,
        Board.StoreType.NONE,"", "", null, 8, null);
  }
}
