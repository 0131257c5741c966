/*
 * Connects libbox's local DNS transport to Android's resolver, always using the network that
 * DefaultNetworkMonitor reports as underlying. exchange sends a raw DNS message through
 * DnsQueries.rawQuery and blocks the calling thread for up to ten seconds on a latch. The resolver
 * callbacks, the context's cancel hook and the timeout path all go through finishOnce, so only the
 * first of them records an outcome and releases the waiter. lookup instead resolves a name with
 * Network.getAllByName and filters the results by address family.
 */
package com.belnotor.android;

import android.content.Context;
import android.net.DnsResolver;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;

import compat.DnsQueries;

import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.LocalDNSTransport;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Ref.ObjectRef;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AndroidDnsTransport implements LocalDNSTransport {
    private final Context context;

    public AndroidDnsTransport(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    public void exchange(final ExchangeContext ctx, byte[] message) {
        try {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            Intrinsics.checkNotNullParameter(message, "message");
            Network network = DefaultNetworkMonitor.INSTANCE.underlying(context);
            // With no underlying network the IOException leaves exchange unchanged, by way of the
            // catch and sneakyThrow below.
            if (network == null) throw new IOException("dns_no_underlying_network");
            final CancellationSignal signal = new CancellationSignal();
            final CountDownLatch done = new CountDownLatch(1);
            final AtomicBoolean completed = new AtomicBoolean(false);
            final ObjectRef<byte[]> answer = new ObjectRef<byte[]>();
            final IntRef responseCode = new IntRef();
            // Fallback code for the case where the latch opens with neither an answer nor a
            // failure recorded; onAnswer overwrites it with the real rcode.
            responseCode.element = 2;
            final ObjectRef<Exception> failure = new ObjectRef<Exception>();
            // If the caller cancels first, a "dns_cancelled" failure is recorded and the query's
            // signal is cancelled; a callback arriving later is then dropped by finishOnce.
            ctx.onCancel(() -> lambdaCancel(failure, signal, completed, done));
            // runDirect runs each callback on whatever thread the resolver delivers it on. The
            // callback only writes into the holder objects; the latch's countDown happens before
            // await returns, so the reads below see those writes.
            DnsQueries.rawQuery(
                    DnsResolver.getInstance(),
                    network,
                    message,
                    AndroidDnsTransport::runDirect,
                    signal,
                    new DnsResolver.Callback<byte[]>() {
                        @Override
                        public void onAnswer(final byte[] result, final int rcode) {
                            Intrinsics.checkNotNullParameter(result, "result");
                            AndroidDnsTransport.finishOnce(completed, done, new Function0() {
                                @Override
                                public Object invoke() {
                                    answer.element = result;
                                    responseCode.element = rcode;
                                    return Unit.INSTANCE;
                                }
                            });
                        }

                        @Override
                        public void onError(final DnsResolver.DnsException error) {
                            Intrinsics.checkNotNullParameter(error, "error");
                            AndroidDnsTransport.finishOnce(completed, done, new Function0() {
                                @Override
                                public Object invoke() {
                                    failure.element = new IOException("dns_query_failed", error);
                                    return Unit.INSTANCE;
                                }
                            });
                        }
                    }
            );
            // On timeout the waiter claims completion itself, so a late answer or error is
            // ignored, and the in-flight query is cancelled.
            if (!done.await(10L, TimeUnit.SECONDS)) {
                AndroidDnsTransport.finishOnce(completed, done, new Function0() {
                    @Override
                    public Object invoke() {
                        signal.cancel();
                        return Unit.INSTANCE;
                    }
                });
                throw new IOException("dns_query_timeout");
            }
            final Exception finalFailure = failure.element;
            // A recorded failure, from onError or cancellation, is rethrown as is.
            if (finalFailure != null) throw finalFailure;
            // Only response code 0 with data counts as success; any other rcode, for example 3, is
            // passed on through errorCode(3).
            if (responseCode.element == 0) {
                byte[] data = answer.element;
                if (data != null) {
                    ctx.rawSuccess(data);
                    return;
                }
            }
            ctx.errorCode(responseCode.element);
        } catch (Throwable thrown) {
            // sneakyThrow never returns, so this throw exists only to satisfy the compiler.
            // Checked exceptions such as IOException leave exchange even though it declares none.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void lookup(ExchangeContext ctx, String network, String domain) throws IOException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(domain, "domain");
        Network androidNetwork = DefaultNetworkMonitor.INSTANCE.underlying(context);
        if (androidNetwork == null) throw new IOException("dns_no_underlying_network");
        try {
            // Resolution is bound to the underlying network rather than the process default. An
            // unknown host is reported as code 2 instead of an exception.
            InetAddress[] addresses = androidNetwork.getAllByName(domain);
            Intrinsics.checkNotNullExpressionValue(addresses, "getAllByName(...)");
            ArrayList<InetAddress> matches = new ArrayList<InetAddress>();
            for (InetAddress address : addresses) {
                boolean matchesFamily = true;
                if (network.equals("ip4")) {
                    matchesFamily = (address instanceof Inet4Address);
                } else if (network.equals("ip6")) {
                    matchesFamily = (address instanceof Inet6Address);
                }
                if (matchesFamily) matches.add(address);
            }
            ArrayList<String> hostAddresses = new ArrayList<String>();
            for (InetAddress address : matches) {
                String hostAddress = address.getHostAddress();
                if (hostAddress != null) hostAddresses.add(hostAddress);
            }
            // Addresses are joined one per line with no prefix, suffix or limit. If no address
            // matches the family, success receives an empty string rather than an error.
            ctx.success(CollectionsKt.joinToString(hostAddresses, "\n", "", "", -1, "...", null));
        } catch (UnknownHostException e) {
            ctx.errorCode(2);
        }
    }

    @Override
    public boolean raw() {
        // The raw exchange path is advertised only on API 29 and up, where android.net.DnsResolver
        // exists.
        return Build.VERSION.SDK_INT >= 29;
    }

    private static void runDirect(Runnable r) {
        lambdaRun(r);
    }

    /**
     * The compare-and-set lets exactly one caller run its action. The action runs before
     * countDown, so its writes are visible to the thread released from await.
     */
    private static void finishOnce(AtomicBoolean completed, CountDownLatch done, Function0<Unit> action) {
        if (completed.compareAndSet(false, true)) {
            action.invoke();
            done.countDown();
        }
    }

    private static final void lambdaCancel(ObjectRef failure, CancellationSignal signal, AtomicBoolean completed, CountDownLatch done) {
        Intrinsics.checkNotNullParameter(failure, "$failure");
        Intrinsics.checkNotNullParameter(signal, "$signal");
        Intrinsics.checkNotNullParameter(completed, "$completed");
        Intrinsics.checkNotNullParameter(done, "$done");
        AndroidDnsTransport.finishOnce(completed, done, new Function0() {
            @Override
            public Object invoke() {
                failure.element = new IOException("dns_cancelled");
                signal.cancel();
                return Unit.INSTANCE;
            }
        });
    }

    private static final void lambdaRun(Runnable r) {
        r.run();
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
