/*
 * Builds the table-of-contents screen from BubbleConfig's section entries. Each entry's button is
 * found by its id and labelled with a section range, formatted from a running first-puzzle counter
 * and the entry's progress value. The button is then coloured, given the unfinished background and
 * a text shadow, and added to the TocLayout that the library's TocActivity works with. The
 * finished-state text, colour and shadow are passed into each TocButton alongside the unfinished
 * ones.
 */
package com.valrino.PathPixBubble;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.valrino.PathPixBubble.BubbleConfig.TocEntry;
import com.valrino.PathPixLib.PuzzleCatalog;
import com.valrino.PathPixLib.TocActivity;

import java.util.ArrayList;
import java.util.Locale;

public final class TOC extends TocActivity {

  public TOC() {
    setUtil(BubbleConfig.INSTANCE);
  }

  protected @Override TocLayout createTocLayout() {
    setContentView(R.layout.toc_page);
    View view = findViewById(R.id.helpButton);
    ImageButton helpB = (ImageButton) view;
    view = findViewById(R.id.optionsButton);
    ImageButton optionsB = (ImageButton) view;
    view = findViewById(R.id.lastseenButton);
    Button lastSeenB = (Button) view;
    String lastSeenFmt = getString(R.string.lastseen_text);
    ArrayList<TocButton> list = new ArrayList<TocButton>();
    TocLayout layout
        = new TocLayout(helpB, optionsB,
        lastSeenB, "Last puzzle seen: #%d", lastSeenFmt,
        R.drawable.toc_unfinished_fbutton,
        R.drawable.toc_finished_fbutton,
        null, null, list);
    // Three shadows: TxShadow for the last-seen button, and TlShadow and TlDShadow for unfinished
    // and finished section text.
    ShadowData TxShadow = new ShadowData(2f, 1f, 1f, Color.BLACK);
    int TxtColor = getColorCompat(R.color.TOCINCOMPLETETEXT);
    ShadowData TlShadow = new ShadowData(1f, 1f, 1f, Color.BLACK);
    int TxtDoneColor = getColorCompat(R.color.TOCCOMPLETETEXT);
    ShadowData TlDShadow = new ShadowData(1f, 1f, 1f, Color.BLACK);
    TxShadow.applyShadow(this, layout.getLastSeenButton());

    // Because the entries array is shared, the replaced value stays. On later builds the check
    // below is false, and the puzzle count read the first time is kept.
    TocEntry tb = BubbleConfig.INSTANCE.getTocEntries()[BubbleConfig.INSTANCE.getTocEntries().length-1];
    // An open-ended last section runs up to the total puzzle count
    if (tb.getProgress() < 0)
      tb.setProgress(PuzzleCatalog.INSTANCE.getNumPuzzles());

    layout.getTocButtons().clear();
    int first = 1;
    for (int i = 0; i < BubbleConfig.INSTANCE.getTocEntries().length; ++i) {
      tb = BubbleConfig.INSTANCE.getTocEntries()[i];
      view = findViewById(tb.getButtonId());
      Button button = (Button) view;
      int progress = tb.getProgress();
      int fbid = layout.getUnfinishedButtonId();
      Locale locale = Locale.US;
      String tocLineFormat = tb.getTocLineFormat();
      Object[] args = new Object[] { first, tb.getProgress() };
      // For the first entry, first is 1 and progress is 20, which gives "#1-20: Max path 10".
      // Locale.US keeps the digits ASCII whatever the device locale is.
      String tocfmt = String.format(locale, tocLineFormat, args);
      String doneFormat = tb.getDoneFormat();
      args = new Object[] { first, tb.getProgress() };
      String donefmt = String.format(locale, doneFormat, args);
      TocButton tocB = new TocButton(button, first, progress, fbid, tocfmt, TxtColor, TlShadow, donefmt, TxtDoneColor, TlDShadow);
      tocB.getButton().setText(tocB.getText());
      tocB.getButton().setTextColor(tocB.getTextColor());
      // Every button starts with the unfinished background here.
      tocB.getButton().setBackgroundResource(layout.getUnfinishedButtonId());
      tocB.getShadow().applyShadow(this, tocB.getButton());
      layout.getTocButtons().add(tocB);
      // The next section starts after this section's last puzzle
      first = tocB.getLast() + 1;
    }
    return layout;
  }
}
