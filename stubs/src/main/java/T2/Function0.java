// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package T2;

/** A function of no arguments. */
public interface Function0<R> extends kotlin.jvm.functions.Function0<R> {
}
