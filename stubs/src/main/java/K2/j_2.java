// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package K2;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class j_2 {
    private j_2() {
    }

    /** The array as a list. */
    public static <T> List<T> D(T[] array) {
        return ArraysKt.asList(array);
    }
}
