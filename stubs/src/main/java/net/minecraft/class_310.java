// Stand-in for Minecraft's client (not the real thing): it holds the current screen, the player,
// the world, the window and the options, and runs queued tasks when the host drives it.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.server.MinecraftServer;

public class class_310 {
    private static class_310 instance;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1041 window = new class_1041(854, 480);
    private final Textures textures = new Textures();
    private final class_1144 sounds = new class_1144();
    private final class_5599 models = new class_5599();
    private final class_918 items = new class_918();
    private final class_9779 ticks = new class_9779();
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final Options field_1690 = new Options();
    public final class_327 field_1772 = new class_327();
    public final Interaction field_1761 = new Interaction();
    public final class_702 field_1713 = new class_702();
    public final class_757 field_1773 = new class_757();
    public class_239 field_1765;
    /** The integrated server, when the host runs one in this process. */
    public MinecraftServer server;
    /** The server entry of a remote connection; null in single player. */
    public class_642 serverEntry;

    /** Creates the client and makes it the one that {@link #method_1551()} returns. */
    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Queues a task for the client thread; the host runs the queue on each tick. */
    public void execute(Runnable task) {
        // The task is always queued here, even from the client thread, while Minecraft's executor
        // runs it at once on its own thread when no task is already running.
        tasks.add(task);
    }

    /** Runs the queued tasks, then ticks the current screen. The host calls this each tick. */
    public void tick() {
        for (int queued = tasks.size(); queued > 0; queued--) tasks.poll().run();
        if (field_1755 != null) field_1755.method_25393();
    }

    /**
     * Shows a screen: the old one is removed, the new one is laid out at the window's scaled size
     * and named on standard output.
     */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null) old.method_25432();
        // A null screen only closes the current one here, while Minecraft opens the title screen
        // when no world is loaded, or the death screen when the player is dead.
        field_1755 = screen;
        if (screen != null) {
            String title = screen.field_22785 == null ? "" : screen.field_22785.getString();
            System.out.println("[screen] " + (title.isEmpty() ? screen.getClass().getSimpleName() : title));
            screen.method_49589();
            screen.method_25423(this, window.method_4486(), window.method_4502());
        } else if (old != null) {
            System.out.println("[screen] closed");
        }
    }

    /**
     * Draws one frame: the world's entities pass and the HUD (through Fabric's callbacks) while in a
     * world, then the current screen. Nothing is drawn; the returned context holds the text that
     * would show.
     */
    public class_332 render() {
        class_332 context = new class_332(window.method_4486(), window.method_4502());
        if (field_1687 != null) {
            WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new WorldRenderContext(new class_4587(),
                    layer -> new class_287(), field_1773.method_19418(), ticks));
            HudRenderCallback.EVENT.invoker().onHudRender(context, ticks);
        }
        if (field_1755 != null) field_1755.method_25394(context, 0, 0, 0f);
        return context;
    }

    public class_9779 method_60646() {
        return ticks;
    }

    public class_1041 method_22683() {
        return window;
    }

    public boolean method_1573() {
        return false;
    }

    public boolean method_1569() {
        return true;
    }

    public Textures method_1531() {
        return textures;
    }

    public class_1144 method_1483() {
        return sounds;
    }

    public class_5599 method_31974() {
        return models;
    }

    public class_918 method_1480() {
        return items;
    }

    public MinecraftServer method_1576() {
        return server;
    }

    public boolean method_1496() {
        return server != null;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    /** The overlay (such as a loading screen) over the game; this host never shows one. */
    public Object method_18506() {
        return null;
    }

    /** Registered textures by id; registering over an id closes the old texture. */
    public static final class Textures {
        public final Map<class_2960, class_1043> registered = new HashMap<>();

        public void method_4616(class_2960 id, class_1043 texture) {
            class_1043 old = registered.put(id, texture);
            if (old != null && old != texture) old.close();
        }

        public void method_4615(class_2960 id) {
            class_1043 old = registered.remove(id);
            if (old != null) old.close();
        }
    }

    /** Hands screen-handler button clicks to the server; the host sets {@link #toServer}. */
    public static final class Interaction {
        public BiConsumer<Integer, Integer> toServer = (syncId, button) -> { };

        public void method_2900(int syncId, int buttonId) {
            toServer.accept(syncId, buttonId);
        }
    }

    /** The options the code reads: key bindings, the GUI scale and the camera perspective. */
    public static final class Options {
        public final class_304 field_1903 = new class_304("key.jump", 32, "key.categories.movement");
        public final class_304 field_1886 = new class_304("key.attack", 0, "key.categories.gameplay");
        public final class_304 field_1904 = new class_304("key.use", 1, "key.categories.gameplay");
        public final class_304 field_1832 = new class_304("key.sneak", 340, "key.categories.movement");
        public final class_304 field_1867 = new class_304("key.sprint", 341, "key.categories.movement");
        private final Option<Integer> guiScale = new Option<>(0);
        public Perspective perspective = Perspective.FIRST_PERSON;

        public Option<Integer> method_42474() {
            return guiScale;
        }

        public Perspective method_31044() {
            return perspective;
        }
    }

    public static final class Option<T> {
        private T value;

        Option(T value) {
            this.value = value;
        }

        public T method_41753() {
            return value;
        }
    }

    public enum Perspective {
        FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

        public boolean method_31034() {
            return this == FIRST_PERSON;
        }
    }
}
