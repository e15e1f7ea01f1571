package dev.drasafen.client;

import dev.drasafen.runtime.GeometryEvidence;

import java.util.ArrayDeque;

/**
 * A bounded diagnostics log of model render passes: what each pass was asked to draw and what it
 * really drew. Only the newest receipts are kept; clearing starts the log afresh.
 */
public final class ModelRenderReceipts {
    /** One model pass, as LiveVisuals.endModel reports it. */
    record Receipt(long tick, String target, String id, String artKey, String role,
                   String visualRole, String view, String hash, String outcome,
                   int customGeometry, int nativeParts, boolean fallback, String fallbackKind,
                   boolean sourceCopy, boolean velocityAligned, GeometryEvidence.Snapshot custom,
                   GeometryEvidence.Snapshot nativeGeometry, int minLight, int maxLight) {}

    /** The most receipts kept; the oldest is dropped first. */
    static final int LIMIT = 256;
    private static final ArrayDeque<Receipt> RECEIPTS = new ArrayDeque<>();

    public static synchronized void record(long tick, String target, String id, String artKey,
            String role, String visualRole, String view, String hash, String outcome,
            int customGeometry, int nativeParts, boolean fallback, String fallbackKind,
            boolean sourceCopy, boolean velocityAligned, GeometryEvidence.Snapshot custom,
            GeometryEvidence.Snapshot nativeGeometry, int minLight, int maxLight) {
        if (RECEIPTS.size() == LIMIT) RECEIPTS.removeFirst();
        RECEIPTS.addLast(new Receipt(tick, target, id, artKey, role, visualRole, view, hash,
                outcome, customGeometry, nativeParts, fallback, fallbackKind, sourceCopy,
                velocityAligned, custom, nativeGeometry, minLight, maxLight));
    }

    public static synchronized void clear() {
        RECEIPTS.clear();
    }

    private ModelRenderReceipts() {}
}
