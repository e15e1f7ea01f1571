/*
 * Single callback a generated client visual implements; checked exceptions pass through to its
 * caller.
 */
package dev.drasafen.runtime;

/**
 * The generated client class {@code Visual}. It draws through the context's canvas and has no
 * result; LiveVisuals and the preview probe create it with its public no-argument constructor.
 */
public interface VisualBehavior {
    void onEvent(VisualContext c) throws Exception;
}
