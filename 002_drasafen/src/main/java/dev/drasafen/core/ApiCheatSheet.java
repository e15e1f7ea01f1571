/*
 * Builds a text block for authors that lists host entry points and the exact signatures of chosen
 * Minecraft members, then caches it. Each row of CLASSES names a class followed by member queries.
 * text() passes each row to JavaPrograms.describe, skips classes that do not resolve, and gives
 * both the full and a shortened description to an ApiReferenceText.Catalog seeded with
 * JavaSignatures.common(). The fixed HOST_TEXT goes after the header and before all class output.
 * The finished string is kept in cached, so later calls return it without describing any class
 * again.
 */
package dev.drasafen.core;

import dev.drasafen.runtime.JavaPrograms;

import java.util.Arrays;
import java.util.List;

/**
 * The small, always-present subset of the real Minecraft 1.21.1 API that authors
 * reach for constantly, described from the installed classes. Every other
 * member remains available through lookup_java.
 */
public final class ApiCheatSheet {
    /**
     * Never instantiated; every member is static.
     */
    private ApiCheatSheet() {
    }

    /**
     * Each row holds the fully qualified class name at index 0, and every later element is a
     * member query passed to describe. Queries are not checked against the class here, so a query
     * that matches nothing only changes what describe returns. Row order fixes the order of
     * sections in the output. Within a row, the first twelve queries also make up the shortened
     * description, so order inside a row matters too.
     */
    private static final String[][] CLASSES = {
            {"net.minecraft.world.entity.Entity", "position", "isAlive", "level", "isRemoved",
                    "getUUID", "teleport", "age", "uuid", "isSpectator", "getYRot", "alive", "setYRot",
                    "getXRot", "blockPosition"},
            {"net.minecraft.nbt.CompoundTag", "contains", "putLong", "getLong", "putInt", "getInt",
                    "putBoolean", "getDouble", "putDouble", "getBoolean", "uuid", "Long", "Uuid", "put", "remove"},
            {"net.minecraft.world.level.Level", "isChunkLoaded", "getGameTime", "setBlock",
                    "mayInteract", "noCollision", "getBlockState", "destroyBlock", "isInWorldBounds",
                    "time", "explode", "getMinY", "destroyBlockProgress", "random", "isAir"},
            {"net.minecraft.server.level.ServerLevel", "isChunkLoaded", "getEntity", "getGameTime",
                    "sendParticles", "time", "chunk", "getPlayers", "addFreshEntity", "getPlayerByUUID",
                    "mayInteract", "getServer", "noCollision", "getMinY", "getHeight"},
            {"net.minecraft.world.item.ItemStack", "set", "hurt", "copy", "component", "decrement",
                    "isOf", "get", "getOrDefault", "getItem", "count", "increment", "enchant", "name", "item"},
            {"net.minecraft.world.entity.player.Player", "inventory", "abilities", "isSpectator", "dropItem",
                    "getMainHandItem", "status", "spectator", "isCreative", "getItemInHand", "cooldown",
                    "sendAbilities", "hunger", "canHarvest", "sneak"},
            {"net.minecraft.world.entity.LivingEntity", "setHealth", "isDead", "health",
                    "walkAnimation", "hurt", "attribute", "isAlive",
                    "StatusEffect", "getItemBySlot", "statusEffect", "yBodyRot", "onDeath", "getHealth", "canSee"},
            {"net.minecraft.world.entity.Mob", "persistent", "navigation", "despawn", "setNoAi", "setPersistenceRequired",
                    "setTarget", "ai", "target", "isAlive", "look", "initialize", "lootTable", "getSensing", "AiDisabled"},
            {"net.minecraft.server.level.ServerPlayer", "teleport", "abilities", "level", "world", "camera",
                    "hurt", "isSpectator", "canModify", "inventory", "serverWorld", "giveItemStack",
                    "isAlive", "onDeath", "spectator"},
            {"net.minecraft.world.phys.Vec3", "multiply", "add", "normalize", "subtract", "length", "distance",
                    "crossProduct", "distanceTo",
                    "squared", "squaredDistance", "lengthSquared", "ZERO", "dotProduct", "distanceToSqr"},
            {"net.minecraft.world.effect.MobEffectInstance", "init", "getAmplifier", "getDuration",
                    "getEffectType", "particle",
                    "icon", "duration", "amplifier", "hidden", "ambient", "isAmbient", "isInvisible", "shouldShow"},
            {"net.minecraft.core.particles.ParticleTypes", "END_ROD", "FLAME", "EXPLOSION", "SMOKE",
                    "FLASH", "PORTAL", "ELECTRIC_SPARK", "ELECTRIC", "end_rod", "smoke", "SOUL_FIRE_FLAME",
                    "flame", "electric", "SOUL"},
            {"net.minecraft.world.entity.ai.attributes.AttributeInstance", "setBaseValue", "base",
                    "modifier", "getValue", "value",
                    "remove", "add", "setBase"},
            {"net.minecraft.world.phys.AABB", "expand", "stretch", "offset", "Box", "getCenter",
                    "minX", "maxX", "of", "contains", "contract", "minY", "minZ", "maxZ"},
            {"net.minecraft.world.effect.MobEffects", "SPEED", "RESISTANCE", "regeneration",
                    "SLOW_FALLING", "resistance", "STRENGTH", "SLOWNESS", "poison", "FIRE_RESISTANCE",
                    "luck", "nausea", "HASTE", "jump", "fire"},
            {"net.minecraft.core.component.DataComponents", "attribute", "UNBREAKABLE", "TOOL", "custom",
                    "ENCHANT", "unbreakable", "CUSTOM", "ATTRIBUTE", "ATTRIBUTE_MODIFIERS", "item_name",
                    "MAX_STACK_SIZE", "FIRE", "REPAIR", "custom_data"},
            {"net.minecraft.server.MinecraftServer", "getPlayerList", "level", "getOverworld", "world",
                    "getAllLevels", "pvp", "isPvpEnabled", "overworld", "isPlayer", "spawn", "playerManager",
                    "PlayerManager", "getTicks"},
            {"net.minecraft.world.level.block.state.BlockState", "isAir", "solid", "air", "isOf",
                    "collision", "fluid", "isSolidBlock", "isSideSolidFullSquare", "getFluidState",
                    "replace", "getCollisionShape", "getHardness", "isIn", "getBlock"},
            {"net.minecraft.world.entity.player.Inventory", "insert", "offer", "insertStack",
                    "stack", "getStack", "main", "offerOrDrop", "setChanged", "size",
                    "empty", "drop", "selectedSlot", "offHand", "update"},
            {"net.minecraft.core.BlockPos", "ofFloored", "up", "down", "offset", "add", "asLong",
                    "getX", "iterate", "fromLong"},
            {"net.minecraft.world.entity.ai.navigation.PathNavigation", "stop", "moveTo", "isDone",
                    "startMoving", "findPath", "findPathTo", "getCurrentPath", "idle", "isValidPosition",
                    "path", "startMovingAlong", "setCan", "tick"},
            {"net.minecraft.world.entity.item.ItemEntity", "pickup", "stack", "owner", "discard", "age",
                    "delay", "thrower", "getStack", "setStack", "setToDefaultPickupDelay", "throw",
                    "fire", "hurt"},
            {"net.minecraft.world.entity.player.Abilities", "flying", "allow"},
            {"net.minecraft.core.Registry", "get", "getEntry", "entry", "getId", "stream", "entryOf",
                    "contains", "iterator", "getOrThrow", "iterateEntries", "iterate",
                    "id", "streamEntries"},
            {"net.minecraft.world.entity.EntityType", "LIGHTNING_BOLT", "ENDERMITE", "VEX", "CHICKEN",
                    "LIGHTNING", "spawn", "getSpawnGroup", "SMALL_FIREBALL", "HUSK", "PIG",
                    "COW", "SHEEP", "dimensions"}
    };

