/*
 * Wraps one Process as a Runnable, so that its output can be drained on a thread of its own.
 */
package com.belnotor.android;

/** Drains the bridge program's output: CdnPollBridge.Companion.runDrainInput with the process. */
public final class BridgeOutputDrain implements Runnable {
    public final Process process;

    public BridgeOutputDrain(Process process) {
        this.process = process;
    }

    @Override
    public void run() {
        CdnPollBridge.Companion.runDrainInput(process);
    }
}
