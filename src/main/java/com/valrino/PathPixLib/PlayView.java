/*
 * Runs the puzzle board view as a state machine over Mode: a zoomed-out view of the whole board, a
 * flashing hint, zoomed-in play with dragging, flinging, pinching and path drawing, and a win
 * sequence that ends on a quote screen. transitionTo is the entry point for most mode changes.
 * Each case sets colors, the view matrix and the TileViews tile sets, and may post follow-up work
 * or start a 600 ms view animation whose end modeListener handles. startPlay enters PLAY and is
 * where every gesture returns when it ends. savedState holds the mode, zoom matrix and touch
 * point, so saveState, writeTo and restoreState can resume a session. The first onDraw that finds
 * a grid calls onGameReady, which is what leaves START.
 */
package com.valrino.PathPixLib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.valrino.PathPixLib.tiles.TileGrid;
import com.valrino.PathPixLib.tiles.TileViewSet;
import com.valrino.PathPixLib.tiles.TileViews;
import com.valrino.PixLib.Colors;
import com.valrino.PixLib.ScreenParams;
import com.valrino.PixLib.PixFrameLayout;
import com.valrino.PixLib.Pools;
import com.valrino.PixLib.RectRange;
import com.valrino.PixLib.SoundPlayer;
import com.valrino.PixLib.TileFitter;
import com.valrino.PixLib.ZoomMatrix;
import com.valrino.common.log.Logger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Stack;

/**
 * Shows the board as a single view whose own scale and translation act as the zoom matrix, with
 * pivot 0. Event and content coordinates inside the view are board coordinates, and getMatrix()
 * maps them to the parent's coordinates.
 */
@SuppressLint("ViewConstructor")
public class PlayView extends PixFrameLayout {
  public static final Companion companion = new Companion();
  /**
   * EnumSet.range follows declaration order, so this set is COMPLETION, ANIMTOPUZZ, SHOWPUZZ,
   * SHOWPIC, ANIMTOQUOTE, SHOWQUOTE and ENDWINSEQ. Reordering the enum changes which saved or
   * current modes restoreState and onPlayResume treat as a finished game.
   */
  private static final EnumSet<Mode> endingModes =
    EnumSet.range(Mode.COMPLETION, Mode.ENDWINSEQ);
  /**
   * The flinger takes this platform scroll friction, so fling distances match the device's usual
   * scrolling feel.
   */
  private static final float friction = ViewConfiguration.getScrollFriction();

