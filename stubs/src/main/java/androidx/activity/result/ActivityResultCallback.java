// Stand-in: AndroidX's activity result callback (AndroidX is not served here).
package androidx.activity.result;

/** Receives a result. */
public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
