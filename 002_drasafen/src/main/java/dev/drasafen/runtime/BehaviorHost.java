package dev.drasafen.runtime;

/**
 * A game object that carries a live Java behavior session: an item stack, a placed block, a
 * robot or a script body. The session is opaque here; JavaRuntime stores and reads it.
 */
public interface BehaviorHost {
    /** The session last stored, or null when none was stored or it was reset. */
    Object drasafen$getModule();

    /** Stores the session; null drops it so the next event loads the program again. */
    void drasafen$setModule(Object module);
}
