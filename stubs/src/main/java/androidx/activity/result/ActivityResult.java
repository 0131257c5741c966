// Stand-in: AndroidX's activity result (AndroidX is not served here).
package androidx.activity.result;

import android.content.Intent;

/** An activity's result: its result code and its data. */
public final class ActivityResult {
    /**
     * Unlike AndroidX's ActivityResult, this holder is not Parcelable.
     */
    private final int resultCode;
    private final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
