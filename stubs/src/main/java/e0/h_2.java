// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package e0;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class h_2 {
    private h_2() {
    }

    /** A list copy of the iterable. */
    public static <T> List<T> e0(Iterable<? extends T> iterable) {
        return CollectionsKt.toList(iterable);
    }
}
