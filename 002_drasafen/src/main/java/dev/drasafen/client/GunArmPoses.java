/*
 * Supplies a fixed third-person display transform for gun assemblies, and an arm stance that
 * replaces the native pose field_3410 with field_3408 for two-handed guns. The stance changes only
 * when the other hand is empty and the item is not in use; every other case keeps the native pose.
 */
package dev.drasafen.client;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.GunHandling;

import net.minecraft.class_572;
import net.minecraft.class_804;

import org.joml.Vector3f;

public final class GunArmPoses {
    public static final class_804 THIRD_PERSON_ASSEMBLY = new class_804(
            new Vector3f(-90, 180, 0),
            new Vector3f(0, 0.109375f, 0.09375f),
            new Vector3f(0.75f));

    public static class_572.class_573 stance(Discovery item,
                                            class_572.class_573 nativePose,
                                            boolean usingItem,
                                            boolean otherHandEmpty) {
        if (!GunHandling.twoHanded(item) || !otherHandEmpty || usingItem
                || nativePose != class_572.class_573.field_3410) return nativePose;
        return class_572.class_573.field_3408;
    }

    private GunArmPoses() {}
}
