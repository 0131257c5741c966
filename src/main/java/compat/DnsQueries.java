/*
 * A static helper with no instances that sends a raw DNS message through DnsResolver, which exists
 * from API 29. The answer bytes or an error reach the callback on the executor, and the signal can
 * cancel the query.
 */
package compat;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public final class DnsQueries {
    private DnsQueries() {
    }

    /** DnsResolver.rawQuery with no flags. */
    public static void rawQuery(DnsResolver resolver, Network network, byte[] message, Executor executor,
            CancellationSignal signal, DnsResolver.Callback<? super byte[]> callback) {
        resolver.rawQuery(network, message, DnsResolver.FLAG_EMPTY, executor, signal, callback);
    }
}
