// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package P0;

import J2.Failure;

/** The same as P0.Results. */
public final class a_2 {
    private a_2() {
    }

    public static Failure d(Throwable exception) {
        return Results.createFailure(exception);
    }
}
