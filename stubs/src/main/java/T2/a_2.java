// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package T2;

/** The same as T2.Function0. */
public interface a_2 extends Function0<Object> {
}
