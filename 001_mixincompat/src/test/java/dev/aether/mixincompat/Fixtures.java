/*
 * Defines small target classes together with the mixins, accessor interfaces and mod code that
 * exercise the compat layer against them. Each target method returns a known value from simple
 * arithmetic or strings, so the result shows which handler ran. The mixins cover overwrites,
 * shadow fields and methods, and sidecar fields. They also cover constant changes with and without
 * slices, redirects, argument changes and MixinExtras wrappers. Accessors and invokers on instance
 * and static members, constructor targets and unload are covered too.
 */
package dev.aether.mixincompat;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.Function;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Stand-ins for game classes, the targets of the test mods' mixins below. Each job has its own
 * target, because sites are shared by key across the whole JVM.
 */
public final class Fixtures {
    private Fixtures() {}

    /** All greeters are equal, as values may be, yet each keeps its own count. */
    public static class Greeter {
        private final String greeting = "hello";

        public String greet(String who) {
            return greeting + " " + who;
        }

        /**
         * calls 1 gives ".", and calls 3 gives "!!!".
         */
        private String mark(int calls) {
            return calls > 1 ? "!".repeat(calls) : ".";
        }

        public int score(int x) {
            return x;
        }

        @Override
        public boolean equals(Object other) {
            // With every greeter equal and sharing hash 0, a map keyed by equality would give all
            // greeters one count; only identity keys keep them apart.
            return other instanceof Greeter;
        }

        @Override
        public int hashCode() {
            return 0;
        }
    }

    public static class Meter {
        public int reading(int x) {
            return x * 3;
        }

        public int sliced(int x) {
            // x = 2 returns 6 + 6 = 12. With nineAfterMark, whose slice starts at mark(), only the
            // second 3 becomes 9, giving 6 + 18 = 24.
            int a = x * 3;
            mark();
            return a + x * 3;
        }

        public int sel(String s) {
            // "abc" gives 12, or 30 once ten replaces the 4.
            return s.length() * 4;
        }

        public int helped(int x) {
            // x = 2 gives 12; with twelve, the 6 becomes twice(6) = 12, giving 24.
            return x * 6;
        }

        public static void mark() {}
    }

    public static class Shop {
        public int add(int a, int b) {
            return a + b;
        }

        public static String join(String a, String b) {
            return a + "/" + b;
        }

        public int redirected() {
            // Gives 3, or 1 * 2 * 10 = 20 with the times redirect.
            return add(1, 2);
        }

        public int argged() {
            // Gives 9, or 40 + 5 = 45 once tenfold changes argument 0.
            return add(4, 5);
        }

        public int expression() {
            // Gives 5, or 500 with hundredfold.
            return add(2, 3);
        }

        public String staticArg() {
            // Gives "a/b", or "a/B" once upper changes argument 1.
            return join("a", "b");
        }

        public int modifiedArgs() {
            // Gives 32, or 2 + 3 = 5 once shrink divides argument 1 by 10.
            return add(2, 30);
        }

        public int wrapped(int x) {
            // x = 1 gives 11, or 11 * 2 + 1 = 23 with doubled.
            return add(x, 10);
        }
    }

    /** All vaults are equal, as values may be, yet each keeps its own secret. */
    public static class Vault {
        private static int built = 2;
        private int secret = 7;

        public Vault() {}

        private Vault(int secret) {
            this.secret = secret;
        }

        private String open(String key) {
            return "opened with " + key + " at " + secret;
        }

        private static int build(int more) {
            // Adds to the static counter and returns the new total: starting from 2, build(1)
            // returns 3.
            return built += more;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Vault;
        }

        @Override
        public int hashCode() {
            return 0;
        }
    }

    public static class Clock {
        public int hour() {
            return 3;
        }
    }

    public static class Bell {
        public int ring() {
            return 1;
        }
    }

    public static class Dial {
        private int turns = 2;

        public String name() {
            return "dial";
        }

        public int level() {
            return turns * 5;
        }
    }
}

@Mixin(Fixtures.Greeter.class)
abstract class GreeterMixin {
    @Shadow
    private String greeting;
    private int calls;

    @Shadow
    abstract String mark(int calls);

