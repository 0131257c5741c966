// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package d0;

import J2.Unit;

/** Holds the unit value, J2.Unit.INSTANCE. */
public final class f_2 {
    public static final Unit c = Unit.INSTANCE;

    private f_2() {
    }
}
