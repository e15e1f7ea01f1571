/*
 * Bundles everything one visual script invocation sees: event and channel, world, player, entity
 * and item stack, origin, three compound tag slots, the canvas, timing values, packed input bits
 * and screen size. Its fields are final, though the objects they point to stay mutable. send hands
 * a command and tag payload to a callback supplied by the caller. The constructors chain from
 * fewest to most arguments, deriving the role strings when they are not given.
 */
package dev.drasafen.runtime;

import dev.drasafen.core.Discovery;
import dev.drasafen.game.ScriptBodyEntity;

import java.util.function.BiConsumer;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;

public final class VisualContext {
    /**
     * Bit flags for the input field; each is a distinct power of two, so several can be held at
     * once and tested with down.
     */
    public static final int ATTACK = 1, USE = 2, PRIMARY = 4, SECONDARY = 8,
            JUMP = 16, SNEAK = 32, SPRINT = 64;

    public final String event, channel, modelRole, visualRole, modelView;
    public final Discovery discovery;
    public final class_1937 world;
    public final class_1657 player;
    public final class_1297 entity;
    public final class_1799 stack;
    public final class_243 origin;
    public final class_2487 state, local, data;
    public final VisualCanvas draw;
    public final double time, age, dt;
    public final int input, width, height;
    public final boolean focused;
    private final BiConsumer<String, class_2487> sender;

    public VisualContext(String event, String channel, Discovery discovery,
            class_1937 world, class_1657 player, class_1297 entity, class_1799 stack,
            class_243 origin, class_2487 state, class_2487 local, class_2487 data,
            VisualCanvas draw, double time, double age, double dt, int input,
            int width, int height, boolean focused,
            BiConsumer<String, class_2487> sender) {
        // Derives modelRole by priority: a ScriptBodyEntity gives projectile, any other non-null
        // entity gives entity, a non-empty stack (method_7960 false) gives item, otherwise world.
        // visualRole comes from the body when there is one and is item in every other case,
        // including the world and plain entity cases.
        this(event, channel, discovery, world, player, entity, stack, origin,
                state, local, data, draw, time, age, dt, input, width, height,
                focused, sender,
                entity instanceof ScriptBodyEntity ? "projectile"
                        : entity != null ? "entity"
                        : (stack != null && !stack.method_7960()) ? "item" : "world",
                entity instanceof ScriptBodyEntity body ? body.visualRole() : "item");
    }

    public VisualContext(String event, String channel, Discovery discovery,
            class_1937 world, class_1657 player, class_1297 entity, class_1799 stack,
            class_243 origin, class_2487 state, class_2487 local, class_2487 data,
            VisualCanvas draw, double time, double age, double dt, int input,
            int width, int height, boolean focused,
            BiConsumer<String, class_2487> sender, String modelRole,
            String visualRole) {
        // modelView is set to the same string as modelRole.
        this(event, channel, discovery, world, player, entity, stack, origin,
                state, local, data, draw, time, age, dt, input, width, height,
                focused, sender, modelRole, visualRole, modelRole);
    }

    public VisualContext(String event, String channel, Discovery discovery,
            class_1937 world, class_1657 player, class_1297 entity, class_1799 stack,
            class_243 origin, class_2487 state, class_2487 local, class_2487 data,
            VisualCanvas draw, double time, double age, double dt, int input,
            int width, int height, boolean focused,
            BiConsumer<String, class_2487> sender, String modelRole,
            String visualRole, String modelView) {
        // Stores every argument as given with no null checks; the tag objects are the caller's own
        // references, so changes through state, local or data are visible to whoever holds them.
        this.event = event;
        this.channel = channel;
        this.discovery = discovery;
        this.world = world;
        this.player = player;
        this.entity = entity;
        this.stack = stack;
        this.origin = origin;
        this.state = state;
        this.local = local;
        this.data = data;
        this.draw = draw;
        this.time = time;
        this.age = age;
        this.dt = dt;
        this.input = input;
        this.width = width;
        this.height = height;
        this.focused = focused;
        this.sender = sender;
        this.modelRole = modelRole;
        this.visualRole = visualRole;
        this.modelView = modelView;
    }

    /**
     * True when any bit of mask is set in input. With input 18 (USE|JUMP), down(JUMP) gives 18 &
     * 16 = 16, true; down(SNEAK) gives 18 & 32 = 0, false; down(SNEAK | USE) is true because the
     * USE bit matches.
     */
    public boolean down(int mask) {
        return (input & mask) != 0;
    }

    /**
     * Forwards straight to the sender given at construction; what a command does is decided
     * entirely by that callback.
     */
    public void send(String command, class_2487 data) {
        sender.accept(command, data);
    }
}
