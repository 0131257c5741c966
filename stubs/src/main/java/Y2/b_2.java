// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package Y2;

import java.util.Iterator;

import kotlin.collections.IntIterator;

/** The iterator of a_2; l tells whether an index is left. */
public final class b_2 implements Iterator<Integer> {
    private final IntIterator indexes;
    public boolean l;

    b_2(IntIterator indexes) {
        this.indexes = indexes;
        l = indexes.hasNext();
    }

    public int a() {
        int index = indexes.nextInt();
        l = indexes.hasNext();
        return index;
    }

    @Override
    public boolean hasNext() {
        return l;
    }

    @Override
    public Integer next() {
        return a();
    }
}
