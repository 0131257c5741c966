package com.belnotor.android;

import kotlin.jvm.functions.Function0;

/** Waits for the bridge's program to exit: CdnPollBridge.runAwaitExit with the exit callback. */
public final class BridgeExitWatch implements Runnable {
    public final Object owner;
    public final Object argument;

    public BridgeExitWatch(Object owner, Object argument) {
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public void run() {
        CdnPollBridge.runAwaitExit((CdnPollBridge) owner, (Function0) argument);
    }
}