  // Posted when the completion sequence starts.
  private static final Runnable completionTask = new Runnable() {
    @Override public final void run() {
      TileViews.companion.markSolved();
    }
  };
  // Posted once the solved puzzle is shown.
  private static final Runnable showPuzzleTask = new Runnable() {
    @Override public final void run() {
      TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.VIEW);
      if(tvs != null) {
        tvs.refresh(true);
      }
    }
  };

  /**
   * Exposes the static ending-mode set and friction. Its constructor is private, so the static
   * companion field is its only instance.
   */
  public static final class Companion {
    private Companion() {
    }

    private EnumSet<Mode> getEndingModes() {
      return endingModes;
    }

    private float getFriction() {
      return friction;
    }
  }

  /**
   * Order matters: endingModes is the range COMPLETION..ENDWINSEQ, and the win sequence moves
   * through those modes in declaration order. setCurMode never writes NULL or THEEND into
   * savedState.
   */
  public enum Mode {
    NULL,
    START,
    VIEW,
    FLASH,
    PLAY,
    MOVE,        // user started drag to scroll
    FLING,       // user started fling, scrolling
    DRAW,        // user started drawing
    AUTOSCROLL,
    ANIMTOPLAY,
    ANIMTOVIEW,
    COMPLETION,
    ANIMTOPUZZ,
    SHOWPUZZ,
    SHOWPIC,
    ANIMTOQUOTE,
    SHOWQUOTE,
    ENDWINSEQ,
    THEEND;

    public static final ModeCompanion companion = new ModeCompanion();

    public static final class ModeCompanion {
      private ModeCompanion() {
      }

      /**
       * Compares exact, case-sensitive names one by one. A null or unknown s returns missing. For
       * example, fromName("PLAY", VIEW) gives PLAY and fromName("play", VIEW) gives VIEW.
       */
      public Mode fromName(String s, Mode missing) {
        Mode ret = null;
        for (Mode mode : Mode.values()) {
          if (mode.name().equals(s)) {
            ret = mode;
            break;
          }
        }
        if(ret != null) {
          return ret;
        }
        return missing;
      }
    }
  }

  /**
   * The path chosen by ACTION_DOWN in PLAY or FLING. drawAt extends it during DRAW, and ACTION_UP
   * sets it to COMPLETE or THIN.
   */
  private PPath activePath;
  /**
   * A one-shot hint. setupPopups sets it only when the dialog is allowed, and it is set to null
   * once shown, so it appears at most once per view.
   */
  private PuzzleDialog.AlertType flashPopup;
  /**
   * Same one-shot rule as flashPopup. drawAt shows it at most once, after a color mismatch between
   * look-alike colors.
   */
  private PuzzleDialog.AlertType brightRingsPopup;
  /**
   * The cell that last stopped drawAt. Moves onto it return at once until the touch returns to the
   * path's tail, another pointer takes over, or a new stroke starts.
   */
  private Cell blockedCell;
  /**
   * tryErase sets it from inside the gesture detector callback. onTouchEvent reads it right after
   * feeding the detector, restarts play and ends handling of that event.
   */
  private boolean erased;
  private Handler handler;
  private ValueAnimator animator;
  /**
   * A win-colored BoardView the size of the board. SHOWPIC fades it in, SHOWQUOTE forces it
   * opaque, and clearWinViews removes it on restart.
   */
  private View overlay;
  /**
   * True from onGameReady or restartPuzzle until startPlay sets it false on entering play.
   */
  private boolean viewOnly;
  private boolean playingWinSounds;
  /**
   * True when the puzzle opened already solved. It lets requestRestart offer a restart from the
   * quote screens, and saveState stores it so restoreState can read it back.
   */
  private boolean startingWithSolvedPuzzle;
  /**
   * Density divided by the grid cell size, so a cell width in dp times cellScale gives a view
   * scale. For example, density 2 and cell size 16 give 0.125, and a 32 dp cell needs scale 4 (16
   * units × 4 = 64 px = 32 dp).
   */
  private float cellScale;
  private int insetPx;
  /**
   * The scale used when no saved scale exists. updateBounds derives it from the fit size and
   * zoomLimit, and fitToPoint never goes below it in that case.
   */
  private float minScale;
  private int viewBackground;
  private int playBackground;
  private int winColor;
  /**
   * The current flash step. Each G.applyLevel call returns the value passed to the next call.
   */
  private int flashLevel;
  private Mode curMode = Mode.START;
  /**
   * The persistent mode, matrix and touch point. It is written on every setCurMode and every saved
   * matrix update, and read on restore and resume.
   */
  private final PuzzleState savedState = new PuzzleState();
  private final Rect viewBounds = new Rect();
  private final Rect boardRect = new Rect();
  private final RectF boardRectF = new RectF();
  /**
   * The allowed view translation for each axis at the current scale. setTranslationRanges rebuilds
   * both, and setTranslation, fitToPoint and the fling clamp to them.
   */
  private final RectRange scrollX = new RectRange();
  private final RectRange scrollY = new RectRange();
  /**
   * dp ranges chosen per board type and device in configureGeometry: zoomRange caps the view-mode
   * cell size, tileSize bounds the play cell size, and zoomLimit bounds the fit size used for
   * minScale.
   */
  private final RectRange zoomRange = new RectRange();
  private final RectRange tileSize = new RectRange();
  private final RectRange zoomLimit = new RectRange();
  /**
   * View scale bounds equal to tileSize times cellScale. Pinch zoom and fitToPoint clamp into this
   * range.
   */
  private final RectRange scaleLimits = new RectRange();
  /**
   * FLASH fills it with collectUnfinished on entry. Every flash step reuses it, and
   * transitionFromFlash passes it with level 0.
   */
  private final ArrayList<Cell> unfinishedCells = new ArrayList<>();
  private final int flashIntervalMs;
  /**
   * A LIFO stack: setupPopups pushes WHITESPACE, HOWTOSCROLL, HOWTOPLAY, so startPlay pops
   * HOWTOPLAY first when all three are allowed.
   */
  private final Stack<PuzzleDialog.AlertType> popupStack;
  /**
   * onFling sets it just before transitionTo(FLING) reads it as the Scroller's start velocity.
   */
  private final PointF flingVelocity;
  /**
   * The last drag position in parent coordinates. MOVE only updates it after a step is applied, so
   * small moves add up until they pass the drag threshold.
   */
  private final PointF dragStart;
  /**
   * The pointer id being followed, or -1 for none. Dragging, drawing and pinching do nothing while
   * it is -1.
   */
  private int activePointer;
  private final AnimatorListenerAdapter flingEndListener;
  private final AnimatorListenerAdapter modeListener;
  private final Runnable advanceTask;
  private final ScreenParams displayHelper;
  /**
   * The threshold passed to G.groupSizesWithin in updateFlashButton.
   */
  private final int flashThreshold;
  private final ScaleGestureDetector scaleDetector;
  private final GestureDetector gestureDetector;
  /**
   * Computes fling positions only. The ValueAnimator started in transitionTo(FLING) drives it
   * frame by frame through onFlingUpdate.
   */
  private final Scroller flinger;
  /**
   * The number of startPlay calls to let pass before the next hint dialog. It is set to 5 after
   * each hint and kept across restarts through the bundle.
   */
  private int popupWait;
  /**
   * Set on reaching COMPLETION and cleared by restartPuzzle. It is saved to and read from the
   * bundle.
   */
  private boolean didWin;
  private final DialogInterface.OnClickListener fixItListener;

  /**
   * Setup order matters: geometry first because later steps read tileSize and displayHelper, then
   * the detectors and flinger, then restoreState picks savedState's starting mode before the tile
   * views are created and sized. curMode stays START until the first onDraw with a grid calls
   * onGameReady.
   */
  public PlayView(PuzzleActivity play,
    Bundle savedInstanceState,
    PpzReader reader,
    Grid G) {

    super(play, null, 0);
    // The period of the flash hint, used both for the first post and for each advanceFlash repost.
    this.flashIntervalMs = 500;
    this.popupStack = new Stack<>();
    this.flingVelocity = new PointF();
    this.dragStart = new PointF();
    // No pointer is tracked until the first ACTION_DOWN.
    this.activePointer = -1;

    // startAnimation attaches it to every ValueAnimator it starts. In FLING, both a normal end and
    // a cancel stop the Scroller and return to PLAY at the saved matrix. In any other mode, or
    // when the activity is inactive, it does nothing.
    this.flingEndListener = new AnimatorListenerAdapter() {
      @Override
      public void onAnimationCancel(Animator animation) {
        if(PlayView.this.getCurMode() != Mode.FLING) {
          return;
        }
        if(!PlayView.this.isPlayActive()) {
          return;
        }
        // Stopping the Scroller makes its last computed position final before play resumes at the
        // saved matrix.
        PlayView.this.cancelFling();
        PlayView.this.startPlay(PlayView.this.getSavedMatrix(new ZoomMatrix()));
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        if(PlayView.this.getCurMode() != Mode.FLING) {
          return;
        }
        if(!PlayView.this.isPlayActive()) {
          return;
        }
        PlayView.this.cancelFling();
        PlayView.this.startPlay(PlayView.this.getSavedMatrix(new ZoomMatrix()));
      }
    };

    // onGameReady installs it on the view's property animator, so it sees the end of each
    // animate() zoom. It moves each animated mode to its resting mode. A cancel leads to the same
    // next mode as a normal end, except that a cancel in ANIMTOPUZZ also stops sounds and a cancel
    // in SHOWPIC makes the overlay opaque.
    this.modeListener = new AnimatorListenerAdapter() {
      @Override
      public void onAnimationCancel(Animator animation) {
        if(!PlayView.this.isPlayActive()) {
          return;
        }
        switch(PlayView.this.getCurMode()) {
          case ANIMTOVIEW:
            PlayView.this.transitionTo(Mode.VIEW);
            break;
          case ANIMTOPLAY:
            PlayView.this.startPlay(PlayView.this.getSavedMatrix(new ZoomMatrix()));
            return;
          case AUTOSCROLL:
            // Saves the centre of the visible area as the touch point before play resumes, so a
            // later ANIMTOPLAY zooms back to the same place.
            PlayView.this.saveTouchCenter();
            PlayView.this.startPlay(PlayView.this.getSavedMatrix(new ZoomMatrix()));
            return;
          case ANIMTOPUZZ:
            SoundPlayer.INSTANCE.stopAll();
            PlayView.this.transitionTo(Mode.SHOWPUZZ);
            break;
          // Only the cancel path handles SHOWPIC, since SHOWPIC runs no animate() of its own that
          // would reach onAnimationEnd.
          case SHOWPIC: {
            View ws = PlayView.this.overlay;
            if(ws != null) {
              ws.setAlpha(1.0f);
            }
          }
          // a cancelled picture reveal goes straight on to the quote
          case ANIMTOQUOTE:
            SoundPlayer.INSTANCE.stopAll();
            PlayView.this.transitionTo(Mode.SHOWQUOTE);
            break;
          default:
            return;
        }
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        if(!PlayView.this.isPlayActive()) {
          return;
        }
        switch(PlayView.this.getCurMode()) {
          case ANIMTOVIEW:
            PlayView.this.transitionTo(Mode.VIEW);
            break;
          case ANIMTOPLAY:
            PlayView.this.startPlay(PlayView.this.getSavedMatrix(new ZoomMatrix()));
            return;
          case AUTOSCROLL:
            PlayView.this.saveTouchCenter();
            PlayView.this.startPlay(PlayView.this.getSavedMatrix(new ZoomMatrix()));
            return;
          case ANIMTOPUZZ:
            PlayView.this.transitionTo(Mode.SHOWPUZZ);
            break;
          case ANIMTOQUOTE:
            PlayView.this.transitionTo(Mode.SHOWQUOTE);
            break;
          default:
            return;
        }
      }
    };

    // transitionTo posts it after 300 ms from COMPLETION, 2000 ms from SHOWPUZZ and 500 ms from
    // SHOWPIC. Each run advances the win sequence by one mode.
    this.advanceTask = new Runnable() {
      @Override
      public final void run() {
        PlayView.this.advanceMode();
      }
    };

    // configureGeometry and updateMaxTiles below read this through isTablet, dpToPx and
    // getDensity, so it must be set first.
    this.displayHelper = play.getSParams();
    configureGeometry(play, G);
    // Used as updateFlashButton's threshold: 0.5% of the path count, capped at 20. For example,
    // 1000 paths gives 5.
    this.flashThreshold = Math.min((int) (G.getPathCount() * 0.005f), 20);
    this.scaleDetector = new ScaleGestureDetector(play, new PinchListener());
    this.gestureDetector = new GestureDetector(play, new FlingListener());
    this.flinger = createFlinger(play);
    restoreState(play, savedInstanceState, reader);
    setupTileViews(play);
    // The minimum tile size, converted to pixels, is the smallest cell width play allows. That
    // width puts the most tiles on screen, so the tile budget is sized for it.
    updateMaxTiles(play, Math.round(displayHelper.dpToPx(tileSize.getMin())), G);

    // On a first start, popupWait and didWin keep their defaults, 0 and false.
    if(!play.isFirstStart()) {
      // Values saved by saveState. A missing bundle or key leaves 0 and false.
      this.popupWait = savedInstanceState != null ?
          savedInstanceState.getInt("popupWait", 0) : 0;
      this.didWin = savedInstanceState != null ?
          savedInstanceState.getBoolean("didWin", false) : false;
    }
    setupPopups(play);
    // checkSolution passes this to the FIXIT alert. On the positive button it waits 300 ms and
    // then calls resetToView, which thins partial paths and returns to VIEW.
    this.fixItListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        if(!PlayView.this.isPlayActive()) {
          return;
        }
        if(whichButton == DialogInterface.BUTTON_POSITIVE) {
          PlayView.this.postDelayed(new Runnable() {
            @Override public final void run() {
              PlayView.this.resetToView();
            }
          }, 300L);
        }
      }
    };
  }

  /**
   * The previous ValueAnimator is cancelled before the new one is stored, so its listeners run
   * first and only one animator is tracked. Every animator started here also gets
   * flingEndListener.
   */
  private ValueAnimator startAnimation(ValueAnimator next) {
    cancelAnimator();
    this.animator = next;
    next.addListener(flingEndListener);
    return next;
  }

  /**
   * Uses mat.unmapRect with viewBounds to write into vrect the content-space area seen through the
   * screen at matrix mat. Callers then inset it by minus one cell to load a one-cell margin of
   * tiles.
   */
  private Rect mapViewRect(Rect vrect, ZoomMatrix mat) {
    return mat.unmapRect(vrect, viewBounds);
  }

  /**
   * Uses a DecelerateInterpolator with flywheel off, so a new fling does not add to the speed of
   * one already running.
   */
  private Scroller createFlinger(PathPixActivity activity) {
    Scroller fl = new Scroller(activity, new DecelerateInterpolator(), false);
    fl.setFriction(companion.getFriction());
    return fl;
  }

  // Fits the whole grid into the part of the screen left free by the quote box.
  private ZoomMatrix fitMatrixFor(Grid G) {
    PuzzleActivity play = PuzzleActivity.companion.getActivity();
    if(play != null) {
      boolean isLandscape = displayHelper.isLandscape();
      RectF vRect = new RectF(viewBounds);
      if(isLandscape) {
        float curwidth = play.getLData().getQpWidthPct();
        // Keeps the leading fraction of the width. For example, left 0, right 1000 and a fraction
        // of 0.6 give right 600.
        vRect.right = vRect.right * curwidth + vRect.left * (1 - curwidth);
      }
      else {
        float endheight = play.getLData().getQpHeightPct();
        // The same cut in portrait, keeping the top fraction of the height.
        vRect.bottom = vRect.bottom * endheight + vRect.top * (1 - endheight);
      }
      // Takes 5% of the remaining width and height off each side, so the board does not touch the
      // edges.
      vRect.inset(vRect.width() * 0.05f, 0.05f * vRect.height());
      RectF fitRect = G.getViewRect(new RectF());
      // A negative inset grows fitRect by the win frame's total padding on each side, so the frame
      // fits along with the board.
      float margin = -(float) play.getLData().getWinFD().getTotalPadding();
      fitRect.inset(margin, margin);
      return ZoomMatrix.companion.fit(fitRect, vRect);
    }
    // Without an activity, an identity-scale matrix is returned.
    return new ZoomMatrix(1.0f);
  }

  /**
   * Clamping here keeps drag and fling positions within the scroll ranges for the current scale.
   */
  private void setTranslation(float transX, float transY) {
    setTranslationX(scrollX.clamp(transX));
    setTranslationY(scrollY.clamp(transY));
  }

  /**
   * i colors this view, and j colors the holder view behind it. For example, play uses black on
   * the board and playBackground around it.
   */
  private void applyColors(int i, int j) {
    setBackgroundColor(i);
    PuzzleActivity play = PuzzleActivity.companion.getActivity();
    if(play != null) {
      play.getLData().getPVHolder().setBackgroundColor(j);
    }
  }

  /**
   * Extends the active path toward the cell under touchPoint, one step per tryMove call, until
   * the path reaches it or is blocked. DIDGROW and DIDSHRINK loop again. ATTOUCH ends. Any other
   * result marks the cell as blockedCell, so later moves onto the same cell return at once.
   */
  private void drawAt(Grid grid, PPath path, PointF touchPoint) {
    // touchPoint is in board content coordinates: onTouchEvent passes positions the framework has
    // already mapped through this view's scale and translation.
    Cell cell = grid.cellAt(touchPoint);
    if(cell == null) {
      return;
    }
    if(path == null) {
      return;
    }
    // Back on the tail cell: blockedCell is cleared so a blocked cell can be retried.
    if(path.isTail(cell)) {
      if(this.blockedCell != null) {
        this.blockedCell = null;
      }
      return;
    }
    if(cell == blockedCell) {
      return;
    }
    this.blockedCell = null;
    TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.PLAY);
    if(tvs == null) {
      endGame();
      return;
    }
    // Each pass stops by returning, unless the path grew without completing or shrank. In those
    // two cases it is highlighted, refreshed and tried again toward the same cell.
    while (true) {
      Grid.MoveResult result = grid.tryMove(path, cell);
      switch(result) {
        case DIDGROW:
          // A completed path ends the stroke. startPlay or COMPLETION moves the mode out of DRAW,
          // which also ends onTouchEvent's loop over historical points.
          if(path.isComplete()) {
            SoundPlayer.INSTANCE.playSound(
              PPApplication.companion.getInstance().getApplicationContext(),
              PathPixActivity.SoundEffect.COMPLETEDPATH);
            path.setMode(Cell.CellState.COMPLETE);
            tvs.refresh(false);
            if(grid.isComplete()) {
              transitionTo(Mode.COMPLETION);
              return;
            }
            startPlay(new ZoomMatrix(getMatrix()));
            return;
          }
          break;
        case DIDSHRINK:
          break;
        case ATTOUCH:
          return;
        default:
          this.blockedCell = cell;
          // a path blocked by a ring of a look-alike color suggests bright rings
          if(result == Grid.MoveResult.COLORMISMATCH && brightRingsPopup != null
            && Cell.companion.getCellStyle() != ColorScheme.ColorTone.BRIGHT) {
            Door door = path.getTail().findDoor(cell);
            Cell neighbor = path.getTail().findCell(door);
            if(neighbor != null) {
              int clr0 = Cell.companion.getThinColor(path.getColor());
              int clr1 = Cell.companion.getThinColor(neighbor.getGroupIndex());
              // Colors closer than a distance of 64 count as look-alike. In MUTED style the mosaic
              // colors must also be that close, so both tests have to pass.
              boolean match = Colors.distance(clr0, clr1) < 64;
              if(match && Cell.companion.getCellStyle() == ColorScheme.ColorTone.MUTED) {
                int hue0 = Cell.companion.getMosaicColor(path.getColor());
                int hue1 = Cell.companion.getMosaicColor(neighbor.getGroupIndex());
                match = Colors.distance(hue0, hue1) < 64;
              }
              // On a match the hint is shown once, the path is thinned and play resumes at the
              // current matrix. Any other mismatch just returns with the cell blocked.
              if(match) {
                PuzzleActivity play = PuzzleActivity.companion.getActivity();
                if(play != null) {
                  PuzzleDialog.AlertType popup = brightRingsPopup;
                  if(popup != null) {
                    play.showDialog(popup);
                    this.brightRingsPopup = null;
                    path.setMode(Cell.CellState.THIN);
                    tvs.refresh(false);
                    startPlay(new ZoomMatrix(getMatrix()));
                    return;
                  }
                  return;
                }
              }
              return;
            }
          }
          return;
      }
      // The path is highlighted even after a shrink, so the part still drawn stays visibly active.
      path.setMode(Cell.CellState.HIGHLIGHTED);
      tvs.refresh(false);
    }
  }

  // Sets how many tiles the tile views may allocate.
  private void updateMaxTiles(PuzzleActivity play, int fitwidth, Grid G) {
    // prepare is called before either grid is read. If either grid is missing, the tile budget is
    // left unchanged.
    TileViews.companion.prepare();
    TileGrid viewGrid = TileViews.companion.getTileGrid(TileViews.Layer.VIEW);
    if(viewGrid == null) {
      return;
    }
    TileGrid playGrid = TileViews.companion.getTileGrid(TileViews.Layer.PLAY);
    if(playGrid == null) {
      return;
    }
    int viewTiles = viewGrid.getTileCount();
    float tileScale = G.cellSize(play);
    // When play and view share one tile grid, only viewTiles counts and playTiles stays 0.
    boolean sameGrid = playGrid.equals(viewGrid);
    int playTiles = 0;
    if(!sameGrid) {
      Rect screenRect = new Rect();
      int width = play.getSParams().getWidth();
      // The screen rectangle gets two extra tile widths and loses the toolbar height, so partly
      // visible tiles at the edges are counted.
      int pad = 2 * fitwidth;
      screenRect.set(0, 0, width + pad,
        play.getSParams().getHeight() - play.getUtil().getToolbarHeight() + pad);
      Rect tileBounds = playGrid.getBounds(new Rect());
      int tileWidth = tileBounds.width();
      int tileHeight = tileBounds.height();
      float cellSize = Grid.getCellSize();
      // Scales a tile's content size to pixels at the smallest cell width. For example, a 256-unit
      // tile, cell size 16 and fitwidth 64 give 1024 px.
      Rect scaledRect = new Rect(0, 0,
        Math.round(tileWidth * fitwidth / cellSize),
        Math.round(tileHeight * fitwidth / cellSize));
      scaledRect.offset(1, 1);
      playTiles = new TileFitter().fit(screenRect, scaledRect).getCount();
    }
    // The budget is the view tiles plus the play tiles weighted by G.cellSize, but never less than
    // the play tiles alone. For example, 20 view tiles, 12 play tiles and a factor of 0.5 give
    // max(26, 12) = 26.
    int max = Math.max(viewTiles + (int) Math.ceil(playTiles * tileScale), playTiles);
    TileViews.companion.setMaxTiles(max);
  }

  /**
   * Chooses the starting mode. NEW gives VIEW. SOLVED, and any saved ending mode, give SHOWQUOTE.
   * startingWithSolvedPuzzle is true only on a first start, or when a bundle exists and its flag is
   * true or absent.
   */
  private void restoreState(PuzzleActivity play, Bundle bundle, PpzReader reader) {
    // The reader's state is always copied first. For SAVED, a usable bundle state replaces it
    // below.
    PuzzleState loaded = PuzzleState.companion.fromReader(reader);
    this.savedState.copyFrom(loaded);
    ColorScheme.PuzzleStatus status =
      PlayerStats.INSTANCE.getRecord(play.getPuzzleNumber()).getStatus();
    boolean solved = false;
    // Only SOLVED, and SAVED with an ending mode, reach the lines after this switch. Every other
    // status returns from inside it.
    switch(status) {
      case NEW:
        this.savedState.setMode(Mode.VIEW);
        return;
      case SOLVED:
        if(!play.isFirstStart() && (bundle != null ?
            !bundle.getBoolean("startingWithSolvedPuzzle", true) : true)) {
          break;
        }
        solved = true;
        break;
      case SAVED: {
        PuzzleState restored;
        // On a first start, the bundle is ignored and only the reader's state is used. A bundle
        // state whose mode is NULL or START is also discarded.
        if(play.isFirstStart()) {
          restored = null;
        }
        else {
          restored = PuzzleState.companion.fromBundle(bundle);
        }
        if(restored != null
          && (restored.getMode() == Mode.NULL || restored.getMode() == Mode.START)) {
          restored = null;
        }
        if(restored != null) {
          this.savedState.copyFrom(restored);
        }
        // A mode still START or NULL after the copies is cleared with reset, so the switch below
        // sees a defined state.
        if(this.savedState.getMode() == Mode.START || this.savedState.getMode() == Mode.NULL) {
          this.savedState.reset();
        }
        if(companion.getEndingModes().contains(this.savedState.getMode())) {
          if(!play.isFirstStart() && (bundle != null ?
              !bundle.getBoolean("startingWithSolvedPuzzle", true) : true)) {
            break;
          }
          solved = true;
          break;
        }
        // Motion and animation modes cannot resume halfway, so they restart as PLAY. When
        // isFromSavefile is true the puzzle opens in VIEW instead.
        switch(this.savedState.getMode()) {
          case PLAY:
          case MOVE:
          case FLING:
          case AUTOSCROLL:
          case DRAW:
          case ANIMTOPLAY:
            if(this.savedState.isFromSavefile()) {
              this.savedState.setMode(Mode.VIEW);
              return;
            }
            this.savedState.setMode(Mode.PLAY);
            return;
          default:
            this.savedState.setMode(Mode.VIEW);
            return;
        }
      }
      default:
        return;
    }
    this.startingWithSolvedPuzzle = solved;
    this.savedState.setMode(Mode.SHOWQUOTE);
  }

  /**
   * pt must be in content coordinates, since boardRectF is the board's view rect.
   */
  private boolean isInBounds(PointF pt) {
    return boardRectF.contains(pt.x, pt.y);
  }

  /**
   * Works on a copy of the event with ACTION_CANCEL, so the detector ends its gesture without
   * changing the caller's event. The copy is recycled before returning.
   */
  private boolean cancelScaleGesture(MotionEvent event) {
    MotionEvent evCancel = MotionEvent.obtain(event);
    evCancel.setAction(MotionEvent.ACTION_CANCEL);
    boolean handled = scaleDetector.onTouchEvent(evCancel);
    evCancel.recycle();
    return handled;
  }

  /**
   * Creates the handler on first use. Everything posted here is cleared by removeCallbacks, but
   * work posted with View.post is not on this handler and stays queued.
   */
  private boolean postOnHandler(Runnable runnable) {
    ensureHandler();
    Handler h = this.handler;
    return h != null && h.post(runnable);
  }

  private boolean postOnHandler(Runnable runnable, long delayMs) {
    ensureHandler();
    Handler h = this.handler;
    return h != null && h.postDelayed(runnable, delayMs);
  }

  /**
   * Fills vpoint from savedState and returns it.
   */
  private PointF getSavedTouchPoint(PointF vpoint) {
    return this.savedState.fillTouchPoint(vpoint);
  }

  /**
   * Catches these two exception types from the detector, logs the action and cancels the pinch so
   * the detector starts fresh on the next event.
   */
  private boolean feedScaleDetector(MotionEvent event) {
    try {
      return scaleDetector.onTouchEvent(event);
    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
      Logger.companion.log("caught " + e
        + " after scaleDetector.onTouchEvent with action " + event.getActionMasked());
      cancelScaleGesture(event);
      return false;
    }
  }

  /**
   * False when there is no current activity or it reports inactive. Most callbacks return early in
   * that case.
   */
  private boolean isPlayActive() {
    PuzzleActivity play = PuzzleActivity.companion.getActivity();
    return play != null && play.isActive();
  }

  /**
   * Tablets get larger dp ranges and a 25 dp inset instead of 15. BLOB lowers the minimum tile
   * size and HEX raises zoomLimit.
   */
  private void configureGeometry(PuzzleActivity play, Grid G) {
    this.viewBackground = play.getLData().getPvViewBG();
    this.playBackground = play.getLData().getPvPlayBG();
    this.winColor = play.getLData().getPvWinBG();
    this.boardRect.set(G.getViewRect(new Rect()));
    this.boardRectF.set(boardRect);
    int insetDp = 15;
    switch(BoardType.companion.getCurrent()) {
      case COOKIE:
      case RECT:
        if(displayHelper.isTablet()) {
          zoomRange.set(1.0f, 72.0f);
          tileSize.set(36.0f, 76.0f);
          zoomLimit.set(42.0f, 46.0f);
          insetDp = 25;
          break;
        }
        zoomRange.set(1.0f, 68.0f);
        tileSize.set(32.0f, 72.0f);
        zoomLimit.set(36.0f, 40.0f);
        break;
      case BLOB:
        if(displayHelper.isTablet()) {
          zoomRange.set(1.0f, 72.0f);
          tileSize.set(32.0f, 76.0f);
          zoomLimit.set(42.0f, 46.0f);
          insetDp = 25;
          break;
        }
        zoomRange.set(1.0f, 68.0f);
        tileSize.set(28.0f, 72.0f);
        zoomLimit.set(36.0f, 40.0f);
        break;
      case HEX:
        if(displayHelper.isTablet()) {
          zoomRange.set(1.0f, 72.0f);
          tileSize.set(36.0f, 76.0f);
          zoomLimit.set(46.0f, 52.0f);
          insetDp = 25;
          break;
        }
        zoomRange.set(1.0f, 68.0f);
        tileSize.set(32.0f, 72.0f);
        zoomLimit.set(44.0f, 50.0f);
        break;
      default:
        // An unknown board type returns before insetPx and cellScale are set, so both stay 0.
        Logger.companion.fatal("no geometry!");
        return;
    }
    this.insetPx = displayHelper.dpToPx(insetDp);
    // Computed after the switch, so every board type that gets here shares one density-based cell
    // scale.
    this.cellScale = displayHelper.getDensity() / Grid.getCellSize();
  }

  /**
   * Called from onDoubleTap with a content-space point. It works only in PLAY and only on a path
   * longer than one cell, which it shrinks fully and thins. A false return lets the double tap
   * fall through to the default handler.
   */
  private boolean tryErase(PointF touchPoint) {
    Grid grid = PuzzleActivity.companion.getGrid();
    if(grid != null) {
      if(this.curMode != Mode.PLAY) {
        return false;
      }
      Cell cell = grid.cellAt(touchPoint);
      if(cell != null) {
        PPath tile = cell.getGroup();
        if(tile != null) {
          if(tile.getLength() <= 1) {
            return false;
          }
          tile.shrinkFully(grid);
          tile.setMode(Cell.CellState.THIN);
          SoundPlayer.INSTANCE.playSound(
            PPApplication.companion.getInstance().getApplicationContext(),
            PathPixActivity.SoundEffect.ERASEDPATH);
          this.erased = true;
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Fits the board to the screen to find the cell size in dp, then chooses minScale from it. Scale
   * limits follow tileSize.
   */
  private void updateBounds(PuzzleActivity play) {
    play.fillSizeRect(viewBounds);
    float max = this.zoomLimit.getMax();
    RectF srcRectF = new RectF(viewBounds);
    ZoomMatrix matrix = ZoomMatrix.companion.fit(this.boardRectF, srcRectF);
    float fitSize =
      this.displayHelper.pxToDp(matrix.getScale() * Grid.getCellSize());
    // A fit size inside zoomLimit is used as is, and any other uses zoomLimit's max. With 36..40:
    // a fit of 38 dp gives 38 × cellScale, and a fit of 10 dp gives 40 × cellScale.
    float size = this.zoomLimit.contains(fitSize) ? fitSize : max;
    this.minScale = this.cellScale * size;
    this.scaleLimits.set(
      this.cellScale * this.tileSize.getMin(),
      this.cellScale * this.tileSize.getMax());
  }

  /**
   * Undoes what the win sequence added: the quote box in the holder, the overlay on this view and
   * the grid's crude bitmap.
   */
  private void clearWinViews(PuzzleActivity play) {
    View cbox = play.getLData().getPVHolder().
      findViewById(play.getLData().getQuoteBoxId());
    if(cbox != null) {
      play.getLData().getPVHolder().removeView(cbox);
    }
    if(this.overlay != null) {
      removeView(this.overlay);
    }
    this.overlay = null;
    Grid G = PuzzleActivity.companion.getGrid();
    if(G != null) {
      G.clearCrudeBitmap();
    }
  }

  /**
   * True when either axis can scroll more than a third of the minimum tile size, for example 32 /
   * 3 ≈ 10.7. startPlay uses it to decide whether HOWTOSCROLL is worth showing.
   */
  private boolean isPanned() {
    float edge = this.tileSize.getMin() / 3.0f;
    return this.scrollX.getSpan() > edge || this.scrollY.getSpan() > edge;
  }

  private void cancelFling() {
    flinger.forceFinished(true);
  }

  /**
   * Fits the board into viewBounds, inset by insetPx on each side. If that makes cells larger than
   * min(zoomRange max, tileSize min) dp, it scales down about the board centre to exactly that
   * size.
   */
  private ZoomMatrix computeViewMatrix() {
    RectF dstRectF = new RectF(viewBounds);
    dstRectF.inset(insetPx, insetPx);
    ZoomMatrix mat = ZoomMatrix.companion.fit(boardRectF, dstRectF);
    // Example: a fit scale of 6, cellScale 0.125 and a limit of 32 give 0.125 × 32 / 6 ≈ 0.67. The
    // final scale is 4, so cells show at 32 dp.
    float relativeScale = cellScale * Math.min(zoomRange.getMax(), tileSize.getMin()) / mat.getScale();
    if(relativeScale < 1) {
      mat.preScale(relativeScale, relativeScale,
        boardRect.centerX(), boardRect.centerY());
    }
    return mat;
  }

  /**
   * Thins partial paths before the zoom-out, so VIEW shows only linked or thin paths.
   */
  private void resetToView() {
    Grid G = PuzzleActivity.companion.getGrid();
    if(G == null) {
      return;
    }
    G.thinPartialPaths();
    transitionTo(Mode.VIEW);
  }

  /**
   * Replaces any previous overlay with a transparent win-colored BoardView the size of the board.
   * Callers then fade it in or make it opaque.
   */
  private void addOverlay() {
    PuzzleActivity activity = PuzzleActivity.companion.getActivity();
    if(activity == null || PuzzleActivity.companion.getGrid() == null) {
      return;
    }
    removeView(this.overlay);
    BoardView boardLayer = new BoardView(activity);
    boardLayer.setBackgroundColor(this.winColor);
    boardLayer.setAlpha(0.0f);
    FrameLayout.LayoutParams layoutParams =
      new FrameLayout.LayoutParams(boardRect.width(), boardRect.height());
    View ws = boardLayer;
    addView(ws, layoutParams);
    this.overlay = ws;
  }

  // One step of the flash hint, repeating until the mode changes.
  private void advanceFlash() {
    // Each call feeds the level returned by the previous applyLevel back into the next one.
    Grid G = PuzzleActivity.companion.getGrid();
    if(G == null) {
      endGame();
      return;
    }
    // The repost comes before the refresh and does not depend on the mode. The chain stops only
    // when removeCallbacks clears the handler, which transitionFromFlash and stopAll do.
    this.flashLevel = G.applyLevel(unfinishedCells, flashLevel);
    postOnHandler(new Runnable() {
      @Override public final void run() {
        PlayView.this.advanceFlash();
      }
    }, flashIntervalMs);
    TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.VIEW);
    if(tvs == null) {
      endGame();
      return;
    }
    tvs.refresh(false);
  }

  /**
   * Acts only in VIEW. The flashlight button appears, as OFF, when the group sizes are within
   * flashThreshold, and is hidden otherwise. The first time it appears, the HOWTOFLASH hint shows
   * once.
   */
  private void updateFlashButton() {
    if(this.curMode != Mode.VIEW) {
      return;
    }
    PuzzleActivity play = PuzzleActivity.companion.getActivity();
    if(play == null) {
      return;
    }
    Grid G = PuzzleActivity.companion.getGrid();
    if(G == null) {
      return;
    }
    PuzzleDialog.AlertType popup = this.flashPopup;
    if(G.groupSizesWithin(flashThreshold)) {
      play.setFlashlightState(PuzzleActivity.ButtonState.OFF);
      if(popup != null) {
        play.showDialog(popup);
        this.flashPopup = null;
      }
    }
    else {
      play.setFlashlightState(PuzzleActivity.ButtonState.NOBUTTON);
    }
  }

  /**
   * Clears the field even when no animator was running, so a later startAnimation never cancels a
   * stale one.
   */
  private void cancelAnimator() {
    ValueAnimator anim = this.animator;
    if(anim != null) {
      anim.cancel();
    }
    this.animator = null;
  }

  /**
   * Stops both kinds of animation: the view's property zooms and the tracked ValueAnimator, such
   * as a fling.
   */
  private void cancelAll() {
    animate().cancel();
    cancelAnimator();
  }

  private void setDidWin(boolean didWin) {
    this.didWin = didWin;
  }

  private void setSavedTouchPoint(PointF point) {
    this.savedState.setTouchPoint(point);
  }

  private void setStartingWithSolvedPuzzle(boolean startingWithSolvedPuzzle) {
    this.startingWithSolvedPuzzle = startingWithSolvedPuzzle;
  }

  /**
   * Without an activity this does nothing.
   */
  private void setTouchable(boolean mode) {
    PuzzleActivity play = PuzzleActivity.companion.getActivity();
    if(play != null) {
      play.setActive(mode);
    }
  }

  /**
   * If the scaled board is wider than the view, translation may run from (view − board) to 0, so
   * no gap opens at either edge. If it is narrower, both ends equal half the gap, which centres
   * it. For example, with view 1000 and board 400: scale 4 gives −600..0, and scale 2 gives
   * 100..100.
   */
  private void setTranslationRanges(float w) {
    float newdelta = viewBounds.width() - boardRect.width() * w;
    if(newdelta < 0) {
      scrollX.set(newdelta, 0.0f);
    }
    else {
      float half = newdelta / 2;
      scrollX.set(half, half);
    }
    float newdeltaY = viewBounds.height() - w * boardRect.height();
    if(newdeltaY < 0) {
      scrollY.set(newdeltaY, 0.0f);
      return;
    }
    float half = newdeltaY / 2;
    scrollY.set(half, half);
  }

  private void setViewOnly(boolean viewOnly) {
    this.viewOnly = viewOnly;
  }

  /**
   * The push order makes startPlay pop HOWTOPLAY first, then HOWTOSCROLL, then WHITESPACE.
   */
  private void setupPopups(PuzzleActivity play) {
    if(play.isDialogAllowed(PuzzleDialog.AlertType.WHITESPACE)) {
      this.popupStack.push(PuzzleDialog.AlertType.WHITESPACE);
    }
    if(play.isDialogAllowed(PuzzleDialog.AlertType.HOWTOSCROLL)) {
      this.popupStack.push(PuzzleDialog.AlertType.HOWTOSCROLL);
    }
    if(play.isDialogAllowed(PuzzleDialog.AlertType.HOWTOPLAY)) {
      this.popupStack.push(PuzzleDialog.AlertType.HOWTOPLAY);
    }
    this.flashPopup =
      play.isDialogAllowed(PuzzleDialog.AlertType.HOWTOFLASH)
        ? PuzzleDialog.AlertType.HOWTOFLASH : null;
    this.brightRingsPopup =
      play.isDialogAllowed(PuzzleDialog.AlertType.USEBRIGHTRINGS)
        ? PuzzleDialog.AlertType.USEBRIGHTRINGS : null;
  }

  /**
   * Removes any earlier quote box first, so entering SHOWQUOTE again never leaves two in the
   * holder.
   */
  private void setupQuoteBox(PuzzleActivity play) {
    int quoteId = play.getLData().getQuoteBoxId();
    View view = play.getLData().getPVHolder().findViewById(quoteId);
    if(view != null) {
      play.getLData().getPVHolder().removeView(view);
    }
    View tv = play.createQuoteBox();
    TextView sourceView = (TextView)
      tv.findViewById(play.getLData().getQuoteTextId());
    sourceView.setText(play.getPuzzleTitle());
    play.getLData().getPVHolder().addView(tv);
  }

  /**
   * Initialises the shared tile views for this activity and attaches them to this view.
   * ANIMTOQUOTE detaches them again.
   */
  private void setupTileViews(PuzzleActivity play) {
    TileViews.companion.init(play);
    TileViews.companion.attach(this);
  }

  /**
   * A Handler created with no arguments binds to the current thread's looper, so this must first
   * run on the UI thread.
   */
  private void ensureHandler() {
    if(this.handler == null) {
      this.handler = new Handler();
    }
  }

  /**
   * A null token removes every pending callback and message of this handler.
   */
  private void removeCallbacks() {
    Handler h = this.handler;
    if(h != null) {
      h.removeCallbacksAndMessages(null);
    }
  }

  /**
   * Moves only along COMPLETION → ANIMTOPUZZ, SHOWPUZZ → SHOWPIC and SHOWPIC → ANIMTOQUOTE. Any
   * other mode ignores a late advanceTask.
   */
  private void advanceMode() {
    if(!isPlayActive()) {
      endGame();
      return;
    }
    Mode newMode;
    switch(curMode) {
      case COMPLETION:
        newMode = Mode.ANIMTOPUZZ;
        break;
      case SHOWPUZZ:
        newMode = Mode.SHOWPIC;
        break;
      case SHOWPIC:
        newMode = Mode.ANIMTOQUOTE;
        break;
      default:
        return;
    }
    transitionTo(newMode);
  }

  /**
   * Fills sr with the content-space region visible through viewBounds at the current view matrix.
   * The pooled matrix is released before returning.
   */
  public final Rect toScreenRect(Rect sr) {
    ZoomMatrix mat = Pools.companion.obtainMatrix();
    mat.set(getMatrix());
    mapViewRect(sr, mat);
    Pools.companion.release(mat);
    return sr;
  }

  /**
   * Builds a play matrix that puts content point pt at the screen centre. It also rebuilds scrollX
   * and scrollY for the chosen scale as a side effect.
   */
  protected final ZoomMatrix fitToPoint(PointF pt, ZoomMatrix center) {
    ZoomMatrix mat = new ZoomMatrix(1.0f);
    if(pt == null || !isInBounds(pt)) {
      pt = new PointF(boardRectF.left, boardRectF.top);
    }
    if(center == null) {
      center = new ZoomMatrix(0.0f);
    }
    // A zero scale means there is no saved zoom, so the larger of the fit-to-screen scale and
    // minScale is used.
    if(center.getScale() == 0.0f) {
      RectF vRect = new RectF(viewBounds);
      center.setScale(Math.max(ZoomMatrix.companion.fit(boardRectF, vRect).getScale(), minScale));
    }
    float zoom = center.getScale();
    mat.setScale(scaleLimits.clamp(zoom));
    setTranslationRanges(mat.getScale());
    PointF centerContent = Pools.companion.obtainPoint();
    RectF centerScreen = Pools.companion.obtainRectF();
    centerScreen.set(viewBounds);
    mat.mapPoint(centerContent, pt);
    PointF delta = new PointF(
      centerScreen.centerX() - centerContent.x,
      centerScreen.centerY() - centerContent.y);
    Pools.companion.release(centerContent);
    Pools.companion.release(centerScreen);
    // Example: view 1000×2000, scale 4 and pt (100, 100) map to (400, 400), so delta is (100,
    // 600). A 400-wide board has the range −600..0, so x clamps to 0 and the board's left edge
    // stays at the screen edge.
    mat.postTranslate(scrollX.clamp(delta.x), scrollY.clamp(delta.y));
    return mat;
  }

  /**
   * These keys are the ones the constructor and restoreState read back.
   */
  public final void saveState(Bundle outState) {
    this.savedState.saveState(outState);
    outState.putBoolean("startingWithSolvedPuzzle", startingWithSolvedPuzzle);
    outState.putBoolean("didWin", didWin);
    outState.putInt("popupWait", popupWait);
  }

  /**
   * Empty here, so in this class togglePlay and touches during AUTOSCROLL have no effect beyond
   * this call.
   */
  public void onModeChanged(Mode nextMode) {
  }

  /**
   * One fling frame: advance the Scroller, move the view to the clamped position, and save the
   * matrix and centre. PLAY tiles are loaded for the visible area plus one cell.
   */
  protected void onFlingUpdate(
    Grid curG, TileViewSet tvs,
    Scroller flinger, ValueAnimator animation) {

    flinger.computeScrollOffset();
    setTranslation(flinger.getCurrX(), flinger.getCurrY());
    setSavedMatrix(getMatrix());
    saveTouchCenter();
    Rect dstRect = toScreenRect(Pools.companion.obtainRect());
    int ext = -Grid.getCellSize();
    dstRect.inset(ext, ext);
    tvs.update(dstRect, true);
    Pools.companion.release(dstRect);
  }

  /**
   * Does nothing while the activity has the play/view toggle disabled.
   */
  public final void togglePlay(PuzzleActivity play) {
    if(!play.isPvEnabled()) {
      return;
    }
    switch(this.curMode) {
      case FLASH:
        transitionFromFlash(Mode.ANIMTOPLAY);
        return;
      case VIEW:
        transitionTo(Mode.ANIMTOPLAY);
        return;
      case FLING: {
        setSavedMatrix(getMatrix());
        cancelFling();
      }
      // a fling is stopped and then left like play mode
      case PLAY:
        transitionTo(Mode.ANIMTOVIEW);
        return;
      // AUTOSCROLL is not left here. Only the onModeChanged hook is called.
      case AUTOSCROLL:
        onModeChanged(Mode.ANIMTOVIEW);
        return;
      default:
        return;
    }
  }

  /**
   * Runs once, from the first onDraw that finds a grid while in START. It installs modeListener,
   * sizes the view and fits the saved matrix around the saved touch point. savedState keeps both
   * the fitted matrix and srcmat, through setZoomMatrix.
   */
  public final void onGameReady(PuzzleActivity uiSource, Grid grid) {
    if(this.curMode != Mode.START) {
      return;
    }
    animate().setListener(modeListener);
    this.viewOnly = true;
    updateBounds(uiSource);
    ZoomMatrix srcmat = this.savedState.fillMatrix(new ZoomMatrix());
    ZoomMatrix mat = fitToPoint(getSavedTouchPoint(new PointF()), srcmat);
    setSavedMatrix(mat);
    this.savedState.setZoomMatrix(srcmat);

    switch(this.savedState.getMode()) {
      case PLAY:
        setMatrix(mat);
        startPlay(mat);
        break;
      case SHOWQUOTE:
        // A saved solved puzzle is solved and marked at once, so the quote screen shows the
        // finished picture without replaying the win sequence.
        grid.solve();
        TileViews.companion.markSolved();
        transitionTo(Mode.SHOWQUOTE);
        break;
      default:
        transitionTo(Mode.VIEW);
        break;
    }
    if(uiSource.isFirstStart()) {
      SoundPlayer.INSTANCE.playSound(
        PPApplication.companion.getInstance().getApplicationContext(),
        PathPixActivity.SoundEffect.GAMELOADED);
    }
    // Touch is enabled only after the starting mode is in place.
    setTouchable(true);
  }

  /**
   * Enters PLAY after a stroke, drag, fling, animation or erase. It sets the play colors and
   * buttons, hides the bottom bar, applies mat, and stores the resulting view matrix as the saved
   * matrix.
   */
  protected void startPlay(ZoomMatrix mat) {
    PuzzleActivity play = PuzzleActivity.companion.getActivity();
    if(play == null) {
      endGame();
      return;
    }
    TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.PLAY);
    if(tvs == null) {
      endGame();
      return;
    }
    Mode oldmode = this.curMode;
    applyColors(Color.BLACK, this.playBackground);
    this.viewOnly = false;
    setCurMode(Mode.PLAY);
    play.setPvState(PuzzleActivity.ButtonState.OFF);
    play.setFlashlightState(PuzzleActivity.ButtonState.NOBUTTON);
    play.getLData().getBottomBar().setVisibility(View.GONE);
    setMatrix(mat);
    setSavedMatrix(getMatrix());
    // Leaving DRAW does not move the view, so the tile reload is skipped. The refresh below still
    // shows the changed paths.
    if(oldmode != Mode.DRAW) {
      Rect srcScreenRect = toScreenRect(Pools.companion.obtainRect());
      int ext = -Grid.getCellSize();
      srcScreenRect.inset(ext, ext);
      tvs.update(srcScreenRect, false);
      Pools.companion.release(srcScreenRect);
    }
    tvs.refresh(false);
    // The decrement happens after the test, so with popupWait at 0 a hint may show and the counter
    // becomes −1. After a hint sets it to 5, the next five calls see 5, 4, 3, 2, 1 and skip, and
    // the sixth may show one.
    if(!this.popupStack.isEmpty() && this.popupWait-- <= 0) {
      while(!this.popupStack.isEmpty()) {
        PuzzleDialog.AlertType alert = this.popupStack.pop();
        if(alert == null) {
          continue;
        }
        // HOWTOPLAY and WHITESPACE always show. HOWTOSCROLL shows only when isPanned is true.
        // Every skipped entry has already been popped, so it is gone for good.
        switch(alert) {
          case HOWTOPLAY:
          case WHITESPACE:
            break;
          case HOWTOSCROLL:
            if(isPanned()) {
              break;
            }
            continue;
          default:
            continue;
        }
        play.showDialog(alert);
        // Only one hint shows per call. The rest stay on the stack for later calls.
        this.popupWait = 5;
        return;
      }
    }
  }

  public final boolean isViewOnly() {
    return viewOnly;
  }

  public final boolean writeTo(PuzzleActivity play, PpzWriter writer) {
    return this.savedState.writeTo(play, writer);
  }

  @Override
  public void addChildrenForAccessibility(ArrayList<View> outChildren) {
    // the tiles are not exposed to accessibility
  }

  /**
   * Fills pmat from savedState and returns it.
   */
  protected final ZoomMatrix getSavedMatrix(ZoomMatrix pmat) {
    return this.savedState.fillMatrix(pmat);
  }

  /**
   * THEEND is final: no call leaves it. A missing activity ends the game for any requested mode.
   * Cases that set action hand it to View.post after the switch. The others return from inside it.
   */
  protected final void transitionTo(Mode newMode) {
    Mode oldmode = this.curMode;
    if(this.curMode == Mode.THEEND) {
      return;
    }
    PuzzleActivity play = PuzzleActivity.companion.getActivity();
    if(play == null) {
      endGame();
      return;
    }
    Runnable action;
    switch(newMode) {
      case START:
        return;
      // Loads the VIEW tiles (when the layers differ) and updates them for the whole board before
      // the 600 ms zoom-out. modeListener enters VIEW when the zoom ends.
      case ANIMTOVIEW: {
        setCurMode(newMode);
        applyColors(viewBackground, viewBackground);
        play.setPvState(PuzzleActivity.ButtonState.ON);
        TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.VIEW);
        if(tvs == null) {
          endGame();
          return;
        }
        if(!TileViews.companion.isSingleLayer()) {
          tvs.load();
        }
        // decompose splits the target into one scale and an offset. With pivot 0 these map
        // directly onto the view's scale and translation.
        ZoomMatrix mat = computeViewMatrix();
        PointF offset = new PointF();
        float scale = mat.decompose(offset);
        setPivotX(0.0f);
        setPivotY(0.0f);
        animate().scaleX(scale).scaleY(scale).translationX(offset.x).translationY(offset.y)
          .setDuration(600L).start();
        tvs.update(boardRect, false);
        action = new Runnable() {
          @Override public final void run() {
            TileViewSet viewSet = TileViews.companion.getTileSet(TileViews.Layer.VIEW);
            if(viewSet == null) {
              PlayView.this.endGame();
              return;
            }
            viewSet.refresh(true);
          }
        };
        break;
      }
      // The resting overview. The matrix is set directly, without animation, and the VIEW tiles
      // cover the whole board.
      case VIEW: {
        setCurMode(newMode);
        applyColors(viewBackground, viewBackground);
        play.onModeChanged(this, newMode);
        play.setPvState(PuzzleActivity.ButtonState.ON);
        updateFlashButton();
        setMatrix(computeViewMatrix());
        TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.VIEW);
        if(tvs == null) {
          endGame();
          return;
        }
        tvs.update(boardRect, false);
        tvs.refresh(true);
        return;
      }
      // FLASH can only start from VIEW. From any other mode the request has no effect, although a
      // missing grid still ends the game.
      case FLASH: {
        Grid G = PuzzleActivity.companion.getGrid();
        if(G == null) {
          endGame();
          return;
        }
        // Checked after the grid, so a missing grid ends the game even when flashing would not
        // start.
        if(oldmode != Mode.VIEW) {
          return;
        }
        setCurMode(newMode);
        applyColors(viewBackground, viewBackground);
        play.setFlashlightState(PuzzleActivity.ButtonState.ON);
        G.collectUnfinished(unfinishedCells);
        // Flash state starts at 1. advanceFlash then reposts itself every flashIntervalMs (500 ms)
        // until removeCallbacks stops it.
        this.flashLevel = G.applyLevel(unfinishedCells, 1);
        postOnHandler(new Runnable() {
          @Override public final void run() {
            PlayView.this.advanceFlash();
          }
        }, flashIntervalMs);
        TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.VIEW);
        if(tvs == null) {
          endGame();
          return;
        }
        tvs.refresh(false);
        return;
      }
      // Targets the saved touch point at the saved scale through fitToPoint, and stores the result
      // as the saved matrix that modeListener hands to startPlay when the 600 ms zoom ends.
      case ANIMTOPLAY: {
        setCurMode(newMode);
        applyColors(Color.BLACK, playBackground);
        play.setPvState(PuzzleActivity.ButtonState.OFF);
        ZoomMatrix mat = fitToPoint(getSavedTouchPoint(new PointF()), getSavedMatrix(new ZoomMatrix()));
        setSavedMatrix(mat);
        if(!TileViews.companion.isSingleLayer()) {
          TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.VIEW);
          if(tvs == null) {
            endGame();
            return;
          }
          tvs.unload();
        }
        // Posted so the PLAY tiles load for the target area after the VIEW tiles have been
        // unloaded.
        post(new Runnable() {
          @Override public final void run() {
            TileViewSet playSet = TileViews.companion.getTileSet(TileViews.Layer.PLAY);
            if(playSet == null) {
              PlayView.this.endGame();
              return;
            }
            ZoomMatrix target = PlayView.this.getSavedMatrix(new ZoomMatrix());
            Rect rect = PlayView.this.mapViewRect(Pools.companion.obtainRect(), target);
            int ext = -Grid.getCellSize();
            rect.inset(ext, ext);
            playSet.update(rect, false);
            playSet.setVisible(true);
            Pools.companion.release(rect);
          }
        });
        PointF offset = new PointF();
        float scale = mat.decompose(offset);
        setPivotX(0.0f);
        setPivotY(0.0f);
        animate().scaleX(scale).scaleY(scale).translationX(offset.x).translationY(offset.y)
          .setDuration(600L).start();
        return;
      }
      // Entering play must go through startPlay, which takes a matrix. This case only logs.
      case PLAY:
        Logger.companion.log("use startPlay");
        return;
      // The drag itself happens in onTouchEvent's ACTION_MOVE. This case only changes the mode and
      // the colors.
      case MOVE:
        setCurMode(newMode);
        applyColors(Color.BLACK, playBackground);
        return;
      // Starts the Scroller from the current translation with flingVelocity. Its bounds are the
      // scroll ranges, so it cannot stop outside them.
      case FLING: {
        setCurMode(newMode);
        applyColors(Color.BLACK, playBackground);
        saveTouchCenter();
        ZoomMatrix mat = new ZoomMatrix(getMatrix());
        PointF position = Pools.companion.obtainPoint();
        mat.getTranslation(position);
        flinger.fling(Math.round(position.x), Math.round(position.y),
          Math.round(flingVelocity.x), Math.round(flingVelocity.y),
          Math.round(scrollX.getMin()), Math.round(scrollX.getMax()),
          Math.round(scrollY.getMin()), Math.round(scrollY.getMax()));
        Pools.companion.release(position);
        ValueAnimator flingAnimator = startAnimation(ValueAnimator.ofFloat(0.0f, 1.0f));
        flingAnimator.setInterpolator(new LinearInterpolator());
        flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public final void onAnimationUpdate(ValueAnimator animation) {
            // When the Scroller finishes before the animator, the animator is cancelled, and
            // flingEndListener then returns to PLAY.
            if(PlayView.this.flinger.isFinished()) {
              animation.cancel();
              return;
            }
            Grid G = PuzzleActivity.companion.getGrid();
            if(G == null) {
              PlayView.this.endGame();
              return;
            }
            TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.PLAY);
            if(tvs == null) {
              PlayView.this.endGame();
              return;
            }
            PlayView.this.onFlingUpdate(G, tvs, PlayView.this.flinger, animation);
          }
        });
        flingAnimator.setDuration(flinger.getDuration());
        flingAnimator.start();
        return;
      }
      case DRAW: {
        applyColors(Color.BLACK, playBackground);
        setCurMode(newMode);
        TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.PLAY);
        if(tvs == null) {
          endGame();
          return;
        }
        tvs.refresh(false);
        return;
      }
      // Immediate handler posts run in order, MarkSolvedTask and then completionTask. advanceTask
      // follows after 300 ms and moves on to ANIMTOPUZZ.
      case COMPLETION: {
        setCurMode(newMode);
        applyColors(winColor, winColor);
        play.getLData().getBottomBar().setVisibility(View.INVISIBLE);
        play.setPvState(PuzzleActivity.ButtonState.NOBUTTON);
        postOnHandler(MarkSolvedTask.INSTANCE);
        postOnHandler(advanceTask, 300L);
        postOnHandler(completionTask);
        Grid G = PuzzleActivity.companion.getGrid();
        // The grid refresh task starts only for grids of more than 5000 cells and not on HEX
        // boards.
        if(G != null && G.getCellCount() > 5000
          && BoardType.companion.getCurrent() != BoardType.HEX) {
          G.startRefreshTask();
        }
        TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.PLAY);
        if(tvs == null) {
          endGame();
          return;
        }
        tvs.refresh(false);
        this.didWin = true;
        return;
      }
      // Plays the first win sound and sets playingWinSounds, so ANIMTOQUOTE and SHOWQUOTE play
      // theirs. It then zooms out over 600 ms, and modeListener moves to SHOWPUZZ.
      case ANIMTOPUZZ: {
        setCurMode(newMode);
        applyColors(winColor, winColor);
        SoundPlayer.INSTANCE.playSound(
          PPApplication.companion.getInstance().getApplicationContext(),
          PathPixActivity.SoundEffect.WIN_TINKLE);
        this.playingWinSounds = true;
        play.setPvState(PuzzleActivity.ButtonState.NOBUTTON);
        ZoomMatrix mat = computeViewMatrix();
        PointF offset = new PointF();
        float scale = mat.decompose(offset);
        setPivotX(0.0f);
        setPivotY(0.0f);
        animate().scaleX(scale).scaleY(scale).translationX(offset.x).translationY(offset.y)
          .setDuration(600L).start();
        TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.VIEW);
        if(tvs == null) {
          endGame();
          return;
        }
        tvs.update(boardRect, false);
        tvs.setVisible(true);
        return;
      }
      // Shows the solved board at the view matrix. SHOWPIC follows 2000 ms later, and non-HEX
      // boards also post showPuzzleTask.
      case SHOWPUZZ: {
        setCurMode(newMode);
        applyColors(winColor, winColor);
        setMatrix(computeViewMatrix());
        TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.VIEW);
        if(tvs == null) {
          endGame();
          return;
        }
        tvs.refresh(true);
        postOnHandler(advanceTask, 2000L);
        if(BoardType.companion.getCurrent() != BoardType.HEX) {
          action = showPuzzleTask;
          break;
        }
        return;
      }
      // Releases the PLAY tiles when they are separate from the VIEW tiles, then fades the overlay
      // in over 400 ms. advanceTask moves to ANIMTOQUOTE after 500 ms.
      case SHOWPIC: {
        setCurMode(newMode);
        applyColors(winColor, winColor);
        if(PuzzleActivity.companion.getGrid() == null) {
          endGame();
          return;
        }
        if(!TileViews.companion.isSingleLayer()) {
          TileViews.companion.release(TileViews.Layer.PLAY);
        }
        addOverlay();
        View ws = this.overlay;
        if(ws == null) {
          endGame();
          return;
        }
        // The overlay's own animation has no listener, so ending or cancelling it never changes
        // the mode.
        ws.animate().alpha(1.0f).setDuration(400L);
        setMatrix(computeViewMatrix());
        postOnHandler(advanceTask, 500L);
        return;
      }
      // Detaches the tile views and zooms for 2000 ms to the board fitted beside the quote box.
      // modeListener enters SHOWQUOTE when the zoom ends.
      case ANIMTOQUOTE: {
        setCurMode(newMode);
        applyColors(winColor, winColor);
        Grid G = PuzzleActivity.companion.getGrid();
        if(G == null) {
          endGame();
          return;
        }
        if(this.playingWinSounds) {
          SoundPlayer.INSTANCE.playSound(
            PPApplication.companion.getInstance().getApplicationContext(),
            PathPixActivity.SoundEffect.WIN_ZOOM);
        }
        TileViews.companion.detach(this);
        ZoomMatrix mat = fitMatrixFor(G);
        PointF offset = new PointF();
        float scale = mat.decompose(offset);
        setPivotX(0.0f);
        setPivotY(0.0f);
        animate().scaleX(scale).scaleY(scale).translationX(offset.x).translationY(offset.y)
          .setDuration(2000L).start();
        return;
      }
      // Entered after ANIMTOQUOTE, and also directly when resuming a solved game, so the state is
      // built here rather than taken from the animation.
      case SHOWQUOTE: {
        setCurMode(newMode);
        applyColors(winColor, winColor);
        Grid G = PuzzleActivity.companion.getGrid();
        if(G == null) {
          endGame();
          return;
        }
        play.onModeChanged(this, newMode);
        play.setPvState(PuzzleActivity.ButtonState.NOBUTTON);
        // On a direct entry no overlay exists yet, so one is created and forced opaque below.
        if(this.overlay == null) {
          addOverlay();
        }
        View ws = this.overlay;
        if(ws == null) {
          endGame();
          return;
        }
        ws.setAlpha(1.0f);
        setupQuoteBox(play);
        // The closing sound plays only when the win sequence ran in this session, and the flag is
        // cleared so it plays once.
        if(this.playingWinSounds) {
          SoundPlayer.INSTANCE.playSound(
            PPApplication.companion.getInstance().getApplicationContext(),
            PathPixActivity.SoundEffect.GONG);
          this.playingWinSounds = false;
        }
        setMatrix(fitMatrixFor(G));
        action = new Runnable() {
          @Override public final void run() {
            PlayView.this.transitionTo(Mode.ENDWINSEQ);
          }
        };
        break;
      }
      case ENDWINSEQ:
        setCurMode(newMode);
        applyColors(winColor, winColor);
        return;
      case NULL:
      case THEEND:
        endGame();
        return;
      default:
        return;
    }
    // action is set in every case that reaches this line, and it runs after the current message
    // finishes.
    post(action);
  }

  /**
   * Offers a restart only from PLAY, VIEW or FLASH, or from the quote screens when the puzzle
   * opened solved. Every other mode, including all animations, ignores the request.
   */
  public final void requestRestart(PuzzleActivity play) {
    switch(curMode) {
      case PLAY:
      case VIEW:
      case FLASH:
        break;
      case ENDWINSEQ:
      case SHOWQUOTE:
        if(!this.startingWithSolvedPuzzle) {
          return;
        }
        break;
      default:
        return;
    }
    play.showRestartDialog();
  }

  /**
   * START means onGameReady has not run yet, and THEEND is final, so both return. A NULL mode is
   * treated as PLAY.
   */
  public final void onPlayResume(PuzzleActivity play, Grid grid) {
    if(this.curMode == Mode.START) {
      return;
    }
    if(this.curMode == Mode.THEEND) {
      return;
    }
    if(this.curMode == Mode.NULL) {
      setCurMode(Mode.PLAY);
    }
    updateBounds(play);
    // Any point in the win sequence skips straight to the finished state. The grid is solved and
    // marked, and the mode becomes SHOWQUOTE.
    if(companion.getEndingModes().contains(this.curMode)) {
      grid.solve();
      TileViews.companion.markSolved();
      transitionTo(Mode.SHOWQUOTE);
      return;
    }
    // Motion and animation modes resume in PLAY at the saved matrix. All others go to VIEW.
    switch(this.curMode) {
      case PLAY:
      case DRAW:
      case MOVE:
      case FLING:
      case AUTOSCROLL:
      case ANIMTOPLAY:
        startPlay(getSavedMatrix(new ZoomMatrix()));
        break;
      default:
        transitionTo(Mode.VIEW);
        return;
    }
  }

  public final boolean isStartingWithSolved() {
    return startingWithSolvedPuzzle;
  }

  public final void onReset() {
  }

  /**
   * removeCallbacks stops the flash chain and anything else on the handler.
   * applyLevel(unfinishedCells, 0) resets the flash cells. NULL returns to VIEW without running
   * the transition.
   */
  public final void transitionFromFlash(Mode nextMode) {
    // Does nothing unless flashing.
    if(this.curMode != Mode.FLASH) {
      return;
    }
    PuzzleActivity play = PuzzleActivity.companion.getActivity();
    Grid G = PuzzleActivity.companion.getGrid();
    if(play == null || G == null) {
      endGame();
      return;
    }
    // Runs before the level reset, so no advanceFlash step can raise the level again afterward.
    removeCallbacks();
    G.applyLevel(unfinishedCells, 0);
    TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.VIEW);
    if(tvs == null) {
      endGame();
      return;
    }
    Runnable runme;
    switch(nextMode) {
      case ANIMTOPLAY:
        play.setFlashlightState(PuzzleActivity.ButtonState.NOBUTTON);
        runme = new Runnable() {
          @Override public final void run() {
            PlayView.this.transitionTo(Mode.ANIMTOPLAY);
          }
        };
        break;
      case VIEW:
        play.setFlashlightState(PuzzleActivity.ButtonState.OFF);
        runme = new Runnable() {
          @Override public final void run() {
            PlayView.this.transitionTo(Mode.VIEW);
          }
        };
        break;
      case NULL:
        setCurMode(Mode.VIEW);
        play.setFlashlightState(PuzzleActivity.ButtonState.OFF);
        return;
      default:
        Logger.companion.log("unexpected nextMode");
        play.setFlashlightState(PuzzleActivity.ButtonState.OFF);
        runme = new Runnable() {
          @Override public final void run() {
            PlayView.this.transitionTo(Mode.VIEW);
          }
        };
        break;
    }
    // The next mode is posted, so it starts after this refresh has drawn the VIEW tiles without
    // the flash.
    post(runme);
    tvs.refresh(false);
  }

  /**
   * All paths linked gives the NOERRORS alert with no listener. Otherwise FIXIT uses
   * fixItListener, which can send the board back to VIEW.
   */
  public final void checkSolution(PuzzleActivity play) {
    Grid G = PuzzleActivity.companion.getGrid();
    if(G == null) {
      return;
    }
    PuzzleDialog dlg;
    PathPixActivity activity;
    PuzzleDialog.AlertType errAlert;
    DialogInterface.OnClickListener listener;
    if(G.allPathsLinked()) {
      dlg = play.getDialogManager();
      activity = play;
      errAlert = PuzzleDialog.AlertType.NOERRORS;
      listener = null;
    }
    else {
      dlg = play.getDialogManager();
      activity = play;
      errAlert = PuzzleDialog.AlertType.FIXIT;
      listener = this.fixItListener;
    }
    dlg.showAlert(activity, errAlert, listener);
  }

  /**
   * Saves the centre of the visible content area as the touch point. For example, visible content
   * 100..300 by 200..600 gives (200, 400). A later ANIMTOPLAY centres there through fitToPoint.
   */
  protected final void saveTouchCenter() {
    Rect mscr = toScreenRect(Pools.companion.obtainRect());
    PointF center = Pools.companion.obtainPoint();
    center.set(mscr.exactCenterX(), mscr.exactCenterY());
    setSavedTouchPoint(center);
    Pools.companion.release(center);
    Pools.companion.release(mscr);
  }

  /**
   * Switches between FLASH and VIEW only. Every other mode, and a disabled flashlight, ignore the
   * request.
   */
  public final void toggleFlash(PuzzleActivity play) {
    if(!play.isFlashlightEnabled()) {
      return;
    }
    switch(curMode) {
      case FLASH:
        transitionFromFlash(Mode.VIEW);
        return;
      case VIEW:
        transitionTo(Mode.FLASH);
        return;
      default:
        return;
    }
  }

  /**
   * Order matters: tile work is cancelled and marked unsolved before the grid resets, and bounds
   * are recomputed before VIEW builds its matrix. Flags and win views are cleared, and savedState
   * is reset before the mode change stores VIEW.
   */
  public final void restartPuzzle() {
    PuzzleActivity play = PuzzleActivity.companion.getActivity();
    if(play == null) {
      return;
    }
    Grid G = PuzzleActivity.companion.getGrid();
    if(G == null) {
      return;
    }
    TileViews.companion.cancelAll();
    TileViews.companion.markUnsolved();
    G.reset();
    this.viewOnly = true;
    updateBounds(play);
    this.didWin = false;
    this.startingWithSolvedPuzzle = false;
    clearWinViews(play);
    play.setPuzzleState(ColorScheme.PuzzleStatus.NEW, true);
    play.setPvState(PuzzleActivity.ButtonState.NOBUTTON);
    play.getLData().getTitle().setVisibility(View.VISIBLE);
    play.onModeChanged(this, Mode.VIEW);
    this.savedState.reset();
    // From FLASH the exit goes through transitionFromFlash, which also stops the flash chain on
    // the handler.
    if(this.curMode == Mode.FLASH) {
      transitionFromFlash(Mode.VIEW);
    }
    else {
      transitionTo(Mode.VIEW);
    }
    SoundPlayer.INSTANCE.playSound(
      PPApplication.companion.getInstance().getApplicationContext(),
      PathPixActivity.SoundEffect.GAMELOADED);
  }

  /**
   * Safe to call more than once: after the first call the mode is THEEND, and transitionTo and
   * onPlayResume refuse to leave it.
   */
  public final void endGame() {
    if(this.curMode == Mode.THEEND) {
      return;
    }
    setCurMode(Mode.THEEND);
    setTouchable(false);
    stopAll();
    PuzzleActivity play = PuzzleActivity.companion.getActivity();
    if(play != null) {
      play.getLData().getBottomBar().setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Stops the Scroller, all animations, every handler callback and the tile work.
   */
  public final void stopAll() {
    cancelFling();
    cancelAll();
    removeCallbacks();
    TileViews.companion.cancelAll();
  }

  protected final AnimatorListenerAdapter getAnimatorListener() {
    return this.modeListener;
  }

  public final Mode getCurMode() {
    return curMode;
  }

  public final boolean getDidWin() {
    return didWin;
  }

  @Override
  public void invalidate() {
    super.invalidate();
  }

  @Override
  public void invalidate(int left, int top, int right, int bottom) {
    super.invalidate(left, top, right, bottom);
  }

  @Override
  public void invalidate(Rect dirty) {
    super.invalidate(dirty);
  }

  /**
   * Draws nothing of its own. A null or finishing activity skips setup.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    PuzzleActivity play = PuzzleActivity.companion.getActivity();
    if(play == null) {
      return;
    }
    if(play.isFinishing()) {
      return;
    }
    Grid G = PuzzleActivity.companion.getGrid();
    // the first draw finishes setting up the view
    if(G != null && this.curMode == Mode.START) {
      onGameReady(play, G);
    }
  }

  /**
   * Always claiming the touch stream sends every event to this onTouchEvent rather than to child
   * views such as the overlay.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return true;
  }

  /**
   * ev is in board content coordinates. screenEV maps it back through getMatrix to parent
   * coordinates, which the detectors need because the view's own scale changes during a gesture.
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if(this.curMode == Mode.START) {
      return true;
    }
    if(!isPlayActive()) {
      return true;
    }
    Grid grid = PuzzleActivity.companion.getGrid();
    if(grid == null) {
      return true;
    }
    // A copy of the current view matrix. MOVE uses it to convert positions and refreshes it after
    // each step.
    ZoomMatrix zoom = new ZoomMatrix(getMatrix());
    MotionEvent screenEV = MotionEvent.obtain(ev);
    screenEV.transform(getMatrix());
    // Pinching is fed only in PLAY and MOVE. In any other mode a pinch already in progress is
    // cancelled.
    if(this.curMode != Mode.MOVE && this.curMode != Mode.PLAY) {
      if(scaleDetector.isInProgress()) {
        cancelScaleGesture(screenEV);
      }
    }
    else {
      feedScaleDetector(screenEV);
    }
    int index = 0;
    // Double taps and flings are detected only in PLAY, DRAW and MOVE. A completed erase ends
    // handling of this event.
    if(this.curMode == Mode.PLAY || this.curMode == Mode.DRAW || this.curMode == Mode.MOVE) {
      gestureDetector.onTouchEvent(screenEV);
      if(this.erased) {
        this.erased = false;
        startPlay(new ZoomMatrix(getMatrix()));
        cancelScaleGesture(screenEV);
        screenEV.recycle();
        return true;
      }
    }
    screenEV.recycle();
    int actionMasked = ev.getActionMasked();
    // Any pointer leaving except the last one is handled after the switch.
    if(actionMasked != MotionEvent.ACTION_POINTER_UP) {
      PointF touch;
      actions:
      switch(actionMasked) {
        case MotionEvent.ACTION_DOWN: {
          touch = Pools.companion.obtainPoint();
          touch.set(ev.getX(), ev.getY());
          // The first pointer is tracked until it lifts. The FLASH and VIEW taps below reset it to
          // −1, so the rest of that gesture is ignored.
          this.activePointer = ev.getPointerId(0);
          Cell cell = grid.cellAt(touch);
          Mode next;
          switch(this.curMode) {
            // A tap on the board leaves flash and zooms into play centred on the tap.
            case FLASH:
              if(isInBounds(touch)) {
                this.activePointer = -1;
                setSavedTouchPoint(touch);
                transitionFromFlash(Mode.ANIMTOPLAY);
              }
              break actions;
            // A touch during a zoom cancels the animation. modeListener then completes the mode
            // change at once.
            case ANIMTOPLAY:
            case ANIMTOVIEW:
              animate().cancel();
              break actions;
            case VIEW:
              if(isInBounds(touch)) {
                this.activePointer = -1;
                setSavedTouchPoint(touch);
                next = Mode.ANIMTOPLAY;
                break;
              }
              break actions;
            // Touching a grouped cell starts DRAW on its path. A completed path touched at its
            // head is reversed, so drawing continues from the touched end.
            case PLAY: {
              if(cell != null && cell.isGrouped()) {
                PPath path = cell.getGroup();
                this.activePath = path;
                saveTouchCenter();
                if(path != null) {
                  if(path.isComplete() && path.isHead(cell)) {
                    path.reverse();
                  }
                  if(!path.isComplete()) {
                    path.setMode(Cell.CellState.HIGHLIGHTED);
                  }
                  this.blockedCell = null;
                  next = Mode.DRAW;
                  break;
                }
                break actions;
              }
              // A cell with a group that is not grouped is ignored. An empty spot or off-board
              // point starts a drag from its parent-space position.
              if(cell != null && cell.getGroup() != null) {
                break actions;
              }
              zoom.mapPoint(dragStart, touch);
              next = Mode.MOVE;
              break;
            }
            // A touch during a fling freezes the position and is then handled like a touch in
            // PLAY.
            case FLING: {
              setSavedMatrix(getMatrix());
              saveTouchCenter();
              if(cell != null && cell.isGrouped()) {
                PPath path = cell.getGroup();
                this.activePath = path;
                if(path != null) {
                  if(path.isComplete() && path.isHead(cell)) {
                    path.reverse();
                  }
                  if(!path.isComplete()) {
                    path.setMode(Cell.CellState.HIGHLIGHTED);
                  }
                  this.blockedCell = null;
                  transitionTo(Mode.DRAW);
                }
              }
              else if(cell != null && cell.getGroup() != null) {
                startPlay(new ZoomMatrix(getMatrix()));
              }
              else {
                zoom.mapPoint(dragStart, touch);
                transitionTo(Mode.MOVE);
              }
              // The Scroller is stopped after the new mode is set, so flingEndListener's cancel
              // path, which only acts in FLING, cannot return to PLAY over it.
              cancelFling();
              break actions;
            }
            case AUTOSCROLL:
              onModeChanged(Mode.PLAY);
              break actions;
            // On the quote screens any touch hands the result back to the activity.
            case SHOWQUOTE:
            case ENDWINSEQ: {
              PuzzleActivity play = PuzzleActivity.companion.getActivity();
              if(play != null) {
                play.returnResult();
              }
              break actions;
            }
            default:
              break actions;
          }
          transitionTo(next);
          break;
        }
        // Only MOVE and DRAW end here, both by returning to PLAY at the current matrix. DRAW first
        // leaves the path COMPLETE or THIN.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
          this.activePointer = -1;
          ZoomMatrix endMatrix;
          switch(this.curMode) {
            case MOVE:
              endMatrix = new ZoomMatrix(getMatrix());
              break;
            case DRAW: {
              PPath path = this.activePath;
              if(path != null) {
                path.setMode(path.isComplete() ? Cell.CellState.COMPLETE
                  : Cell.CellState.THIN);
              }
              endMatrix = new ZoomMatrix(getMatrix());
              break;
            }
            default:
              return true;
          }
          startPlay(endMatrix);
          return true;
        }
        // A pinch in progress takes priority over drawing, but not over dragging.
        case MotionEvent.ACTION_MOVE: {
          boolean tracking = this.activePointer != -1;
          // a pinch in progress takes over unless the view is being dragged
          boolean active = tracking && scaleDetector.isInProgress()
            && this.curMode != Mode.MOVE ? false : tracking;
          // The index is −1 when no pointer is tracked, but it is read only when active is true.
          int pointerIndex = ev.findPointerIndex(this.activePointer);
          if(active) {
            switch(this.curMode) {
              case MOVE: {
                float x = ev.getX(pointerIndex);
                float y = ev.getY(pointerIndex);
                PointF point = new PointF(x, y);
                PointF screenPoint = zoom.mapPoint(new PointF(), point);
                float dx = screenPoint.x - dragStart.x;
                float dy = screenPoint.y - dragStart.y;
                float max = Math.max(Math.abs(dx), Math.abs(dy));
                // A drag starts after 150 ms with more than 3 px of motion, or at once beyond 12
                // px. For example, a 5 px move 100 ms after the down is ignored, while the same
                // move at 200 ms scrolls.
                if(ev.getEventTime() - ev.getDownTime() > 150 && max > 3.0f || max > 12.0f) {
                  setTranslation(getTranslationX() + dx, getTranslationY() + dy);
                  dragStart.set(screenPoint);
                  zoom.set(getMatrix());
                  setSavedMatrix(zoom);
                  saveTouchCenter();
                  TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.PLAY);
                  if(tvs == null) {
                    endGame();
                    return true;
                  }
                  Rect rect = toScreenRect(Pools.companion.obtainRect());
                  int ext = -Grid.getCellSize();
                  rect.inset(ext, ext);
                  tvs.update(rect, true);
                  Pools.companion.release(rect);
                  return true;
                }
                return true;
              }
              case DRAW: {
                int historySize = ev.getHistorySize();
                touch = Pools.companion.obtainPoint();
                // Replays the batched historical samples first, so a fast stroke passes through
                // every cell. It stops as soon as drawAt leaves DRAW.
                for(; index < historySize && this.curMode == Mode.DRAW; index++) {
                  touch.set(ev.getHistoricalX(pointerIndex, index),
                    ev.getHistoricalY(pointerIndex, index));
                  drawAt(grid, this.activePath, touch);
                }
                if(this.curMode == Mode.DRAW) {
                  touch.set(ev.getX(pointerIndex), ev.getY(pointerIndex));
                  drawAt(grid, this.activePath, touch);
                }
                break;
              }
              default:
                return true;
            }
            break;
          }
          return true;
        }
        default:
          return true;
      }
      // Reached from ACTION_DOWN and from the DRAW branch, each holding a pooled point to return.
      Pools.companion.release(touch);
      return true;
    }
    // Android's pointer-index bits give the lifted pointer's index. If it was the tracked pointer,
    // pointer 1 takes over when index 0 lifted, and pointer 0 otherwise. dragStart moves to the
    // new pointer so the drag does not jump.
    if(this.activePointer != -1) {
      int pointerIndex = (ev.getAction() & 0xff00) >> 8;
      // the tracked pointer went up: continue with another one
      if(ev.getPointerId(pointerIndex) == this.activePointer) {
        if(pointerIndex == 0) {
          index = 1;
        }
        float x = ev.getX(index);
        float y = ev.getY(index);
        PointF point = new PointF(x, y);
        zoom.mapPoint(dragStart, point);
        this.activePointer = ev.getPointerId(index);
      }
      this.blockedCell = null;
    }
    return true;
  }

  /**
   * savedState only ever sees real modes, so a restore never starts in NULL or THEEND.
   */
  protected final void setCurMode(Mode mode) {
    this.curMode = mode;
    if(mode != Mode.NULL && mode != Mode.THEEND) {
      this.savedState.setMode(mode);
    }
  }

  /**
   * Applies mat as one uniform scale plus an offset, with pivot 0, so the view's transform equals
   * mat.
   */
  protected final void setMatrix(ZoomMatrix mat) {
    setPivotX(0.0f);
    setPivotY(0.0f);
    PointF curoff = new PointF();
    float curScale = mat.decompose(curoff);
    setScaleX(curScale);
    setScaleY(curScale);
    setTranslationX(curoff.x);
    setTranslationY(curoff.y);
  }

  public final void setPlayingWinSounds(boolean playingWinSounds) {
    this.playingWinSounds = playingWinSounds;
  }

  /**
   * Stores only into savedState. The view's own transform is unchanged.
   */
  protected final void setSavedMatrix(Matrix mat) {
    this.savedState.setMatrix(mat);
  }

  /**
   * Zooms about the pinch focus within scaleLimits and loads PLAY tiles for the new visible area.
   */
  private final class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final PointF focusPoint = new PointF();

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      if(!PlayView.this.isPlayActive()) {
        return true;
      }
      if(PlayView.this.getCurMode() == Mode.START) {
        return true;
      }
      // A pinch needs a tracked pointer, so a touch that began with a tap from VIEW or FLASH
      // cannot zoom.
      if(PlayView.this.activePointer == -1) {
        return true;
      }
      float scaleFactor = detector.getScaleFactor();
      // a malformed pinch event is ignored
      if(Float.isNaN(scaleFactor)
        || scaleFactor > 10.0f
        || scaleFactor < 0.1f) {
        return true;
      }
      // Returning false for a change of less than 0.1% lets the detector keep accumulating until
      // the change is large enough.
      if(scaleFactor > 0.999 && scaleFactor < 1.001) {
        return false;
      }
      ZoomMatrix zoom = new ZoomMatrix(PlayView.this.getMatrix());
      PointF position = new PointF();
      float oldscale = zoom.decompose(position);
      float newscale = PlayView.this.scaleLimits.clamp(scaleFactor * oldscale);
      if(newscale == oldscale) {
        return false;
      }
      PlayView.this.saveTouchCenter();
      // focusPoint is in parent coordinates and fixed at onScaleBegin. The new offset is the old
      // offset plus focus × (old − new scale), which keeps the content under the focus in place.
      // For example, scale 2 to 3 with focus content 100 and offset 0 gives offset −100, and 100 ×
      // 3 − 100 = 200 = 100 × 2.
      PointF currentFocus = zoom.unmapPoint(new PointF(), focusPoint);
      float deltafactor = oldscale - newscale;
      position.set(
        currentFocus.x * deltafactor + position.x,
        deltafactor * currentFocus.y + position.y);
      zoom.setScale(newscale);
      zoom.postTranslate(position.x, position.y);
      PlayView.this.setMatrix(zoom);
      // The ranges are rebuilt for the new scale, so later drags and flings clamp correctly.
      PlayView.this.setTranslationRanges(newscale);
      PlayView.this.setSavedMatrix(zoom);
      TileViewSet tvs = TileViews.companion.getTileSet(TileViews.Layer.PLAY);
      if(tvs == null) {
        PlayView.this.endGame();
        return false;
      }
      Rect sr = PlayView.this.toScreenRect(Pools.companion.obtainRect());
      if(PuzzleActivity.companion.getGrid() != null) {
        int ext = -Grid.getCellSize();
        sr.inset(ext, ext);
      }
      tvs.update(sr, true);
      Pools.companion.release(sr);
      return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      // Refusing the start without a tracked pointer keeps a stray pinch from zooming.
      if(PlayView.this.activePointer == -1) {
        return false;
      }
      focusPoint.set(detector.getFocusX(), detector.getFocusY());
      return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      super.onScaleEnd(detector);
    }
  }

  /**
   * Turns double taps into erases and drag flings into the FLING mode.
   */
  private final class FlingListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      // e is the parent-space event from onTouchEvent, so it is unmapped to content coordinates
      // before tryErase.
      PlayView.this.saveTouchCenter();
      PointF touch = Pools.companion.obtainPoint();
      touch.set(e.getX(), e.getY());
      ZoomMatrix zoom = new ZoomMatrix(PlayView.this.getMatrix());
      PointF cell = Pools.companion.obtainPoint();
      zoom.unmapPoint(cell, touch);
      boolean done = PlayView.this.tryErase(cell) || super.onDoubleTap(e);
      Pools.companion.release(cell);
      Pools.companion.release(touch);
      return done;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
      if(!PlayView.this.isPlayActive()) {
        return true;
      }
      if(PlayView.this.getCurMode() == Mode.START) {
        return true;
      }
      if(e1 != null) {
        if(e2 == null) {
          return true;
        }
        // Only a drag in MOVE becomes a fling.
        if(PlayView.this.getCurMode() != Mode.MOVE) {
          return true;
        }
        // When neither axis can scroll, there is nothing to fling, so play stays as it is.
        if(PlayView.this.scrollX.getSpan() == 0.0f
          && PlayView.this.scrollY.getSpan() == 0.0f) {
          return true;
        }
        PlayView.this.flingVelocity.set(vx, vy);
        PlayView.this.transitionTo(Mode.FLING);
      }
      return true;
    }
  }
}
