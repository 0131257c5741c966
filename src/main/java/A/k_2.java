package A;

import kotlin.jvm.functions.Function0;

import com.belnotor.android.CdnPollBridge;

/** Kind 11 waits for the bridge's program to exit: CdnPollBridge.a with the exit callback. */
public final class k_2 implements Runnable {
    public final Object owner;
    public final int kind;
    public final Object argument;

    public k_2(Object owner, int kind, Object argument) {
        this.owner = owner;
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public void run() {
        CdnPollBridge.a((CdnPollBridge) owner, (Function0) argument);
    }
}
