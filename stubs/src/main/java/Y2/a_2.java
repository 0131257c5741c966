// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package Y2;

import java.util.Iterator;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/** An index range, from up to, not including, until. */
public final class a_2 implements Iterable<Integer> {
    private final IntRange range;

    public a_2(int from, int until) {
        range = RangesKt.until(from, until);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new b_2(range.iterator());
    }
}
