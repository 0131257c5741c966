// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package K2;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class i {
    private i() {
    }

    /** The first element; an empty list throws NoSuchElementException. */
    public static <T> T I(List<? extends T> list) {
        return CollectionsKt.first(list);
    }
}
