package com.valrino.PathPixLib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public final class BoardView extends View {
  public BoardView(Context context) {
    super(context);
    a.d.b.e.b(context, "context");
  }

  @Override
  protected void onDraw(Canvas canvas) {
    a.d.b.e.b(canvas, "canvas");
    PuzzleActivity companion = PuzzleActivity.companion.getInstance();
    // Nothing is drawn unless both an instance and a grid exist.
    if (companion != null) {
      Grid companion2 = PuzzleActivity.companion.getGrid();
      if (companion2 != null) {
        companion2.drawBackground(canvas, companion.finishWithResult().getBackground());
        if (companion.getState().isAnimating()) {
          companion2.drawAnimation(companion, canvas);
        } else if (a.d.b.e.a(BoardType.companion.current(), BoardType.HEX) || companion2.getCellCount() <= 1000) {
          companion2.drawCells(canvas, companion2.getDrawArea());
        } else {
          companion2.drawSimple(canvas);
        }
      }
    }
  }
}