    /**
     * @author test
     * @reason reads a shadowed field and keeps its own count per greeter
     */
    @Overwrite
    public String greet(String who) {
        calls++;
        // On a fresh greeter, greet("bob") returns "HELLO bob #1." and then "HELLO bob #2!!".
        // greeting is read from the greeter, calls comes from its sidecar, and mark(calls) goes
        // through the generated shadow helper.
        return greeting.toUpperCase() + " " + who + " #" + calls + mark(calls);
    }

    /**
     * @author test
     * @reason four locals appear at once, so javac writes a full frame naming this class
     */
    @Overwrite
    public int score(int x) {
        // x = 1 returns 4, and x = 0 returns 0.
        int a = x, b = a + 1, c = b + 1, d = c + 1;
        if (x > 0) x = d;
        return x;
    }
}

@Mixin(Fixtures.Meter.class)
abstract class MeterMixin {
    @ModifyConstant(method = "readingAlias", constant = @Constant(intValue = 3))
    private int four(int original) {
        return original + 1;
    }

    @ModifyConstant(method = "sliced", constant = @Constant(intValue = 3),
            slice = @Slice(from = @At(value = "INVOKE", target = "Ldev/aether/mixincompat/Fixtures$Meter;mark()V")))
    private int nineAfterMark(int original) {
        return 9;
    }

    @ModifyConstant(method = "sel(Ljava/lang/String;)I", constant = @Constant(intValue = 4))
    private int ten(int original) {
        return 10;
    }

    @ModifyConstant(method = "helped", constant = @Constant(intValue = 6))
    private int twelve(int original) {
        // twice is an own method called from a handler, so the rewriter turns it into a static
        // method that takes the target first.
        return twice(original);
    }

    private int twice(int value) {
        return value * 2;
    }
}

@Mixin(Fixtures.Shop.class)
abstract class ShopMixin {
    @Redirect(method = "redirected", at = @At(value = "INVOKE", target = "Ldev/aether/mixincompat/Fixtures$Shop;add(II)I"))
    private int times(Fixtures.Shop shop, int a, int b) {
        return a * b * 10;
    }

    @ModifyArg(method = "argged", at = @At(value = "INVOKE", target = "Ldev/aether/mixincompat/Fixtures$Shop;add(II)I"), index = 0)
    private int tenfold(int a) {
        return a * 10;
    }

    @ModifyExpressionValue(method = "expression", at = @At(value = "INVOKE", target = "Ldev/aether/mixincompat/Fixtures$Shop;add(II)I"))
    private int hundredfold(int original) {
        return original * 100;
    }

    @ModifyArg(method = "staticArg", at = @At(value = "INVOKE",
            target = "Ldev/aether/mixincompat/Fixtures$Shop;join(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"), index = 1)
    private String upper(String b) {
        return b.toUpperCase();
    }

    @ModifyArgs(method = "modifiedArgs", at = @At(value = "INVOKE", target = "Ldev/aether/mixincompat/Fixtures$Shop;add(II)I"))
    private void shrink(Args args) {
        int b = args.get(1);
        // Argument 1 goes from 30 to 3.
        args.set(1, b / 10);
    }

    @WrapOperation(method = "wrapped", at = @At(value = "INVOKE", target = "Ldev/aether/mixincompat/Fixtures$Shop;add(II)I"))
    private int doubled(Fixtures.Shop shop, int a, int b, Operation<Integer> original, int x) {
        return original.call(shop, a, b) * 2 + x;
    }

    /**
     * "common()" has no return type, so remapSelector returns it unchanged.
     */
    @Redirect(method = "redirected", at = @At(value = "INVOKE", target = "common()"))
    private int dropped(Fixtures.Shop shop, int a, int b) {
        return -1;
    }
}

@Mixin(Fixtures.Vault.class)
interface VaultAccess {
    @Accessor("secret")
    int secret();

    @Accessor("secret")
    void secret(int value);

    @Invoker("open(Ljava/lang/String;)Ljava/lang/String;")
    String callOpen(String key);

    @Invoker("<init>")
    Fixtures.Vault create(int secret);

    @Accessor("built")
    static int built() {
        // Reaching this body throws, so the call returns a value only if its body has been
        // replaced.
        throw new AssertionError();
    }

    @Invoker("build")
    static int callBuild(int more) {
        throw new AssertionError();
    }
}

