// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package R0;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class Sets {
    private Sets() {
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... values) {
        return SetsKt.setOf(values);
    }
}
