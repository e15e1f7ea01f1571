/*
 * Captures the name of the reason passed to the mob's finalizeSpawn and keeps it in a per-mob
 * string exposed through WishSpawnOrigin. The save hook writes it under ic_wish_spawn_origin only
 * when it is non-empty. The load hook resets it, then accepts the stored text only if it names a
 * class_3730 constant, so a tag without a valid name leaves the origin empty.
 */
package dev.drasafen.mixin;

import dev.drasafen.game.Compat;
import dev.drasafen.game.WishSpawnOrigin;

import net.minecraft.class_1266;
import net.minecraft.class_1308;
import net.minecraft.class_1315;
import net.minecraft.class_2487;
import net.minecraft.class_3730;
import net.minecraft.class_5425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Remembers the spawn reason a mob was finalized with and saves it with the mob's data.
 */
@Mixin(class_1308.class)
public abstract class WishSpawnOriginMixin implements WishSpawnOrigin {

    /**
     * Stays empty until finalizeSpawn runs, and again after a load whose saved value was rejected.
     */
    @Unique
    private String drasafen$origin = "";

    @Override
    public String drasafen$spawnOrigin() {
        return drasafen$origin;
    }

    @Inject(method = "finalizeSpawn", at = @At("HEAD"))
    private void drasafen$rememberOrigin(
            class_5425 level,
            class_1266 difficulty,
            class_3730 reason,
            class_1315 spawnData,
            CallbackInfoReturnable<class_1315> cir) {
        // Recorded at HEAD, so a later finalizeSpawn call on the same mob overwrites it.
        drasafen$origin = reason.name();
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void drasafen$writeOrigin(class_2487 tag, CallbackInfo ci) {
        if (!drasafen$origin.isEmpty()) tag.method_10582("ic_wish_spawn_origin", drasafen$origin);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void drasafen$readOrigin(class_2487 tag, CallbackInfo ci) {
        // Cleared first so a rejected tag never keeps the previous value.
        drasafen$origin = "";
        String origin = Compat.getString(tag, "ic_wish_spawn_origin", "");
        // Strings over 32 characters are rejected before the enum lookup.
        if (origin.length() > 32) return;
        try {
            // valueOf accepts only exact constant names; anything else throws and is caught below.
            drasafen$origin = class_3730.valueOf(origin).name();
        } catch (IllegalArgumentException ignored) {
            // Absent or unknown values leave the origin empty.
        }
    }
}