/** The vault mod's own code, reaching the vault through its accessor. */
final class VaultUser implements Function<Object, String> {
    @Override
    public String apply(Object vault) {
        VaultAccess access = (VaultAccess) vault;
        access.secret(access.secret() + 1);
        // Evaluated left to right on a new vault, secret 7 becomes 8. The result reads "opened
        // with key at 8; new vault 3; built 2 then 3", with build(1) raising the static counter
        // from 2 to 3.
        return access.callOpen("key") + "; new vault " + ((VaultAccess) access.create(3)).secret()
                + "; built " + VaultAccess.built() + " then " + VaultAccess.callBuild(1);
    }
}

@Mixin(Fixtures.Clock.class)
abstract class ClockMixin {
    /**
     * @author test
     * @reason shows a target that was loaded before its mod
     */
    @Overwrite
    public int hour() {
        // Returns 12 in place of 3.
        return 12;
    }
}

@Mixin(Fixtures.Bell.class)
abstract class BellMixin {
    /**
     * @author test
     * @reason changes a class whose clean snapshot is then replayed
     */
    @Overwrite
    public int ring() {
        // Returns 2 in place of 1.
        return 2;
    }
}

@Mixin(Fixtures.Dial.class)
abstract class DialMixin {
    @Shadow
    private int turns;
    private int seen;

    /**
     * @author test
     * @reason shows an overwrite taken out again on unload
     */
    @Overwrite
    public String name() {
        return "DIAL";
    }

    @ModifyConstant(method = "level", constant = @Constant(intValue = 5))
    private int counted(int original) {
        // turns is shadowed from the dial, and seen lives in a sidecar. The first level() call
        // sets seen to 2 and gives 2 * 2 = 4; the next call gives 2 * 4 = 8.
        seen += turns;
        return seen;
    }
}

/** A target whose code is static and final, yet a mod's static accessor may set it. */
class Latch {
    /**
     * String.valueOf(1234) is not a constant expression, so the field is no compile-time constant
     * and is read at run time.
     */
    private static final String code = String.valueOf(1234);
}

@Mixin(Latch.class)
interface LatchAccess {
    @Accessor("code")
    static String code() {
        throw new AssertionError();
    }

    @Accessor("code")
    static void setCode(String code) {
        throw new AssertionError();
    }
}

/** The latch mod's own code, setting the latch's code through its accessor. */
final class LatchUser implements java.util.function.Supplier<String> {
    @Override
    public String get() {
        // Writes "4321" through the static setter, then reads it back.
        LatchAccess.setCode("4321");
        return LatchAccess.code();
    }
}

class Torch {
    public int glow(int x) {
        return x + 1;
    }
}

/** Calls the method it overrides through super. */
class Lantern extends Torch {
    @Override
    public int glow(int x) {
        // Returns 100, so dynamic dispatch of glow on a lantern never reaches Torch.glow.
        return 100;
    }

    public int inherited(int x) {
        // This is an INVOKESPECIAL of Torch.glow. x = 2 gives 3, or 21 once tenfold changes the
        // argument; the ModifyArg target names Torch, the call's owner.
        return super.glow(x);
    }
}

/** Its constructor hands a constant and a call on to this(...) before the tank exists. */
class Tank {
    final int size;

    Tank() {
        // Gives size 4. With both TankMixin handlers, 4 becomes 8 and max is replaced by a sum,
        // giving 8 + 1 = 9.
        this(Math.max(4, 1));
    }

    Tank(int size) {
        this.size = size;
    }
}

@Mixin(Lantern.class)
abstract class LanternMixin {
    @ModifyArg(method = "inherited", at = @At(value = "INVOKE", target = "Ldev/aether/mixincompat/Torch;glow(I)I"), index = 0)
    private int tenfold(int x) {
        return x * 10;
    }
}

@Mixin(Tank.class)
abstract class TankMixin {
    @ModifyConstant(method = "<init>()V", constant = @Constant(intValue = 4))
    private static int doubled(int original) {
        return original * 2;
    }

    @Redirect(method = "<init>()V", at = @At(value = "INVOKE", target = "Ljava/lang/Math;max(II)I"))
    private static int sum(int a, int b) {
        return a + b;
    }
}
