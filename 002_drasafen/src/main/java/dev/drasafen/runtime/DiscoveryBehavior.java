package dev.drasafen.runtime;

/**
 * The generated server class {@code Behavior} of an API version 2 program. It needs a public
 * no-argument constructor; JavaRuntime creates one per host and sends it every event.
 */
public interface DiscoveryBehavior {
    /** Handles one event; true cancels the game action that caused it. */
    boolean onEvent(BehaviorContext c) throws Exception;
}
