/*
 * Checks that a freshly started TOC labels its section buttons and last-seen button from resources
 * and the stored record, with the last-seen button showing puzzle 1 when no other puzzle has been
 * opened.
 */
package com.valrino.PathPixBubble;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAtTocWithItsSections() {
        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        assertEquals("#1-20: Max path 10", ((Button) toc.findViewById(R.id.tocButton1)).getText().toString());
        assertEquals("#121-140: Max path 15", ((Button) toc.findViewById(R.id.tocButton7)).getText().toString());
        assertEquals("#141-6: Challenge", ((Button) toc.findViewById(R.id.tocButton8)).getText().toString());
        assertEquals("Last puzzle seen: #1", ((Button) toc.findViewById(R.id.lastseenButton)).getText().toString());
    }
}
