// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package l0;

import U2.Guards;

/** e checks a parameter, d an expression, a compares; the same as U2.Guards. */
public final class d_2 {
    private d_2() {
    }

    public static void e(String name, Object value) {
        Guards.checkParameter(name, value);
    }

    public static void d(String expression, Object value) {
        Guards.checkExpression(expression, value);
    }

    public static boolean a(Object first, Object second) {
        return Guards.areEqual(first, second);
    }
}
