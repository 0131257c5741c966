package com.belnotor.android;

/** Drains the bridge program's output: CdnPollBridge.Companion.runDrainInput with the process. */
public final class BridgeOutputDrain implements Runnable {
    public final Object argument;

    public BridgeOutputDrain(Object argument) {
        this.argument = argument;
    }

    @Override
    public void run() {
        CdnPollBridge.Companion.runDrainInput((Process) argument);
    }
}
