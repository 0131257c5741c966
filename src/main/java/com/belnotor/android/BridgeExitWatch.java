/*
 * Binds a bridge and its exit callback into a Runnable, so a separate thread can block in the
 * wait. Both values are fixed at construction.
 */
package com.belnotor.android;

import kotlin.jvm.functions.Function0;

/** Waits for the bridge's program to exit: CdnPollBridge.runAwaitExit with the exit callback. */
public final class BridgeExitWatch implements Runnable {
    public final CdnPollBridge bridge;
    public final Function0 onExit;

    public BridgeExitWatch(CdnPollBridge bridge, Function0 onExit) {
        this.bridge = bridge;
        this.onExit = onExit;
    }

    @Override
    public void run() {
        CdnPollBridge.runAwaitExit(bridge, onExit);
    }
}
