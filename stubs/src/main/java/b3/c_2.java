// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package b3;

import java.util.regex.Pattern;

/** The token pattern: 64 hex digits. */
public final class c_2 {
    public final Pattern j = Pattern.compile("[0-9a-fA-F]{64}");
}
