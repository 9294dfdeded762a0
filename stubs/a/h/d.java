// Stand-in for the Kotlin runtime's Charsets under its shrunk name a.h.d: a_5 is UTF-8.
package a.h;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class d {
    public static final Charset a_5 = Charsets.UTF_8;

    private d() {
    }
}
