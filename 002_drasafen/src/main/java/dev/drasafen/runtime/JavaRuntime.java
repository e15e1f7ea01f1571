/*
 * Runs compiled behaviors for a host, keeping one loaded instance per host and swapping it when
 * the program source changes. invoke hashes the source and compares it with the Session stored on
 * the host. When the source is new, it loads and initializes a replacement under a snapshot of the
 * state and the mob's goals, and keeps the previous instance if that fails. Any other throwable
 * goes to stop, which saves _ic_error in the shared state; later invokes refuse to run while that
 * error is saved, unless it is a tick-budget pause. Every invoke closes the budget and syncs the
 * context in its finally block.
 */
package dev.drasafen.runtime;

import dev.drasafen.DrasaFen;
import dev.drasafen.game.Compat;
import dev.drasafen.game.DreamTrials;
import dev.drasafen.game.LiveNetwork;
import dev.drasafen.game.NativeApi;

import java.util.HashSet;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_4135;

/** Instantiates compiled behavior classes and runs them under the runtime budget. */
public final class JavaRuntime {
    /**
     * hash is the source the instance was built from; rejected holds the hash of a newer source
     * whose on_init failed, so that source is not reloaded on every event, and is empty otherwise.
     */
    private record Session(String hash, DiscoveryBehavior behavior, String rejected) {}

    /**
     * Returns the behavior's own result for the event, or false when scripts are blocked, a stop
     * error is saved, no instance is loaded yet, or the call throws.
     */
    public static boolean invoke(Object host, BehaviorContext c) {
        if (DreamTrials.blocksScripts(c)) return false;
        if (c.state.method_10545("_ic_error")) {
            String saved = Compat.getString(c.state, "_ic_error", "");
            if (!saved.contains("Behavior exceeded its tick budget")) return false;
            // A saved tick-budget pause is transient: clear only that error and let the behavior resume.
            c.state.method_10551("_ic_error");
            // stop() cleared the mob's goals and targets, so its session is dropped and on_init sets them up again.
            if (c.mob != null) reset(host);
            DrasaFen.LOGGER.info("Java behavior {} resumed after an old time-budget pause", c.discovery.id());
        }
        try {
            RuntimeBudget.begin();
            String hash = JavaPrograms.hash(c.discovery.program().source());
            BehaviorHost storage = (BehaviorHost) host;
            Session session = (Session) storage.drasafen$getModule();
            // Reload only when there is no instance or the source matches neither the running hash
            // nor the last rejected one; e.g. after a failed update to hash B, events with source
            // B reuse the old instance without loading again.
            if (session == null || (!hash.equals(session.hash()) && !hash.equals(session.rejected()))) {
                var future = JavaPrograms.load(c.discovery.program().source());
                // Loading is asynchronous: until it finishes, the previous instance handles the
                // event, and a host with no instance yet reports false.
                if (!future.isDone()) return session != null && session.behavior().onEvent(c);
                // A replacement is initialized under a private snapshot. State or host capabilities from a failed
                // candidate cannot leak into its predecessor; an error from the first generation is shown normally.
                var oldState = c.state.method_10553();
                var oldGoals = c.mob == null ? List.<class_4135>of() : List.copyOf(c.mob.behaviorGoals().method_35115());
                var oldTargets = c.mob == null ? List.<class_4135>of() : List.copyOf(c.mob.behaviorTargets().method_35115());
                try {
                    DiscoveryBehavior behavior = future.join().getDeclaredConstructor().newInstance();
                    // on_init gets a fresh context with dt 0 but the same state compound, so
                    // values it writes stay in the state the session uses.
                    BehaviorContext init = new BehaviorContext("on_init", c.discovery, c.world, c.player,
                        c.state, c.stack, c.mob, c.block, c.body, c.target, c.origin, 0);
                    behavior.onEvent(init);
                    // Once the new instance has added its goals, those copied from the predecessor
                    // are removed, leaving only the new ones; a first generation has none to
                    // remove.
                    if (session != null && c.mob != null) {
                        oldGoals.forEach(g -> c.mob.behaviorGoals().method_6280(g.method_19058()));
                        oldTargets.forEach(g -> c.mob.behaviorTargets().method_6280(g.method_19058()));
                    }
                    session = new Session(hash, behavior, "");
                    storage.drasafen$setModule(session);
                } catch (Throwable updateFailure) {
                    // Restore the snapshot by deleting every key and merging the copy back; the
                    // key set is copied first because removal changes it.
                    for (String key : new HashSet<>(c.state.method_10541())) c.state.method_10551(key);
                    c.state.method_10543(oldState);
                    // With no predecessor, the failure reaches the outer catch and stops the
                    // behavior.
                    if (session == null) throw updateFailure;
                    // The selectors are emptied and refilled with the predecessor's goals at their
                    // original priorities, which drops anything the failed on_init added.
                    if (c.mob != null) {
                        c.mob.behaviorGoals().method_35113(g -> true);
                        c.mob.behaviorTargets().method_35113(g -> true);
                        oldGoals.forEach(g -> c.mob.behaviorGoals().method_6277(g.method_19057(), g.method_19058()));
                        oldTargets.forEach(g -> c.mob.behaviorTargets().method_6277(g.method_19057(), g.method_19058()));
                    }
                    session = new Session(session.hash(), session.behavior(), hash);
                    storage.drasafen$setModule(session);
                    DrasaFen.LOGGER.warn("Module update {} could not initialize; retained previous instance: {}",
                        c.discovery.id(), updateFailure.toString());
                    if (c.player != null) NativeApi.message(c.player, class_2561.method_43470(c.discovery.readableName() + ": update could not initialize; previous behavior remains active."), false);
                }
            }
            return session.behavior().onEvent(c);
        } catch (Throwable error) {
            stop(c, error);
            return false;
        } finally {
            RuntimeBudget.end();
            LiveNetwork.sync(c);
        }
    }

    /**
     * Walks to the deepest cause, stopping if a throwable names itself as its cause, and saves its
     * class and message, cut to 220 characters, as _ic_error; invoke then declines further events
     * for this state until the error is removed.
     */
    public static void stop(BehaviorContext c, Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        String message = cause.getClass().getSimpleName() + ": " + cause.getMessage();
        if (message.length() > 220) message = message.substring(0, 220);
        c.state.method_10582("_ic_error", message);
        // The mob is braked, its navigation is halted, and its goals and targets are cleared, so
        // nothing keeps acting after the stop.
        if (c.mob != null) {
            c.mob.brake();
            c.mob.method_5942().method_6340();
            c.mob.behaviorGoals().method_35113(g -> true);
            c.mob.behaviorTargets().method_35113(g -> true);
        }
        if (c.player != null) NativeApi.message(c.player, class_2561.method_43470(
            c.discovery.readableName() + ": code stopped (" + message + "). /ic revise <change> can rewrite it."), false);
        DrasaFen.LOGGER.warn("Java behavior {} {} stopped: {}", c.discovery.id(), c.event, message);
    }

    public static void clear() {}
    /**
     * Dropping the stored session makes the next invoke load and initialize the program again.
     */
    public static void reset(Object host) { if (host instanceof BehaviorHost h) h.drasafen$setModule(null); }

    private JavaRuntime() {}
}
