/*
 * Tests the WishChallengeGate state machine in isolation. Each begin opens a separate session for
 * an owner. GRANT comes only from whichever of the trial or the generation finishes second, in
 * either order. REFUND comes once when a session is stopped or its generation fails before
 * granting. Every later call on a settled session answers NONE.
 */
package dev.drasafen.game;

import static dev.drasafen.game.WishChallengeGate.Action.GRANT;
import static dev.drasafen.game.WishChallengeGate.Action.NONE;
import static dev.drasafen.game.WishChallengeGate.Action.REFUND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class WishChallengeGateTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with a fresh gate.
     */
    private final WishChallengeGate gate = new WishChallengeGate();
    private final UUID owner = UUID.randomUUID();

    @Test
    void grantsOnlyOnceBothTheTrialAndTheGrantAreDone() {
        var first = gate.begin(owner);
        var second = gate.begin(owner);
        assertEquals(owner, first.owner());
        // Two begins for the same owner open separate sessions.
        assertNotEquals(first.session(), second.session());

        // The admin path ignores trialComplete's answer, so the gate remembers it.
        assertEquals(NONE, gate.trialComplete(first));
        assertEquals(GRANT, gate.generationReady(first));
        // A session that has been granted answers NONE to stop: it never refunds after a grant.
        assertEquals(NONE, gate.stop(first));

        assertEquals(NONE, gate.generationReady(second));
        // Order reversed: the generation finished first, and leaving the trial gives the grant.
        assertEquals(GRANT, gate.leaveTrial(second));
        assertEquals(NONE, gate.trialComplete(second));
    }

    @Test
    void stopAndFailedGenerationRefundOnce() {
        var stopped = gate.begin(owner);
        assertEquals(NONE, gate.generationReady(stopped));
        // Stopped before its trial ends, the session refunds once, and a trial finishing
        // afterwards does nothing.
        assertEquals(REFUND, gate.stop(stopped));
        assertEquals(NONE, gate.trialComplete(stopped));

        var failed = gate.begin(owner);
        assertEquals(NONE, gate.trialComplete(failed));
        assertEquals(REFUND, gate.generationFailed(failed));
        // A second failure report does not refund again.
        assertEquals(NONE, gate.generationFailed(failed));
    }
}
