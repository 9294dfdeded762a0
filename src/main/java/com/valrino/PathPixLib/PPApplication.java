/*
 * Keeps a static reference to the running Application, so code without a Context, such as
 * BubbleConfig, can reach the application context through companion.getInstance().
 */
package com.valrino.PathPixLib;

import android.app.Application;

import com.valrino.PathPixLib.services.ServiceManager;
import com.valrino.common.log.Logger;

import java.util.logging.Level;

public final class PPApplication extends Application {

  public static final class Companion {

    public final PPApplication getInstance() {
      return PPApplication.getInstance();
    }

    private final void storeInstance(PPApplication app) {
      PPApplication.setInstance(app);
    }

    public static final void assignInstance(Companion appCompanion, PPApplication app) {
      appCompanion.storeInstance(app);
    }

    private Companion() {
    }

  }

  private static PPApplication instance;

  public static final Companion companion = new Companion();

  public static final PPApplication getInstance() {
    return instance;
  }

  public static final void setInstance(PPApplication app) {
    instance = app;
  }

  /**
   * The instance is stored first so that the loaders and services started next, and any later
   * getInstance() call, can see it; getInstance() returns null until then. After that, logging is
   * set to INFO, player stats and the puzzle catalog are loaded, and the service manager is
   * started.
   */
  public @Override void onCreate() {
    super.onCreate();
    Companion.assignInstance(companion, this);
    Logger.companion.setLevel(Level.INFO);
    PlayerStats.INSTANCE.load();
    PuzzleCatalog.INSTANCE.load();
    ServiceManager.companion.start();
  }
}
