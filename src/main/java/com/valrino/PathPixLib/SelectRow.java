/*
 * A row view in the puzzle selection list that shows one puzzle's number, thumbnail and size, plus
 * its fitted title as a quote once the puzzle is solved. bind looks up the child views by the ids
 * in the activity's RowData and sets every part of the row. rebind reuses those views when the row
 * is recycled for another puzzle and skips work whose inputs have not changed. Both methods end by
 * calling sel.onRowReady, and updateHighlighted adds or removes a foreground overlay that uses the
 * highlight drawable for the row's state.
 */
package com.valrino.PathPixLib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrino.PathPixLib.PuzzleSelectActivity.RowData;
import com.valrino.PathPixLib.PuzzleSelectActivity.ThumbnailData;
import com.valrino.PixLib.TextFitter;

public final class SelectRow extends RelativeLayout {

  public static final Companion companion = new Companion();

  private boolean highlighted;
  private int puzznum;
  private boolean solved;
  private TextView puzznumLabel;
  private TextView sizeLabel;
  private TextView quoteLabel;
  private ImageView thumbnail;
  private int selectedIndex;
  private BitmapDrawable cachedDrawable;

  @SuppressLint("SetTextI18n")
  private final void updateSizeLabel(int width, int height) {
    // Solved rows hide the size label; unsolved rows show "width x height", for example "10 x 12".
    if (this.solved) {
      if (this.sizeLabel.getVisibility() != View.GONE) {
        this.sizeLabel.setVisibility(View.GONE);
        return;
      }
    } else {
      if (this.sizeLabel.getVisibility() != View.VISIBLE) {
        this.sizeLabel.setVisibility(View.VISIBLE);
      }

      String size = width + " x " + height;
      this.sizeLabel.setText(size);
    }

  }

  /**
   * Solved rows use the solved colour, except on wide screens, where a non-zero uncovered colour
   * takes precedence; a value of zero counts as unset.
   */
  private final void updatePuzznum(RowData rd, int xpuzznum, boolean xsolved) {
    this.puzznumLabel.setText(String.valueOf(xpuzznum));
    int color = xsolved ? rd.getSolvedPuzznumFontColor() : rd.getUnsolvedPuzznumFontColor();
    if (xsolved && rd.isWideScreen() && rd.getUncoveredPuzznumFontColor() != 0) {
      color = rd.getUncoveredPuzznumFontColor();
    }

    this.puzznumLabel.setTextColor(color);
  }

  /**
   * Solved rows show bd with the solved style, unsolved rows with no bitmap show the not-started
   * icon, and all other rows show bd with the unsolved style. The drawable shown is cached so
   * rebind can skip this step when bd is unchanged. In the not-started case the cache holds the
   * icon, so a later null bd still differs and this step runs again.
   */
  private final void updateThumbnail(RowData rd, BitmapDrawable bd, boolean xsolved) {
    ThumbnailData td;
    BitmapDrawable drawable;
    if (xsolved) {
      td = rd.getSolvedTD();
      drawable = bd;
    } else if (bd == null) {
      td = rd.getNotStartedTD();
      drawable = rd.getNotStartedIcon();
    } else {
      td = rd.getUnsolvedTD();
      drawable = bd;
    }

    this.cachedDrawable = drawable;
    PathPixActivity.Co helper = PathPixActivity.Co;
    helper.setBackground(this.thumbnail, td.getBgDrawable());
    // Padding is a fraction of the row height; for example, 0.1 of an 80 px row gives 8 px on
    // every side.
    int padding = Math.round(td.getPaddingPct() * rd.getRowHeight());
    this.thumbnail.setPadding(padding, padding, padding, padding);
    this.thumbnail.setImageDrawable(drawable);
  }

  /**
   * A null drawable hides the highlight view; otherwise the view is shown and raised above the
   * row's other children.
   */
  private final void updateHighlight(RowData rd, Drawable fg) {
    View rowHighlight = this.findViewById(rd.getRowHighlightId());
    if (fg == null) {
      rowHighlight.setVisibility(View.GONE);
    } else {
      PathPixActivity.Co.setBackground(rowHighlight, fg);
      rowHighlight.setVisibility(View.VISIBLE);
      rowHighlight.bringToFront();
    }

  }

  /**
   * Reads this.solved, so callers must update it first. The title size is fitted to the measured
   * box, starting from the row's font size, and raised to the minimum if it comes out smaller. For
   * example, a fitted 9 px against a 12 px minimum is set at 12 px, and fitText then fits the
   * title at that size into the allowed number of lines.
   */
  private final void updateQuote(PuzzleSelectActivity sel, String title) {
    if (!this.solved) {
      if (this.quoteLabel.getVisibility() != View.GONE) {
        this.quoteLabel.setVisibility(View.GONE);
      }
      return;
    } else {
      if (this.quoteLabel.getVisibility() != View.VISIBLE) {
        this.quoteLabel.setVisibility(View.VISIBLE);
      }

      RowData xld = sel.getLData().getRData();
      TextPaint quotePaint = this.quoteLabel.getPaint();
      TextFitter fitter = new TextFitter(quotePaint, xld.getMeasuredHeight(), Layout.Alignment.ALIGN_NORMAL);
      float size = TextFitter.fitTextSize(fitter, title, xld.getFontSize(), xld.getMeasuredWidth(), 0.0F, 8, null);
      float sz = size;
      if (size < xld.getQuoteMinFontSize()) {
        sz = xld.getQuoteMinFontSize();
      }

      this.quoteLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
      this.quoteLabel.setText(fitter.fitText(title, sz, xld.getQuoteLines()));
    }
  }

