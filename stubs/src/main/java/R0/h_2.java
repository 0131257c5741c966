// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package R0;

import java.util.Set;

/** The same as R0.Sets. */
public final class h_2 {
    private h_2() {
    }

    public static <T> Set<T> I(T[] values) {
        return Sets.setOf(values);
    }
}
