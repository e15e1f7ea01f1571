package dev.aether.mixincompat;

import dev.aether.agent.AetherAgentMain;
import dev.aether.agent.api.AetherRuntimeHooks;
import dev.aether.mixincompat.example.MixinCompatExample;

import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Part 1's jobs through AetherMixinCompatMod's own calls, under the agent, as the mod-loading pipeline makes them. */
class MixinCompatTest {
    private static Instrumentation inst;

    /** The agent starts first, a class loads, then the host starts part 1 through its preLaunch entrypoint. */
    @BeforeAll
    static void startAgentAndPart1() {
        inst = ByteBuddyAgent.install();
        AetherAgentMain.agentmain(null, inst);
        Fixtures.class.getName();
        FabricLoader.getInstance().getEntrypoints("preLaunch", PreLaunchEntrypoint.class).forEach(PreLaunchEntrypoint::onPreLaunch);
    }

    /** Prepares, loads and activates a test mod made of the named classes of this package, with a refmap. */
    private static ClassLoader mod(String modId, String... classes) throws Exception {
        String config = "{\"package\": \"dev.aether.mixincompat\", \"refmap\": \"test.refmap.json\", \"mixins\": ["
                + Arrays.stream(classes).map(c -> "\"" + c + "\"").collect(Collectors.joining(", ")) + "]}";
        String refmap = "{\"mappings\": {\"dev/aether/mixincompat/MeterMixin\": "
                + "{\"readingAlias\": \"Ldev/aether/mixincompat/Fixtures$Meter;reading(I)I\"}}}";
        return MixinCompatExample.loadMod(modId, Map.of(modId + ".mixins.json", config, "test.refmap.json", refmap),
                MixinCompatTest.class.getClassLoader(), inst,
                Arrays.stream(classes).map(c -> "dev.aether.mixincompat." + c).toArray(String[]::new));
    }

    @Test
    void preLaunchRegistersTheBridgeAndImportsBootSnapshots() throws Exception {
        assertSame(AetherMixinCompatMod.getInstance(), AetherRuntimeHooks.getMixinCompatBridge());
        byte[] fileBytes = MixinCompatExample.classBytes(Fixtures.class.getName());
        // Imported at preLaunch, the agent's copy is the store's first one, so a later record is ignored.
        AetherClassSnapshotStore.getInstance().recordIfAbsent("dev/aether/mixincompat/Fixtures", new byte[1]);
        assertArrayEquals(fileBytes, AetherClassSnapshotStore.getInstance().getSnapshot("dev/aether/mixincompat/Fixtures"));
    }

    @Test
    void snapshotStoreKeepsTheCleanCopyThatReplayReweaves() throws Exception {
        AetherClassSnapshotStore store = AetherClassSnapshotStore.getInstance();
        String bell = "dev/aether/mixincompat/Fixtures$Bell";
        // The bell is not loaded yet: its bytes are read through the loader, and that first copy is kept.
        int held = store.size();
        byte[] loaded = store.getOrLoadSnapshot(bell, MixinCompatTest.class.getClassLoader());
        store.recordIfAbsent(bell, new byte[1]);
        assertEquals(held + 1, store.size());
        byte[] clean = MixinCompatExample.classBytes("dev.aether.mixincompat.Fixtures$Bell");
        assertArrayEquals(clean, loaded);
        mod("bell", "BellMixin");
        assertEquals(2, new Fixtures.Bell().ring());
        assertArrayEquals(clean, store.getSnapshot(bell));
        byte[] replayed = SnapshotReplayEngine.getInstance().replayFromCleanSnapshot(bell, MixinCompatTest.class.getClassLoader());
        assertTrue(new String(replayed, StandardCharsets.ISO_8859_1).contains("bootstrapOverwrite"));
        store.putSnapshot(bell, new byte[1]);
        assertArrayEquals(new byte[1], store.getSnapshot(bell));
    }

    @Test
    void overwriteReadsShadowFieldsAndKeepsOwnFieldsPerTarget() throws Exception {
        mod("greeter", "GreeterMixin");
        Fixtures.Greeter one = new Fixtures.Greeter();
        assertEquals("HELLO ann #1.", one.greet("ann"));
        assertEquals("HELLO bob #2!!", one.greet("bob"));
        // The slip: equal greeters shared one count.
        assertEquals("HELLO cy #1.", new Fixtures.Greeter().greet("cy"));
        // The slip: a handler with a full frame kept its old frames and failed to verify.
        assertEquals(4, new Fixtures.Greeter().score(1));
    }

