/*
 * Draws the board from the activity and grid held in PuzzleActivity's companion, and skips
 * everything while either is null; the frame goes first, then the cells.
 */
package com.valrino.PathPixLib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class BoardView extends View {
  public BoardView(Context context) {
    super(context);
    Intrinsics.checkNotNullParameter(context, "context");
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Intrinsics.checkNotNullParameter(canvas, "canvas");
    PuzzleActivity play = PuzzleActivity.companion.getActivity();
    if (play != null) {
      Grid grid = PuzzleActivity.companion.getGrid();
      if (grid != null) {
        grid.drawFrameData(canvas, play.getLData().getWinFD());
        if (play.getUtil().isOver()) {
          grid.drawSavedImage(play, canvas);
        } else if (Intrinsics.areEqual(BoardType.companion.getCurrent(), BoardType.HEX) || grid.getCellCount() <= 1000) {
          grid.drawCells(canvas, grid.getWinDrawingMode());
        } else {
          grid.drawCachedBitmap(canvas);
        }
      }
    }
  }
}
