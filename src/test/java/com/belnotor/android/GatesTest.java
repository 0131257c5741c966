/*
 * Checks the two gates the VPN service uses. VpnGenerationGate admits one generation at a time,
 * refuses to publish a generation once a teardown has begun, lets only the owning attempt finish a
 * teardown, and lets tombstoned numbers never register. CallbackEpochGate runs a callback only for
 * the current epoch and the identical owner object, and clear revokes everything.
 */
package com.belnotor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GatesTest {
    private final List<String> ran = new ArrayList<>();

    /**
     * Records each action that actually runs, so the final asserts show which publishing steps the
     * gates let through.
     */
    private Function0<Unit> record(String name) {
        return () -> {
            ran.add(name);
            return Unit.INSTANCE;
        };
    }

    @Test
    public void generationGateKeepsOneLiveGenerationAndOneTeardownOwner() {
        VpnGenerationGate gate = new VpnGenerationGate();
        // 0 is refused, 1 is accepted, and 2 is refused while 1 is still current.
        assertFalse(gate.register(0));
        assertTrue(gate.register(1));
        assertFalse(gate.register(2));
        assertEquals(Long.valueOf(1), gate.tileStopGeneration());
        assertTrue(gate.commit(1, record("publish 1")));

        assertTrue(gate.beginTeardown(1, 10));
        assertNull(gate.tileStopGeneration());
        assertFalse(gate.commit(1, record("late publish 1")));
        // Owner 11 is refused because 10 began the teardown. Owner 10 with an action returning
        // false leaves generation 1 current.
        assertFalse(gate.finishTeardown(1, 11, () -> true));
        assertFalse(gate.finishTeardown(1, 10, () -> false));
        assertEquals(Long.valueOf(1), gate.currentGeneration());
        // claimStop moves ownership to 12, after which 10 can no longer finish the teardown.
        assertTrue(gate.claimStop(1, 12));
        assertFalse(gate.finishTeardown(1, 10, () -> true));
        assertTrue(gate.finishTeardown(1, 12, () -> true));
        assertNull(gate.currentGeneration());
        // A generation whose teardown has finished cannot register again.
        assertFalse(gate.register(1));

        // Tombstoning the unregistered 3 keeps it from ever registering.
        assertTrue(gate.tombstone(3));
        assertFalse(gate.register(3));
        assertTrue(gate.register(4));
        // Once 4 is registered, tombstone(4) returns false, yet commit(4) is still refused.
        assertFalse(gate.tombstone(4));
        assertFalse(gate.commit(4, record("publish 4")));
        assertEquals(List.of("publish 1"), ran);
    }

    @Test
    public void epochGateRunsOnlyTheCurrentOwnersCallback() {
        CallbackEpochGate<String> gate = new CallbackEpochGate<>();
        // new String gives two equal but distinct objects, which shows that ownership is checked
        // by identity.
        String first = new String("owner");
        String second = new String("owner");
        long epoch = gate.activate(first);
        assertTrue(gate.runIfCurrent(epoch, first, record("first")));
        assertFalse(gate.isCurrent(epoch, second));

        long next = gate.activate(second);
        assertTrue(next > epoch);
        // Activating second made the earlier epoch stale, even with its own owner.
        assertFalse(gate.runIfCurrent(epoch, first, record("stale")));
        // clear hands back the current owner and revokes its epoch too.
        assertSame(second, gate.clear());
        assertFalse(gate.runIfCurrent(next, second, record("cleared")));
        assertEquals(List.of("first"), ran);
    }
}
