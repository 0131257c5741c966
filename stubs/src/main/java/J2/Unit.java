// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package J2;

/** The unit value. */
public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
