// Stand-in for the Kotlin runtime's joinToString with default arguments (CollectionsKt) under its
// shrunk name a.a.f: bit k of mask set means argument k takes its default.
package a.a;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class f {
    private f() {
    }

    public static String a(Iterable<?> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, int limit, CharSequence truncated, Function1 transform,
            int mask, Object marker) {
        if ((mask & 1) != 0) separator = ", ";
        if ((mask & 2) != 0) prefix = "";
        if ((mask & 4) != 0) postfix = "";
        if ((mask & 8) != 0) limit = -1;
        if ((mask & 16) != 0) truncated = "...";
        if ((mask & 32) != 0) transform = null;
        return CollectionsKt.joinToString(items, separator, prefix, postfix, limit, truncated, transform);
    }
}
