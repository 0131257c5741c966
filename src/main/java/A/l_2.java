package A;

import com.belnotor.android.CdnPollBridge;

/** Kind 10 drains the bridge program's output: CdnPollBridge.Companion.a with the process. */
public final class l_2 implements Runnable {
    public final int kind;
    public final Object argument;

    public l_2(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public void run() {
        CdnPollBridge.Companion.a((Process) argument);
    }
}
