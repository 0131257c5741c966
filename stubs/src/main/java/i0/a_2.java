// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package i0;

import java.io.Closeable;

/** The same as s3.b_2.h. */
public final class a_2 {
    private a_2() {
    }

    public static void f(Closeable closeable, Throwable cause) {
        s3.b_2.h(closeable, cause);
    }
}
