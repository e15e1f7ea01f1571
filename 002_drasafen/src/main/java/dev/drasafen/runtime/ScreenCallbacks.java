package dev.drasafen.runtime;

import dev.drasafen.game.NativeApi;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_2561;

import org.slf4j.LoggerFactory;

/** Contains failures thrown by generated screen code. */
public final class ScreenCallbacks {
    /**
     * Weak membership means failed screens are forgotten once nothing else holds them.
     */
    private static final Set<class_1703> FAILED = Collections.newSetFromMap(new WeakHashMap<>());

    public static boolean canUse(class_1703 screen, class_1657 player) {
        // On the client the check runs directly, without containment.
        if (player.method_37908().field_9236) return screen.method_7597(player);
        // A failed check reports false, so the screen is no longer usable and closes.
        return call(screen, player, () -> screen.method_7597(player), false, false);
    }

    public static void run(class_1703 screen, class_1657 player, Runnable callback) {
        call(screen, player, () -> { callback.run(); return null; }, null, false);
    }

    /** Close callbacks still run after the screen has failed. */
    public static void close(class_1703 screen, class_1657 player, Runnable callback) {
        call(screen, player, () -> { callback.run(); return null; }, null, true);
    }

    private static <T> T call(class_1703 screen, class_1657 player, Supplier<T> callback, T fallback, boolean closing) {
        // After a failure only close callbacks still run; everything else returns the fallback.
        if (!closing && FAILED.contains(screen)) return fallback;
        RuntimeBudget.begin();
        try {
            return callback.get();
        } catch (Throwable e) {
            // Contain only failures introduced by generated screen code. A bug in ordinary inventory flow must not
            // delete a player's cursor or suppress a vanilla close as if the creation had stopped.
            if (!generatedFailure(e)) {
                // Unchecked throwables are rethrown as they are; checked ones are wrapped.
                if (e instanceof RuntimeException r) throw r;
                if (e instanceof Error er) throw er;
                throw new RuntimeException(e);
            }
            // add is true only the first time, so each screen logs and messages once.
            if (FAILED.add(screen)) {
                LoggerFactory.getLogger("DrasaFen")
                    .warn("Generated interface stopped: {}", screen.getClass().getName(), e);
                NativeApi.message(player,
                    class_2561.method_43470("Generated interface stopped. The screen will close; /ic revise can repair its code."), false);
            }
            return fallback;
        } finally {
            RuntimeBudget.end();
        }
    }

    private static boolean generatedFailure(Throwable error) {
        // This follows at most 16 causes. Any frame in the generated package at any level counts.
        for (int depth = 0; error != null && depth < 16; depth++, error = error.getCause()) {
            for (StackTraceElement frame : error.getStackTrace())
                if (frame.getClassName().startsWith("dev.drasafen.generated.")) return true;
        }
        return false;
    }

    private ScreenCallbacks() {}
}
