// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package U2;

/** A mutable int that a lambda can write. */
public final class IntRef {
    public int element;
}