  private final void setHighlighted(boolean bright) {
    this.highlighted = bright;
  }

  private final void setPuzznum(int num) {
    this.puzznum = num;
  }

  private final void setSolved(boolean s) {
    this.solved = s;
  }

  /**
   * Must run before rebind, because this is the method that finds and stores the label, thumbnail
   * and quote views.
   */
  public final void bind(int xpuzznum, PuzzleSelectActivity sel, BitmapDrawable bd, boolean xsolved) {
    View view = this.findViewById(sel.getLData().getRData().getPuzznumLabelId());
    this.puzznumLabel = (TextView)view;
    view = this.findViewById(sel.getLData().getRData().getThumbnailId());
    this.thumbnail = (ImageView)view;
    view = this.findViewById(sel.getLData().getRData().getSizeLabelId());
    this.sizeLabel = (TextView)view;
    view = this.findViewById(sel.getLData().getRData().getQuoteLabelId());
    this.quoteLabel = (TextView)view;
    this.puzznum = xpuzznum;
    RowData rd = sel.getLData().getRData();
    Drawable sbg = xsolved ? rd.getSolvedBG() : rd.getUnsolvedBG();
    PathPixActivity.Co.setBackground(this, sbg);
    this.updatePuzznum(rd, xpuzznum, xsolved);
    this.updateThumbnail(rd, bd, xsolved);
    // Set after the thumbnail update but before the size and quote updates, because those two read
    // this.solved rather than xsolved.
    this.solved = xsolved;
    PuzzleCatalog.Entry p = PuzzleCatalog.INSTANCE.forPuzzle(xpuzznum);
    this.updateSizeLabel(p.getCols(), p.getRows());
    this.updateQuote(sel, sel.getPuzzleTitle(xpuzznum));
    sel.onRowReady(this);
    // Solved rows raise the quote above the other children so it draws over them.
    if (xsolved) {
      this.quoteLabel.bringToFront();
    }

  }

  /**
   * Acts only when the state changes. Turning on uses the solved or unsolved highlight drawable;
   * if that drawable is null, the overlay is left as it is, but the row is still recorded as
   * highlighted, so a later call with true does nothing. Turning off passes null, which hides the
   * overlay.
   */
  public final void updateHighlighted(RowData rd, boolean bright) {
    if (bright != this.highlighted) {
      Drawable fg = null;
      if (bright) {
        if (this.solved && rd.getSolvedHighlightFG() != null) {
          fg = rd.getSolvedHighlightFG();
          this.updateHighlight(rd, fg);
        } else if (!this.solved && rd.getUnsolvedHighlightFG() != null) {
          fg = rd.getUnsolvedHighlightFG();
          this.updateHighlight(rd, fg);
        }
      } else {
        this.updateHighlight(rd, fg);
      }

      this.highlighted = bright;
    }

  }

  /**
   * Recycles a row that bind has already set up. The highlight is cleared first, and the
   * background is swapped only when the solved state changes, which is why the comparison with
   * this.solved comes before that field is overwritten.
   */
  public final void rebind(int xpuzznum, PuzzleSelectActivity sel, BitmapDrawable bd, boolean xsolved) {
    RowData rd = sel.getLData().getRData();
    this.updateHighlighted(rd, false);
    if (xsolved != this.solved) {
      Drawable sbg = xsolved ? rd.getSolvedBG() : rd.getUnsolvedBG();
      PathPixActivity.Co.setBackground(this, sbg);
    }

    this.updatePuzznum(rd, xpuzznum, xsolved);
    PuzzleCatalog.Entry p = PuzzleCatalog.INSTANCE.forPuzzle(xpuzznum);
    this.solved = xsolved;
    this.puzznum = xpuzznum;
    this.updateSizeLabel(p.getCols(), p.getRows());
    this.updateQuote(sel, sel.getPuzzleTitle(xpuzznum));
    // Compared by reference with the drawable shown last.
    if (bd != this.cachedDrawable) {
      this.updateThumbnail(rd, bd, xsolved);
    }

    sel.onRowReady(this);
    if (xsolved) {
      this.quoteLabel.bringToFront();
    }

  }

  public final int getPuzznum() {
    return this.puzznum;
  }

  public SelectRow(Context context) {
    super(context);
    this.selectedIndex = -1;
  }

  public SelectRow(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.selectedIndex = -1;
  }

  public SelectRow(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.selectedIndex = -1;
  }

  public static final class Companion {

    private Companion() {
    }
  }
}
