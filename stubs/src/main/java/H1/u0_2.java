// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package H1;

import java.io.Reader;

import Y2.a_2;
import kotlin.io.TextStreamsKt;

public final class u0_2 {
    private u0_2() {
    }

    /** The indexes from from up to, not including, until. */
    public static a_2 A(int from, int until) {
        return new a_2(from, until);
    }

    /** All of the reader's text. */
    public static String x(Reader reader) {
        return TextStreamsKt.readText(reader);
    }
}
