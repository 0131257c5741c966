// Stand-in: the Kotlin runtime under the renamed names that the first commit calls; it hands on to kotlin-stdlib.
package U2;

/** A mutable reference that a lambda can write. */
public final class ObjectRef<T> {
    public T element;
}
