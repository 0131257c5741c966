// Stand-in: AndroidX's synchronous activity result under its renamed name (AndroidX is not served here).
package a0;

/** A result known without launching anything: b. */
public final class i {
    public final Object b;

    public i(Object b) {
        this.b = b;
    }
}
