package dev.drasafen.runtime;

/**
 * The generated class {@code Rule} of a world mod. WorldRules creates one per loaded rule and
 * sends it the rule events; RemoteRules does the same for its client hooks.
 */
public interface WorldBehavior {
    /** Handles one event; true cancels the game action that caused it, where the event allows. */
    boolean onEvent(WorldContext c) throws Exception;
}
