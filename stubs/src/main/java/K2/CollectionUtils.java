// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package K2;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Joins the elements. Each bit of mask leaves an argument at its default, as Kotlin's
     * default-argument mask: 1 separator, 2 prefix, 4 postfix, 32 transform.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String joinToString(Iterable<?> iterable, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function1 transform, int mask) {
        return CollectionsKt.joinToString(iterable, (mask & 1) != 0 ? ", " : separator,
                (mask & 2) != 0 ? "" : prefix, (mask & 4) != 0 ? "" : postfix, -1, "...",
                (mask & 32) != 0 ? null : transform);
    }

    public static <T> boolean contains(Iterable<? extends T> iterable, T value) {
        return CollectionsKt.contains(iterable, value);
    }
}
