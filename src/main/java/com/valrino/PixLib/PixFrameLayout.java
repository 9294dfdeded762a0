package com.valrino.PixLib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The FrameLayout that the game's play view is built on. */
public class PixFrameLayout extends FrameLayout {

    public PixFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
