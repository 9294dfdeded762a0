// Stand-in for the Kotlin runtime's StringCompanionObject under its shrunk name a.d.b.i.
package a.d.b;

public final class i {
    public static final i a = new i();

    private i() {
    }
}
