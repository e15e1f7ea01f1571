package dev.drasafen.game;

import dev.drasafen.DrasaFen;

import java.util.UUID;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1308;
import net.minecraft.class_1311;
import net.minecraft.class_1314;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_5134;
import net.minecraft.class_7923;

public final class DreamBody extends class_1314 {
    public static final class_1299<DreamBody> TYPE = class_2378.method_10230(class_7923.field_41177, DrasaFen.id("dream_body"),
            class_1299.class_1300.method_5903(DreamBody::new, class_1311.field_17715)
                    .method_5904().method_5901().method_17687(0.6f, 1.8f).method_27299(64).method_27300(1)
                    .method_5905("drasafen:dream_body"));
    private static final class_2940<String> OWNER = class_2945.method_12791(DreamBody.class, class_2943.field_13326);
    /**
     * Tickets are keyed by a UUID compared with UUID::compareTo, and 40 is passed as the last
     * argument of method_20628.
     */
    private static final class_3230<UUID> TICKET = class_3230.method_20628("imagine_dream_body", UUID::compareTo, 40);

    private class_3222 owner;
    /**
     * wish is the ticket key. When it is null, keepLoaded does nothing.
     */
    private UUID wish;
    private boolean released;

    public static void init() {
        // Registers method_26828's attributes for TYPE.
        FabricDefaultAttributeRegistry.register(TYPE, class_1308.method_26828());
    }

    public DreamBody(class_1299<? extends DreamBody> type, class_1937 level) {
        super(type, level);
        method_5977(true);
    }

    DreamBody(class_3222 owner, UUID wish) {
        this(TYPE, owner.method_37908());
        this.owner = owner;
        this.wish = wish;
        // OWNER stores the owner's method_5845 string in field_6011, so ownerId works even where
        // owner is null.
        field_6011.method_12778(OWNER, owner.method_5845());
        method_5808(owner.method_23317(), owner.method_23318(), owner.method_23321(), owner.method_36454(), 0.0f);
        // The name text is the owner's profile name followed by " · dreaming".
        method_5665(class_2561.method_43470(owner.method_7334().getName() + " · dreaming"));
        method_5880(true);
        method_5937(owner.method_6068() == class_1306.field_6182);
        method_5875(owner.method_5740());
        // Each class_1304 slot receives method_7972 of the owner's stack, and each owner effect is
        // rebuilt as a new class_1293.
        for (class_1304 slot : class_1304.values()) method_5673(slot, owner.method_6118(slot).method_7972());
        method_5996(class_5134.field_23716).method_6192(owner.method_6063());
        for (class_1293 effect : owner.method_6026()) method_6092(new class_1293(effect));
        method_6033(owner.method_6032());
        method_6073(owner.method_6067());
        method_5855(owner.method_5669());
        method_20803(owner.method_20802());
        method_32317(owner.method_32312());
        method_5752().add("ic_dream_body");
        keepLoaded();
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(OWNER, "");
    }

    public UUID ownerId() {
        // If UUID.fromString rejects the stored text, ownerId returns the body's own method_5667
        // instead.
        try {
            return UUID.fromString(field_6011.method_12789(OWNER));
        } catch (IllegalArgumentException ignored) {
            return method_5667();
        }
    }

    UUID wish() { return wish; }
    class_3222 owner() { return owner; }

    /** Holds a chunk ticket so the body's chunk stays loaded while the owner is away. */
    void keepLoaded() {
        if (method_37908() instanceof class_3218 world && wish != null) {
            // The ticket is added at method_31476 with 2 and wish. The constructor calls this
            // after wish is set.
            world.method_14178().method_17297(TICKET, method_31476(), 2, wish);
        }
    }

    public boolean method_31746() { return false; }
    public boolean method_5822(boolean allowPassengers) { return false; }
    @Override
    public boolean method_5863() { return !released && super.method_5863(); }
    public boolean method_49108() { return !released; }
    protected void method_16080(class_3218 level, class_1282 source) {}
    protected void method_16078() {}
    public void method_5768() {
        // Calls owner.method_5768 only when an owner exists and DreamTrials.wakeFromBody returns
        // true.
        if (owner != null && DreamTrials.wakeFromBody(this)) owner.method_5768();
    }
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // Only an unreleased body with an owner and a finite, positive amount reaches
        // DreamTrials.hurtBody. NaN, infinite, zero or negative amounts return false.
        return !released && owner != null && Float.isFinite(amount) && amount > 0.0f
                && DreamTrials.hurtBody(this, source, amount);
    }
    public void method_6005(double strength, double x, double z) {
        // After release, and only while owner.method_5805 holds, knockback is passed on to the
        // owner. Before release it does nothing.
        if (released && owner != null && owner.method_5805()) owner.method_6005(strength, x, z);
    }

    void release() {
        // released is set first, so it is already true when method_31472 runs.
        released = true;
        method_31472();
    }
}