    /**
     * Hand-maintained host entry points, written out rather than discovered
     * from the Minecraft jar.
     */
    private static final String HOST_TEXT =
            "VERIFIED HOST ENTRY POINTS (fully qualified names; these signatures need no lookup):\n"
                    + "dev.drasafen.core.Discovery is the immutable definition in c.discovery. "
                    + "Its instance getters include String id(), String name(), String family(), String readableName().\n"
                    + "dev.drasafen.game.Stacks:\n"
                    + "  public static net.minecraft.world.item.ItemStack create(dev.drasafen.core.Discovery)\n"
                    + "  public static dev.drasafen.core.Discovery definition(net.minecraft.world.item.ItemStack)\n"
                    + "dev.drasafen.game.ScriptRuntime:\n"
                    + "  public static net.minecraft.nbt.CompoundTag state(net.minecraft.world.item.ItemStack)\n"
                    + "  public static void state(net.minecraft.world.item.ItemStack, net.minecraft.nbt.CompoundTag)\n"
                    + "dev.drasafen.runtime.BehaviorContext:\n"
                    + "  public dev.drasafen.game.ScriptBodyEntity createBody(net.minecraft.world.phys.Vec3, net.minecraft.world.phys.Vec3)\n"
                    + "  public dev.drasafen.game.ScriptBodyEntity createBody(java.lang.String, net.minecraft.world.phys.Vec3, net.minecraft.world.phys.Vec3)\n"
                    + "  public dev.drasafen.game.ScriptBodyEntity createBody(java.lang.String, net.minecraft.world.phys.Vec3, net.minecraft.world.phys.Vec3, boolean)\n"
                    + "  public dev.drasafen.game.RobotEntity createMob(net.minecraft.world.phys.Vec3)\n"
                    + "  public void openProcessor(net.minecraft.network.chat.Component, int inputSlot, int outputSlot, String progressKey, int totalTicks, java.util.function.Predicate<net.minecraft.world.item.ItemStack> acceptedInput)\n"
                    + "  public void openPanel(dev.drasafen.runtime.Panel panel)\n"
                    + "  public void openBrowser(net.minecraft.network.chat.Component title, String httpsUrl)\n"
                    + "  public void configureProcessor(int inputSlot, int outputSlot, net.minecraft.world.item.Item... acceptedInputs)\n"
                    + "openProcessor is a persistent host's dedicated input/output/progress menu, "
                    + "with no fuel slot. Keep progressKey updated in c.state. For placed processors "
                    + "call configureProcessor to persist the matching hopper role/filter policy. "
                    + "openInventory is ordinary storage, not a processing-machine UI.\n"
                    + "Stacks.definition returns null for a stack without a discovery. "
                    + "ScriptRuntime.state(stack) returns a copy; save edits with its state(stack, nbt) overload. "
                    + "The current host already exposes persisted c.state.\n"
                    + "A class-not-found result means that exact class is not installed. Use these real "
                    + "entry points instead of spending turns guessing factory or registry class names; "
                    + "other real APIs remain available through lookup_java.\n";

