/*
 * Holds the state that the agent and the compat mod share, in static fields. One is the bridge,
 * set once the mod starts. The other is a map of first-seen class bytes, which the agent's
 * recorder fills from class-loading threads until then. Readers get either a copy of one entry or
 * a read-only view of the whole map.
 */
package dev.aether.agent.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the agent shares with the mods it loads: the compat bridge, and the clean bytes of the
 * classes loaded before the compat mod started, keyed by internal name ("a/b/C").
 */
public final class AetherRuntimeHooks {

    /**
     * The compat layer's jobs, called by the agent's mod-loading pipeline in this order: prepare,
     * transform each class of the mod, activate, and later unload.
     */
    public interface MixinCompatBridge {
        int prepareModCompat(String modId, List<String> mixinConfigs, Map<String, byte[]> resources,
                             Map<String, byte[]> rawClasses, Object modRemapperObj,
                             ClassLoader gameLoader, String envType, Object instrumentationObj) throws Exception;

        byte[] transformModClassBytes(String modId, String internalName, byte[] stageBytes, ClassLoader modClassLoader);

        int activateModCompat(String modId, ClassLoader modClassLoader, Object instrumentationObj) throws Exception;

        int unloadModCompat(String modId, Object instrumentationObj);
    }

    /**
     * Concurrent because the recorder writes from whichever thread is loading a class.
     */
    private static final Map<String, byte[]> BOOT_CLASS_SNAPSHOTS = new ConcurrentHashMap<>();
    /**
     * Volatile so that the recorder, running on any loading thread, sees the registration and
     * stops.
     */
    private static volatile MixinCompatBridge mixinCompatBridge;

    private AetherRuntimeHooks() {}

    public static void setMixinCompatBridge(MixinCompatBridge bridge) {
        mixinCompatBridge = bridge;
    }

    /** Null until the compat mod has started. */
    public static MixinCompatBridge getMixinCompatBridge() {
        return mixinCompatBridge;
    }

    /** The first bytes recorded for a class are kept. */
    public static void recordBootClassSnapshot(String internalName, byte[] classBytes) {
        // The clone keeps later writes to the caller's buffer out of the store; a null classBytes
        // throws NullPointerException.
        BOOT_CLASS_SNAPSHOTS.putIfAbsent(internalName, classBytes.clone());
    }

    /** A read-only live view; callers copy the arrays they keep. */
    public static Map<String, byte[]> getBootClassSnapshotsView() {
        // The view shows later records, and its arrays are the stored ones, not copies.
        return Collections.unmodifiableMap(BOOT_CLASS_SNAPSHOTS);
    }

    /** A copy of the recorded bytes, or null when the class was not recorded. */
    public static byte[] getBootClassSnapshot(String internalName) {
        byte[] bytes = BOOT_CLASS_SNAPSHOTS.get(internalName);
        // Each call returns a fresh clone, so writes by one caller never reach the stored bytes.
        return bytes != null ? bytes.clone() : null;
    }
}
