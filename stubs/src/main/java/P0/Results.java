// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package P0;

import J2.Failure;

public final class Results {
    private Results() {
    }

    /** The failed outcome for the throwable. */
    public static Failure createFailure(Throwable exception) {
        return new Failure(exception);
    }
}
