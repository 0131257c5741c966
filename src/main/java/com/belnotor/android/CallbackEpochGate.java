/*
 * Issues increasing epoch numbers so that callbacks tied to an earlier owner can detect they are
 * stale. activate and clear both advance the epoch. isCurrent requires the same epoch and the
 * identical token. runIfCurrent performs the check and runs the callback under one lock.
 */
package com.belnotor.android;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class CallbackEpochGate<T> {
    private long epoch = 0;
    private Pair<Long, T> active = null;

    /** Invalidate all previously registered callbacks and register a new active owner. */
    public synchronized long activate(T token) {
        Intrinsics.checkNotNullParameter(token, "token");
        long next = epoch + 1L;
        epoch = next;
        active = new Pair<Long, T>(Long.valueOf(next), token);
        return epoch;
    }

    /** Invalidate all previously registered callbacks without installing a new owner. */
    public synchronized T clear() {
        Pair<Long, T> previous = active;
        T token = previous == null ? null : previous.getSecond();
        active = null;
        // The epoch advances even when nothing was active; at epoch 3, clear moves it to 4 and the
        // next activate returns 5.
        epoch += 1L;
        return token;
    }

    public synchronized boolean isCurrent(long value, T token) {
        Intrinsics.checkNotNullParameter(token, "token");
        Pair<Long, T> snapshot = active;
        // The token is compared by reference, not equals, so an equal but distinct object never
        // counts as current.
        return snapshot != null && snapshot.getFirst().longValue() == value && snapshot.getSecond() == token;
    }

    public synchronized boolean runIfCurrent(long value, T token, Function0<Unit> callback) {
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(callback, "action");
        if (!isCurrent(value, token)) return false;
        // The callback runs while the monitor is held, so any other thread entering the gate waits
        // until it returns.
        callback.invoke();
        return true;
    }
}
