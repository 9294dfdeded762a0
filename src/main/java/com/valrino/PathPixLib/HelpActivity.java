/*
 * Shows help pages from the app's assets in a WebView that a subclass supplies, and wires the
 * screen's buttons to click listeners inherited from the parent activity. onCreate asks the
 * subclass for a LayoutData and picks the tablet or phone help page from the screen parameters. An
 * inner WebViewClient catches links the user follows: mailto and http(s) links go to an outside
 * app through intents, "browse" and "rate" links go to the Board from getUtil(), and any other
 * scheme loads in the WebView. LayoutData only holds the four views.
 */
package com.valrino.PathPixLib;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.valrino.PixLib.Board;

import java.util.Objects;

/**
 * Help screen shown in a WebView. Subclasses supply the views through createLayoutData().
 */
public abstract class HelpActivity extends PathPixActivity {

    /**
     * Called once in onCreate, after super.onCreate. The WebView and back button are used without
     * null checks, so both must be non-null; the two other buttons may be null.
     */
    protected abstract LayoutData createLayoutData();

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LayoutData lData = createLayoutData();

        // The more-games and buy buttons are optional and get a listener only when the layout has
        // them.
        if( lData.getMoreGamesButton() != null ) {
            lData.getMoreGamesButton().setOnClickListener(getContinueClickListener());
        }

        if( lData.getBuyButton() != null ) {
            lData.getBuyButton().setOnClickListener(getPlayClickListener());
        }

        lData.getBackButton().setOnClickListener(getCloseClickListener());

        // Large tablets are checked first so they get the tablet page with an 18-point default
        // font. Other tablets get the same page at the default size, and everything else gets the
        // phone page.
        if( getSParams().isLargeTablet() ) {
            final WebSettings ws = lData.getHelpWeb().getSettings();
            ws.setDefaultFontSize(18);
            lData.getHelpWeb().loadUrl("file:///android_asset/help/Help-tablet.html");
        }
        else if( !getSParams().isTablet() ) {
            lData.getHelpWeb().loadUrl("file:///android_asset/help/Help-phone.html");
        }
        else {
            lData.getHelpWeb().loadUrl("file:///android_asset/help/Help-tablet.html");
        }

        // From here on, links followed inside the loaded page go through HelpViewClient.
        lData.getHelpWeb().setWebViewClient(new HelpViewClient());
    }

    /**
     * Returning true from shouldOverrideUrlLoading keeps the WebView from loading the link itself;
     * false lets it load as usual.
     */
    private final class HelpViewClient extends WebViewClient {

        // Handles mailto, web, "browse" and "rate" links; other schemes load in the view
        private boolean handleUrl(final Uri uri) {

            // The board is fetched on every call, even for schemes that never use it.
            final Board board = getUtil().getBoard();

            final String scheme = uri.getScheme();

            // A URI with no scheme is left for the WebView to load.
            if( scheme == null ) return false;

            if( scheme.equals("mailto") ) {

                final Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(uri);
                // When no app can handle the intent, nothing starts, but the link still counts as
                // handled so the WebView stays on the help page.
                if( intent.resolveActivity(getPackageManager()) != null ) {
                    startActivity(intent);
                }
                return true;
            }

            if( scheme.equals("http") || scheme.equals("https") ) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);

                if( intent.resolveActivity(getPackageManager()) != null ) {
                    startActivity(intent);
                }
                return true;
            }

            // Custom "browse" and "rate" links are always treated as handled. When the board does
            // not offer the feature, the click does nothing.
            if( scheme.equals("browse") ) {
                if( board.canBrowse() ) {
                    board.browse(HelpActivity.this);
                }
                return true;
            }

            if( scheme.equals("rate") ) {
                if( board.canRate() ) {
                    board.rate(HelpActivity.this, null);
                }
                return true;
            }

            return false;
        }

        /**
         * Used on API 24 and later, where the request carries a parsed Uri.
         */
        @TargetApi(Build.VERSION_CODES.N) @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {

            return handleUrl(request.getUrl());
        }

        /**
         * Used on older platforms, which pass the URL as a string; it is parsed so both paths
         * share handleUrl.
         */
        @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            final Uri uri = Uri.parse(url);

            return handleUrl(uri);
        }
    }

    /**
     * Holds the views a subclass creates. equals and hashCode compare all four fields and allow
     * nulls.
     */
    public static final class LayoutData {

        public LayoutData(
                WebView helpWeb, ImageButton backButton, Button moreGamesButton,
                Button buyButton
        ) {

            this.helpWeb = helpWeb;
            this.backButton = backButton;
            this.moreGamesButton = moreGamesButton;
            this.buyButton = buyButton;
        }

        private final WebView     helpWeb;
        private final ImageButton backButton;
        private final Button      moreGamesButton;
        private final Button      buyButton;

        public final WebView getHelpWeb() {

            return helpWeb;
        }

        public final ImageButton getBackButton() {

            return backButton;
        }

        public final Button getMoreGamesButton() {

            return moreGamesButton;
        }

        public final Button getBuyButton() {

            return buyButton;
        }

        @Override
        public boolean equals(final Object other) {
            if( this == other ) return true;

            if( other instanceof LayoutData ) {
                final LayoutData lData = (LayoutData) other;
                return Objects.equals(helpWeb, lData.helpWeb) && Objects.equals(backButton, lData.backButton) && Objects.equals(
                        moreGamesButton, lData.moreGamesButton
                )                                                                          && Objects.equals(buyButton, lData.buyButton);

            }
            return false;
        }

        @Override
        public int hashCode() {

            // Combines the field hashes with the usual multiplier 31, counting a null field as 0.
            // For example, four null fields give 0.
            int result = ( helpWeb != null ) ? helpWeb.hashCode() : 0;
            result = 31 * result + ( ( backButton != null ) ? backButton.hashCode() : 0 );
            result = 31 * result + ( ( moreGamesButton != null ) ? moreGamesButton.hashCode() : 0 );
            result = 31 * result + ( ( buyButton != null ) ? buyButton.hashCode() : 0 );
            return result;
        }

        @Override
        public String toString() {

            return "LayoutData(" + "helpWeb=" + helpWeb + ", " + "backButton=" + backButton + ", " + "moreGamesButton=" + moreGamesButton + ", " + "buyButton=" + buyButton + ")";
        }

    }

}
