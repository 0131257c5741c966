// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package k0;

import kotlin.jvm.functions.Function1;

/** A one-argument function. */
public interface l_2 extends Function1<Object, Object> {
}
