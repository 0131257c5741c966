// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package J2;

/** The failed outcome of a call, holding what it threw. */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
