/*
 * Tracks the single live VPN generation and the set of tombstoned ones, so a superseded start
 * cannot publish and teardown has one owning execution. register succeeds only when nothing is
 * current and the generation is positive and was never tombstoned. commit runs its publish action
 * under the lock while the generation is current and untombstoned. beginTeardown tombstones the
 * current generation and records an owner, and claimStop can take that ownership over.
 * finishTeardown clears current only after the owner's final action returns true.
 */
package com.belnotor.android;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashSet;
import java.util.Set;

public final class VpnGenerationGate {
    /**
     * Entries are never removed, so a tombstoned generation number can never be registered again.
     */
    private final Set<Long> tombstones = new LinkedHashSet<Long>();
    private Long current = null;
    private Integer teardownOwner = null;

    public synchronized boolean register(long generation) {
        // After register(5), register(6) fails until finishTeardown clears generation 5.
        if (generation <= 0L || tombstones.contains(generation) || current != null) return false;
        current = Long.valueOf(generation);
        return true;
    }

    public synchronized boolean tombstone(long generation) {
        tombstones.add(Long.valueOf(generation));
        // Returns false when the generation being tombstoned is the current one; current stays set
        // until a teardown finishes.
        return current == null || current.longValue() != generation;
    }

    public synchronized boolean canCommit(long generation) {
        return current != null && current.longValue() == generation && !tombstones.contains(Long.valueOf(generation));
    }

    /** Runs the publish action only while the generation is current and not tombstoned. */
    public synchronized boolean commit(long generation, Function0<Unit> action) {
        Intrinsics.checkNotNullParameter(action, "publish");
        if (!canCommit(generation)) return false;
        action.invoke();
        return true;
    }

    public synchronized boolean beginTeardown(long generation, int executionId) {
        if (current == null || current.longValue() != generation || tombstones.contains(Long.valueOf(generation))) return false;
        tombstones.add(Long.valueOf(generation));
        teardownOwner = Integer.valueOf(executionId);
        return true;
    }

    public synchronized boolean finishTeardown(long generation, int executionId, Function0<Boolean> finalTeardown) {
        Intrinsics.checkNotNullParameter(finalTeardown, "finalTeardown");
        if (current == null || current.longValue() != generation || teardownOwner == null || teardownOwner.intValue() != executionId) return false;
        // If the final action returns false, current and the owner are kept, so the same execution
        // can retry.
        if (!finalTeardown.invoke()) return false;
        current = null;
        teardownOwner = null;
        return true;
    }

    public synchronized boolean claimStop(long generation, int executionId) {
        if (current == null || current.longValue() != generation || !tombstones.contains(Long.valueOf(generation))) return false;
        // Overwrites any earlier owner, so a finishTeardown call from the execution that ran
        // beginTeardown then fails.
        teardownOwner = Integer.valueOf(executionId);
        return true;
    }

    public synchronized Long currentGeneration() {
        return current;
    }

    public synchronized Long tileStopGeneration() {
        // Returns null when nothing is running or the current generation is already being torn
        // down.
        if (current == null || tombstones.contains(current)) return null;
        return current;
    }
}
