/*
 * Returns fixed reference text for program authors. After a heading, each fully qualified class
 * name is followed by public signatures of that class, written with fully qualified parameter and
 * return types. The text is never checked against the installed classes by this code, so every
 * line must be kept accurate by hand.
 */
package dev.drasafen.core;

/** The handful of exact Minecraft 1.21.1 signatures nearly every program needs. */
public final class JavaSignatures {
    private JavaSignatures() {}

    public static String common() {
        // Each class line owns the method lines below it up to the next class line, so a new
        // signature must go under its owning class, or readers will attribute it to the wrong
        // type. The string ends with a newline, so it can be joined to other instruction blocks
        // without a separator.
        return "COMMON SIGNATURES (official names):\n"
                + "net.minecraft.world.entity.Entity\n"
                + "public net.minecraft.world.phys.Vec3 position()\n"
                + "public net.minecraft.core.BlockPos blockPosition()\n"
                + "public net.minecraft.world.level.Level level()\n"
                + "public void setDeltaMovement(net.minecraft.world.phys.Vec3)\n"
                + "public net.minecraft.world.phys.Vec3 getDeltaMovement()\n"
                + "public void discard()\n"
                + "net.minecraft.world.entity.LivingEntity\n"
                + "public float getHealth()\n"
                + "public void setHealth(float)\n"
                + "public boolean hurt(net.minecraft.world.damagesource.DamageSource, float)\n"
                + "public boolean addEffect(net.minecraft.world.effect.MobEffectInstance)\n"
                + "net.minecraft.server.level.ServerLevel\n"
                + "public boolean addFreshEntity(net.minecraft.world.entity.Entity)\n"
                + "public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T, double, double, double, int, double, double, double, double)\n"
                + "net.minecraft.world.level.Level\n"
                + "public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos)\n"
                + "public boolean setBlock(net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState, int)\n"
                + "public void playSound(net.minecraft.world.entity.player.Player, net.minecraft.core.BlockPos, net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundSource, float, float)\n"
                + "net.minecraft.network.chat.Component\n"
                + "public static net.minecraft.network.chat.MutableComponent literal(java.lang.String)\n"
                + "net.minecraft.world.entity.player.Player\n"
                + "public void displayClientMessage(net.minecraft.network.chat.Component, boolean)\n";
    }
}
