// Stand-in for the Kotlin runtime's Intrinsics under its shrunk name a.d.b.e: each member hands
// on to kotlin.jvm.internal.Intrinsics in kotlin-stdlib.
package a.d.b;

import kotlin.jvm.internal.Intrinsics;

public final class e {
    private e() {
    }

    /** areEqual */
    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /** checkExpressionValueIsNotNull */
    public static void a(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** checkParameterIsNotNull */
    public static void b(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    /** throwUninitializedPropertyAccessException: never returns */
    public static void b(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
