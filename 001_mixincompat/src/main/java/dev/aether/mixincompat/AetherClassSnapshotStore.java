package dev.aether.mixincompat;

import dev.aether.agent.api.AetherRuntimeHooks;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains a snapshot of the clean, untransformed bytes of every class
 * loaded during the current session.
 *
 * <h3>Sources of clean base bytes</h3>
 * 1. <b>ClassFileTransformer</b> (primary): our JVM-installed transformer
 * fires for every class load. When {@code classBeingRedefined == null} the
 * {@code classfileBuffer} is recorded as the clean base, unless a snapshot
 * already exists for that class.
 *
 * <p>2. <b>Agent boot store</b>: snapshots captured by the agent before this
 * store existed are merged in on construction and on demand.
 *
 * <p>3. <b>Classloader resource stream</b> (fallback): for classes without any
 * snapshot, the original bytes can be pulled from a classloader resource
 * stream on demand.
 */
public final class AetherClassSnapshotStore implements ClassFileTransformer {

    // ── state ───────────────────────────────────────────────────────────────

    private static final AetherClassSnapshotStore INSTANCE = new AetherClassSnapshotStore();

    /**
     * Internal name → clean class bytes.
     * Key format: "net/minecraft/class_1657"
     */
    private final Map<String, byte[]> snapshots = new ConcurrentHashMap<>();

    /**
     * Boot snapshots are merged as soon as the singleton exists, so lookups made before any
     * transformer callback can still find them.
     */
    private AetherClassSnapshotStore() {
        syncFromAgentBootStore();
    }

    public static AetherClassSnapshotStore getInstance() {
        return INSTANCE;
    }

    public void syncFromAgentBootStore() {
        for (var e : AetherRuntimeHooks.getBootClassSnapshotsView().entrySet()) {
            // putIfAbsent keeps any snapshot already held, and the clone gives this store its own
            // copy of each array.
            snapshots.putIfAbsent(e.getKey(), e.getValue().clone());
        }
    }

    // ── ClassFileTransformer ────────────────────────────────────────────────

    @Override
    public byte[] transform(ClassLoader loader, String className,
            Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain,
            byte[] classfileBuffer) {
        // Only snapshot fresh loads (null classBeingRedefined means not hot-swap).
        // DO NOT return a transformed result — we are a pure observer here.
        if (classBeingRedefined == null && className != null && classfileBuffer != null) {
            // className in the transform() hook uses '/' separators already
            recordIfAbsent(className, classfileBuffer);
        }
        // Return null = no modifications by us.
        return null;
    }

    // ── public API ──────────────────────────────────────────────────────────

    /**
     * Records a clean snapshot if we haven't seen this class yet, so the
     * first-seen copy is kept.
     *
     * @param internalName slash-separated internal name e.g. "net/minecraft/class_1657"
     * @param cleanBytes   unmodified bytes from the JVM class loader
     */
    public void recordIfAbsent(String internalName, byte[] cleanBytes) {
        if (internalName == null || cleanBytes == null)
            return;
        String normalized = internalName.replace('.', '/');
        // The first recorded copy wins. Later loads of the same name are ignored. The clone keeps
        // later changes to the caller's buffer out of the snapshot.
        snapshots.putIfAbsent(normalized, cleanBytes.clone());
    }

    /**
     * Records or overwrites a snapshot.
     */
    public void putSnapshot(String internalName, byte[] cleanBytes) {
        if (internalName == null || cleanBytes == null)
            return;
        // Unlike recordIfAbsent, this replaces an existing snapshot.
        snapshots.put(internalName.replace('.', '/'), cleanBytes.clone());
    }

    /** Returns true if we have a clean snapshot of the given class. */
    public boolean hasSnapshot(String internalName) {
        if (internalName == null)
            return false;
        String normalized = internalName.replace('.', '/');
        if (snapshots.containsKey(normalized))
            return true;
        // A class captured by the agent after construction is pulled in lazily here and cached
        // locally.
        byte[] fromAgent = AetherRuntimeHooks.getBootClassSnapshot(normalized);
        if (fromAgent != null) {
            snapshots.putIfAbsent(normalized, fromAgent);
            return true;
        }
        return false;
    }

    /**
     * Returns a copy of the clean class bytes, or {@code null} if unknown.
     */
    public byte[] getSnapshot(String internalName) {
        if (internalName == null)
            return null;
        String normalized = internalName.replace('.', '/');
        byte[] local = snapshots.get(normalized);
        // Callers get a copy, so they can never alter the stored bytes.
        if (local != null)
            return local.clone();
        byte[] fromAgent = AetherRuntimeHooks.getBootClassSnapshot(normalized);
        if (fromAgent != null) {
            snapshots.putIfAbsent(normalized, fromAgent);
            return fromAgent.clone();
        }
        return null;
    }

    /**
     * Returns the clean class bytes, loading them from the classloader resource
     * stream if no snapshot exists yet.
     *
     * @param internalName   slash-separated internal name
     * @param fallbackLoader classloader to load resource from (may be {@code null}
     *                       to use the classloader of this class)
     * @return bytes, or {@code null} if unloadable
     */
    public byte[] getOrLoadSnapshot(String internalName, ClassLoader fallbackLoader) {
        // This handles a null name and the agent boot store before any resource lookup is tried.
        byte[] cached = getSnapshot(internalName);
        if (cached != null)
            return cached;
        if (internalName == null)
            return null;
        String normalized = internalName.replace('.', '/');
        // A null result here means there is no loader to search, so the class is reported as
        // unloadable.
        ClassLoader cl = fallbackLoader != null ? fallbackLoader : AetherClassSnapshotStore.class.getClassLoader();
        if (cl == null)
            return null;
        // The internal name maps directly to a resource path, e.g. "net/minecraft/class_1657"
        // becomes "net/minecraft/class_1657.class".
        try (InputStream is = cl.getResourceAsStream(normalized + ".class")) {
            if (is == null)
                return null;
            byte[] loaded = is.readAllBytes();
            // putIfAbsent keeps a snapshot recorded concurrently by the transformer rather than
            // the bytes read here.
            snapshots.putIfAbsent(normalized, loaded);
            return loaded.clone();
        } catch (IOException e) {
            // A read failure counts as unloadable and caches nothing.
            return null;
        }
    }

    /**
     * Returns the number of snapshots currently held.
     */
    public int size() {
        // Syncing first makes the count include boot snapshots that have not been pulled in yet.
        syncFromAgentBootStore();
        return snapshots.size();
    }
}
