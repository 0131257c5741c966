// Stand-in: AndroidX's activity result under its renamed name (AndroidX is not served here).
package d;

import android.content.Intent;

/** An activity's result: a the result code, b its data. */
public final class a_2 {
    public final int a;
    public final Intent b;

    public a_2(int a, Intent b) {
        this.a = a;
        this.b = b;
    }
}
