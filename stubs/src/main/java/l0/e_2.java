// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package l0;

import kotlin.jvm.internal.Lambda;

/** Base of a lambda of the given arity. */
public abstract class e_2 extends Lambda<Object> {
    public e_2(int arity) {
        super(arity);
    }
}
