/*
 * Builds the help screen's layout data from help_page, made up of the web view, the back button
 * and the more-games button. The more-games button and the box around it are hidden when the app's
 * board reports no store.
 */
package com.valrino.PathPixBubble;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.valrino.PathPixLib.HelpActivity;

public final class Help extends HelpActivity {

  protected @Override LayoutData createLayoutData() {
    setContentView(R.layout.help_page);
    View view = findViewById(R.id.backButton);
    ImageButton backB = (ImageButton) view;
    view = findViewById(R.id.helpWeb);
    WebView helpWeb = (WebView) view;
    Button moreGamesButton = (Button) findViewById(R.id.storeButton);
    LayoutData layout = new LayoutData(helpWeb, backB, moreGamesButton, null);
    Button moreGames = layout.getMoreGamesButton();
    if (moreGames != null) {
      if (!getUtil().getBoard().hasStore()) {
        moreGames.setVisibility(View.GONE);
        view = findViewById(R.id.storeButtonBox);
        // Null-checked because findViewById returns null when the layout has no view with that id.
        if (view != null)
          view.setVisibility(View.GONE);
      }
    }
    return layout;
  }

  public Help() {
    setUtil(BubbleConfig.INSTANCE);
  }
}
