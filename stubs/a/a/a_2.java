// Stand-in for the Kotlin runtime's ArraysKt.contains under its shrunk name a.a.a_2.
package a.a;

import kotlin.collections.ArraysKt;

public final class a_2 {
    private a_2() {
    }

    public static boolean a(Object[] array, Object element) {
        return ArraysKt.contains(array, element);
    }
}
