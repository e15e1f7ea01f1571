/*
 * Tracks each paid wish as a map entry holding two flags, and turns events into at most one GRANT
 * or REFUND per token. begin must run first. Events for an unknown or already settled token answer
 * NONE. Both flags must be set, in either order, for settle to grant. stop and generationFailed
 * remove the entry at once and refund. Every public method synchronizes on the gate, so each
 * lookup-and-remove is atomic across threads.
 */
package dev.drasafen.game;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Decides how a paid wish ends. A wish runs two things at once: the dream trial and the
 * generation of the grant. It is granted once the grant is ready and the trial is done, whether
 * completed or left by waking; it is refunded when generation fails or the wish is stopped.
 * Every call answers NONE until one of those ends is reached, returns the end once, and answers
 * NONE for that token from then on.
 */
public final class WishChallengeGate {
    /** One wish: its owner and the session that names its dream trial. */
    public record Token(UUID owner, UUID session) {}

    public enum Action { NONE, GRANT, REFUND }

    /**
     * Both flags start false. Each only ever turns true while the entry is open.
     */
    private static final class State {
        boolean trialDone, ready;
    }

    /**
     * Holds only unsettled wishes. Settling or refunding removes the entry, which is what makes
     * later calls answer NONE.
     */
    private final Map<Token, State> open = new HashMap<>();

    /** Opens a wish for owner with a new session. */
    public synchronized Token begin(UUID owner) {
        // Token is a record, so equality goes by owner and session. The random session keeps two
        // wishes by the same owner apart.
        Token token = new Token(owner, UUID.randomUUID());
        open.put(token, new State());
        return token;
    }

    /** The trial was completed. */
    public synchronized Action trialComplete(Token token) {
        return trialDone(token);
    }

    /** The wisher woke and left the trial; the wish keeps generating and is still granted. */
    public synchronized Action leaveTrial(Token token) {
        return trialDone(token);
    }

    /** The wish was stopped, as by a server stop or an interrupted dream. */
    public synchronized Action stop(Token token) {
        // remove returns null for a token already settled. So if generationReady and trialComplete
        // have granted, a later stop answers NONE, not REFUND.
        return open.remove(token) == null ? Action.NONE : Action.REFUND;
    }

    /** The grant is ready. */
    public synchronized Action generationReady(Token token) {
        State state = open.get(token);
        if (state == null) return Action.NONE;
        state.ready = true;
        // If the trial finished earlier, this call returns GRANT. Otherwise the entry waits.
        return settle(token, state);
    }

    /** Generation failed. */
    public synchronized Action generationFailed(Token token) {
        return open.remove(token) == null ? Action.NONE : Action.REFUND;
    }

    /**
     * Shared by trialComplete and leaveTrial, so completing the trial and waking count the same.
     */
    private Action trialDone(Token token) {
        State state = open.get(token);
        if (state == null) return Action.NONE;
        state.trialDone = true;
        return settle(token, state);
    }

    private Action settle(Token token, State state) {
        // For example, trialComplete first sees ready false and returns NONE, keeping the entry. A
        // later generationReady sets ready and gets GRANT.
        if (!state.ready || !state.trialDone) return Action.NONE;
        open.remove(token);
        return Action.GRANT;
    }
}