    /**
     * Holds the result of the first completed text() call and is null until then. Because it is
     * volatile, a string stored by one thread is visible to the others. Two threads that call
     * before it is set may both build the text, and the later write replaces the earlier one.
     */
    private static volatile String cached;

    /** Header, host entry points and the signatures of every class that could be described; cached. */
    public static String text() {
        // The field is read once into a local, so the null check and the return see the same
        // value.
        String value = cached;
        if (value != null) return value;
        StringBuilder out = new StringBuilder(
                "QUICK API REFERENCE: exact Minecraft 1.21.1 official signatures of the members authors use most; these need no lookup_java.\n");
        out.append(HOST_TEXT);
        // One catalog is shared across all rows and seeded with JavaSignatures.common(). Whatever
        // add returns for a row is what gets appended, so the catalog, not this loop, decides how
        // much of each description appears.
        ApiReferenceText.Catalog seen = new ApiReferenceText.Catalog(JavaSignatures.common());
        // Each row produces at most one section.
        for (String[] row : CLASSES) {
            // Drops the class name at index 0. The Abilities row gives the queries flying and
            // allow; the Entity row gives fourteen.
            List<String> queries = Arrays.asList(row).subList(1, row.length);
            // The full description, with every query of the row, is computed first, so a class
            // that fails costs one describe call instead of two.
            String descriptor = JavaPrograms.describe(row[0], queries);
            // A null result, or one starting with either failure prefix, skips the class entirely.
            // An uninstalled class then leaves no section while the other rows still print, and if
            // every row fails the text is just the header plus HOST_TEXT.
            if (descriptor == null || descriptor.startsWith("Class not found")
                    || descriptor.startsWith("Could not")) continue;
            // Shorter description of the first twelve members, cut to complete lines.
            String core = JavaPrograms.describe(row[0], queries.subList(0, Math.min(12, queries.size())));
            // The shortened text uses min(12, size) queries: the fourteen Entity queries give 12,
            // and the two Abilities queries give 2. The value 1400 is passed both to completeLines
            // for the shortened text and to add as its limit.
            out.append(seen.add(descriptor, ApiReferenceText.completeLines(core, 1400), 1400));
        }
        // The field is written only after the whole string is built, so no thread reads a partial
        // result.
        cached = out.toString();
        return cached;
    }
}
