// Stand-in: the VPN engine (libbox), which can't be had here; only the members this project calls.
package io.nekohasekai.libbox;

/** Receives the outcome of one DNS exchange or lookup. */
public class ExchangeContext {
    volatile Runnable cancel;
    volatile byte[] message;
    volatile String addresses;
    volatile int code = -1;

    /** The transport's way to stop its query when the engine gives up on it. */
    public void onCancel(Runnable callback) {
        cancel = callback;
    }

    public void rawSuccess(byte[] result) {
        message = result;
        code = 0;
    }

    /** The addresses found, one a line. */
    public void success(String result) {
        addresses = result;
        code = 0;
    }

    public void errorCode(int rcode) {
        code = rcode;
    }
}
