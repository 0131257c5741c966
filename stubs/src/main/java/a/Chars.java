// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package a;

import kotlin.text.CharsKt;

public final class Chars {
    private Chars() {
    }

    public static boolean equal(char first, char second, boolean ignoreCase) {
        return CharsKt.equals(first, second, ignoreCase);
    }
}
