// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package K2;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

public final class h_2 {
    private h_2() {
    }

    /**
     * Joins the transform of each byte with the separator. The mask marks the arguments that the
     * caller leaves at their defaults, as Kotlin's default-argument mask; this form only has the
     * separator and the transform, so prefix, postfix, limit and truncation are always defaults.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String G(byte[] bytes, CharSequence separator, Function1 transform, int mask) {
        return ArraysKt.joinToString(bytes, separator, "", "", -1, "...", transform);
    }
}
