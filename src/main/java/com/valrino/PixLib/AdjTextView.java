package com.valrino.PixLib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text size the game adjusts in code (the quote box sets an SP size chosen by
 * screen width); plain TextViews keep the size from their layout.
 */
public class AdjTextView extends TextView {

    public AdjTextView(Context context) {
        super(context);
    }

    /** Used when inflated from a layout. */
    public AdjTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
