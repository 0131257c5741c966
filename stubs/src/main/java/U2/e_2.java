// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package U2;

/** Marks a synthetic constructor. */
public final class e_2 {
    private e_2() {
    }
}
