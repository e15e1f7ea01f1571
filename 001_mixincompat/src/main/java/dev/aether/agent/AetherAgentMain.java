/*
 * Installs the agent once, at JVM start or on a later attach, and keeps its Instrumentation for
 * the compat mod to fetch. Until a compat bridge is registered in AetherRuntimeHooks, a
 * transformer passes the bytes of each newly defined class to recordBootClassSnapshot. On the
 * first class load after registration it unregisters itself instead.
 */
package dev.aether.agent;

import dev.aether.agent.api.AetherRuntimeHooks;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * The Java agent's main class, named by the jar manifest as both {@code Premain-Class} and
 * {@code Agent-Class}. It keeps the {@link Instrumentation} for the compat mod and records the
 * bytes of every class loaded before the mod registers its bridge.
 */
public final class AetherAgentMain {
    /**
     * Volatile so that threads calling getInstrumentationOrNull without the lock see the value
     * that install wrote.
     */
    private static volatile Instrumentation instrumentation;

    private AetherAgentMain() {}

    public static void premain(String args, Instrumentation inst) {
        install(inst);
    }

    public static void agentmain(String args, Instrumentation inst) {
        install(inst);
    }

    /** A second attach keeps the first Instrumentation and adds no second recorder. */
    private static synchronized void install(Instrumentation inst) {
        // The check runs under the class lock, so two concurrent attaches cannot both register a
        // recorder.
        if (instrumentation != null) return;
        instrumentation = inst;
        // Not retransform-capable, so it sees only first-load bytes. Once the bridge is registered
        // the mod's own snapshot store takes over and this recorder removes itself.
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                    ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                // This is checked on every load, so the class whose load first finds the bridge
                // set is not recorded.
                if (AetherRuntimeHooks.getMixinCompatBridge() != null) {
                    inst.removeTransformer(this);
                } else if (classBeingRedefined == null && className != null && classfileBuffer != null) {
                    AetherRuntimeHooks.recordBootClassSnapshot(className, classfileBuffer);
                }
                // Returning null leaves every class's bytes unchanged.
                return null;
            }
        }, false);
    }

    /** Null when the JVM was started without the agent. */
    public static Instrumentation getInstrumentationOrNull() {
        return instrumentation;
    }
}
