// Stand-in for the Kotlin runtime's DefaultConstructorMarker, which the first commit calls
// under its shrunk name a.d.b.c: a marker type, only ever passed as null.
package a.d.b;

public final class c {
    private c() {
    }
}
