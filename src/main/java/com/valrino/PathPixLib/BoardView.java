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
    PuzzleActivity companion = PuzzleActivity.companion.getActivity();
    // Nothing is drawn unless both an instance and a grid exist.
    if (companion != null) {
      Grid companion2 = PuzzleActivity.companion.getGrid();
      if (companion2 != null) {
        companion2.drawFrameData(canvas, companion.getLData().getWinFD());
        if (companion.getUtil().isOver()) {
          companion2.drawSavedImage(companion, canvas);
        } else if (Intrinsics.areEqual(BoardType.companion.getCurrent(), BoardType.HEX) || companion2.getCellCount() <= 1000) {
          companion2.drawCells(canvas, companion2.getWinDrawingMode());
        } else {
          companion2.drawCachedBitmap(canvas);
        }
      }
    }
  }
}
