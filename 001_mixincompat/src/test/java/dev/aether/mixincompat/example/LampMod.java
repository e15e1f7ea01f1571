package dev.aether.mixincompat.example;

import java.util.function.Function;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;

/** The example mod's own code: it reaches the lamp's private field through the accessor mixin. */
public final class LampMod implements Function<Object, String> {
    @Override
    public String apply(Object lamp) {
        LampAccessor accessor = (LampAccessor) lamp;
        int before = accessor.getWatts();
        accessor.setWatts(before * 2);
        return "watts " + before + " -> " + accessor.getWatts() + " through LampAccessor";
    }
}

@Mixin(Lamp.class)
abstract class LampMixin {
    @Shadow
    private int watts;

    /**
     * @author example
     * @reason shows an overwrite reading a shadowed field
     */
    @Overwrite
    public String name() {
        return "lamp@" + watts + "W";
    }

    @ModifyConstant(method = "brightness", constant = @Constant(intValue = 10))
    private int brighter(int original) {
        return original * 3;
    }

    @Redirect(method = "describe", at = @At(value = "INVOKE", target = "Ldev/aether/mixincompat/example/Lamp;units(I)Ljava/lang/String;"))
    private String approximate(int watts) {
        return "~" + watts + " watts";
    }
}

@Mixin(Lamp.class)
interface LampAccessor {
    @Accessor
    int getWatts();

    @Accessor
    void setWatts(int watts);
}
