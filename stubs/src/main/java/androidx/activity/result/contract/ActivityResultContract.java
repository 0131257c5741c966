// Stand-in: AndroidX's activity result contract, with only its synchronous result (AndroidX is not served here).
package androidx.activity.result.contract;

/**
 * AndroidX's contract also declares createIntent and parseResult; this stub declares neither.
 */
public abstract class ActivityResultContract<I, O> {
    /** A result known without launching anything. */
    public static final class SynchronousResult<T> {
        private final T value;

        public SynchronousResult(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }
}