    @Test
    void modifyConstantHonoursSliceAndOwnerlessSelectors() throws Exception {
        mod("meter", "MeterMixin");
        Fixtures.Meter meter = new Fixtures.Meter();
        // "readingAlias" names the method only through the refmap.
        assertEquals(8, meter.reading(2));
        // Only the constant after the slice's start, mark(), is changed: 1 * 3 + 9.
        assertEquals(12, meter.sliced(1));
        // The slip: "sel(Ljava/lang/String;)I" was cut at its first ';' and the plan dropped.
        assertEquals(20, meter.sel("ab"));
        // The slip: a handler calling the mixin's own method failed to verify.
        assertEquals(24, meter.helped(2));
    }

    @Test
    void redirectFamilyRunsEachHandlerAtItsSite() throws Exception {
        // The slip: the handler whose target "common()" is no member reference failed the whole mod.
        mod("shop", "ShopMixin");
        Fixtures.Shop shop = new Fixtures.Shop();
        assertEquals(20, shop.redirected());
        assertEquals(45, shop.argged());
        assertEquals(500, shop.expression());
        // The slips: a static call's first argument was taken for a receiver, a @ModifyArgs
        // handler was handed an Object[], and arguments captured after the Operation were taken
        // for its interface.
        assertEquals("a/B", shop.staticArg());
        assertEquals(5, shop.modifiedArgs());
        assertEquals(23, shop.wrapped(1));
    }

    @Test
    @SuppressWarnings("unchecked")
    void accessorAndInvokerProxiesReachPrivateMembers() throws Exception {
        ClassLoader loader = mod("vault", "VaultAccess", "VaultUser");
        var constructor = loader.loadClass("dev.aether.mixincompat.VaultUser").getDeclaredConstructor();
        constructor.setAccessible(true);
        Function<Object, String> user = (Function<Object, String>) constructor.newInstance();
        Fixtures.Vault vault = new Fixtures.Vault();
        WeakReference<Object> freed = new WeakReference<>(vault);
        // The invoker's selector "open(Ljava/lang/String;)Ljava/lang/String;" has no owner either.
        // The slips: the new vault, equal to the first, was given the first one's proxy, and the
        // static accessor and invoker ran their stubs.
        assertEquals("opened with key at 8; new vault 3; built 2 then 3", user.apply(vault));
        // The slip: the proxy cache held every vault it had seen.
        vault = null;
        for (long end = System.nanoTime() + 5_000_000_000L; freed.get() != null && System.nanoTime() < end; ) System.gc();
        assertNull(freed.get());
        // The slip: an interface that no config lists, as once its mod is unloaded, never resolved.
        AetherMixinCompatMod.getInstance().unloadModCompat("vault", inst);
        VaultAccess access = AccessorInvokerProxyFactory.createProxy(VaultAccess.class, new Fixtures.Vault());
        access.secret(9);
        assertEquals("opened with k at 9; 4", access.callOpen("k") + "; "
                + AccessorInvokerProxyFactory.createProxy(VaultAccess.class, access.create(4)).secret());
    }

    @Test
    void loadedTargetIsRetransformedByPrepare() throws Exception {
        Fixtures.Clock clock = new Fixtures.Clock();
        assertEquals(3, clock.hour());
        mod("clock", "ClockMixin");
        assertEquals(12, clock.hour());
    }

    @Test
    void unloadRevertsTheTargetAndDropsSidecars() throws Exception {
        mod("dial", "DialMixin");
        Fixtures.Dial dial = new Fixtures.Dial();
        assertEquals("DIAL", dial.name());
        // The constant 5 becomes the mixin's own running total of turns, kept per dial.
        assertEquals(4, dial.level());
        assertEquals(8, dial.level());
        AetherMixinCompatMod.getInstance().unloadModCompat("dial", inst);
        assertEquals("dial", dial.name());
        assertEquals(10, dial.level());
        // Loaded again, the mod starts from empty sidecars.
        mod("dial", "DialMixin");
        assertEquals(4, dial.level());
    }

    @Test
    @SuppressWarnings("unchecked")
    void staticAccessorSetsAStaticFinalField() throws Exception {
        var constructor = mod("latch", "LatchAccess", "LatchUser").loadClass("dev.aether.mixincompat.LatchUser").getDeclaredConstructor();
        constructor.setAccessible(true);
        // The slip: Field.set refused the static final field, setAccessible or not.
        assertEquals("4321", ((Supplier<String>) constructor.newInstance()).get());
    }

    @Test
    void superCallAndConstantBeforeThisCallAreWoven() throws Exception {
        // The slip: a super call was looked up in the class declaring it, so its site failed to link.
        mod("lantern", "LanternMixin");
        assertEquals(21, new Lantern().inherited(2));
        // The slip: the constant and the call handed to this(...) came with the tank that did not
        // exist yet, and the class failed to verify.
        mod("tank", "TankMixin");
        assertEquals(9, new Tank().size);
    }
}
