/*
 * Renders discoveries through every renderer the client entrypoint registers and counts the
 * vertices they emit. Recorder takes the place of the vertex consumer provider, keeping each
 * vertex position per render layer. The checks cover items in two display modes with a balanced
 * matrix stack, a discovery block, robots, script bodies, particles, helmet layers and dream-body
 * arm widths. The held-frame checks confirm that a grip correction maps a tilted frame onto a
 * shape's canonical frame and that gun stances apply only in one case. One host serves all tests.
 */
package dev.drasafen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.HeldFrame;
import dev.drasafen.game.DiscoveryBlock;
import dev.drasafen.game.DreamBody;
import dev.drasafen.game.RobotEntity;
import dev.drasafen.game.ScriptBodyEntity;
import dev.drasafen.game.Stacks;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Host;
import host.HostLauncher;
import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.class_1068;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_572;
import net.minecraft.class_765;
import net.minecraft.class_811;
import net.minecraft.class_8685;
import net.minecraft.class_897;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The renderers the client entrypoint registers, drawing discoveries into the stand-in's recording buffers. */
class RenderPathsTest {
    /**
     * The light value passed unchanged to every render call.
     */
    static final int LIGHT = 15728880;
    static Host host;
    static class_310 client;

    @BeforeAll
    static void start() throws Exception {
        host = HostLauncher.start(Files.createTempDirectory("render-paths"));
        client = host.client();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void itemsBlocksRobotsAndBodiesDrawThroughTheirRegisteredRenderers() {
        // An 8×8×8 box part offset by 4 on x and z; it is the art of the three designs given
        // parts.
        String box = "{\"role\":\"body\",\"primitive\":\"box\",\"x\":4,\"y\":0,\"z\":4,\"w\":8,\"h\":8,\"d\":8,"
                + "\"ink\":1,\"uv\":[0,0,16,16],\"sideUv\":[0,0,16,16]}";
        List<Discovery> designs = List.of(design("Glow Shard", "material", "orb", null),
                design("Moss Slab", "block", "slab", null),
                design("Moss Pillar", "block", "pillar", "{\"parts\":[" + box + "]}"),
                design("Tin Helper", "robot", "wheels", null),
                design("Brass Walker", "robot", "legs", "{\"model\":true,\"parts\":[" + box + "]}"),
                design("Bent Wand", "tool", "wand", "{\"parts\":[" + box + "],\"held\":{\"grip\":[8,2,8],"
                        + "\"forward\":[0,1,0],\"up\":[0,0,1]}}"));
        // Each design is drawn in two class_811 modes, and each draw must emit vertices.
        for (Discovery d : designs)
            for (class_811 mode : List.of(class_811.field_4317, class_811.field_4322)) {
                Recorder drawn = new Recorder();
                class_4587 matrices = new class_4587();
                BuiltinItemRendererRegistry.INSTANCE.get(DrasaFen.ITEMS.get(d.family()))
                        .render(Stacks.create(d), mode, matrices, drawn, LIGHT, class_4608.field_21444);
                assertTrue(drawn.count() > 0, d.readableName() + " " + mode);
                // Any push without its pop would leave the top matrix different from identity.
                assertEquals(new Matrix4f(), matrices.method_23760().method_23761(), "the matrix stack is balanced");
            }

        Recorder block = new Recorder();
        DiscoveryBlock.Data data = new DiscoveryBlock.Data(new class_2338(1, 64, 1), DrasaFen.DISCOVERY_BLOCK.method_9564());
        // Moss Pillar is the design with art parts, drawn through the block entity renderer.
        data.discovery = designs.get(2);
        BlockEntityRendererRegistry.FACTORIES.get(DrasaFen.DISCOVERY_BE).create(null)
                .method_3569(cast(data), 0, new class_4587(), block, LIGHT, class_4608.field_21444);
        assertTrue(block.count() > 0);

        // One robot has procedural wheels art and the other uses model art, so both robot paths
        // are drawn.
        for (Discovery d : List.of(designs.get(3), designs.get(4))) {
            RobotEntity robot = new RobotEntity(DrasaFen.ROBOT, client.field_1687);
            robot.setDiscovery(d, host.player().method_5667());
            assertTrue(draw(DrasaFen.ROBOT, robot).count() > 0, d.readableName());
        }
        ScriptBodyEntity body = new ScriptBodyEntity(DrasaFen.SCRIPT_BODY, client.field_1687);
        // configure runs on the server thread with an empty class_2487.
        host.runOnServer(() -> {
            body.configure(designs.getFirst(), host.player(), new class_2487());
            return null;
        });
        assertTrue(draw(DrasaFen.SCRIPT_BODY, body).count() > 0);

        // An item particle of a discovery is a fragment of its art, drawn in its texture's batch.
        var particle = DiscoveryParticles.item(client.field_1687, designs.getFirst(), 0, 64, 0, 0, 0.1, 0);
        DiscoveryParticles.render(List.of(particle), new class_765(), client.field_1773.method_19418(), 0f);
        assertTrue(particle.method_3086());
    }

    @Test
    void aHelmetDrawsItsOverlayAndASlimOwnerGetsSlimArms() {
        JsonObject tree = Discovery.JSON.toJsonTree(design("Iron Crown", "armor", "head", null)).getAsJsonObject();
        // design() sets no traits, so the armor trait is added to the JSON before the Discovery is
        // parsed.
        tree.add("traits", JsonParser.parseString("{\"armor\":{\"slot\":\"head\",\"defense\":2,\"durability\":100}}"));
        Discovery helmet = Discovery.JSON.fromJson(tree, Discovery.class);
        // Armor items are registered under the family and slot joined, here "armor_head".
        ArmorRenderer renderer = ArmorRenderer.RENDERERS.get(DrasaFen.ITEMS.get("armor_head"));
        class_572<class_1309> worn = new class_572<>(client.method_31974().method_32072(class_5602.field_27577));
        Recorder drawn = new Recorder();
        renderer.render(new class_4587(), drawn, Stacks.create(helmet), host.player(), class_1304.field_6169, LIGHT, worn);
        // The head and its overlay layer, eight corners each.
        assertEquals(16, drawn.count(class_1921.method_25448(ArtCache.armor(helmet))));

        Set<Float> wide = null, slim = null;
        // Dream bodies are made until both kinds of owner have been seen; each new body brings its
        // own ownerId.
        while (wide == null || slim == null) {
            DreamBody body = new DreamBody(DreamBody.TYPE, client.field_1687);
            Set<Float> xs = draw(DreamBody.TYPE, body).xs();
            // The owner's model type is found through method_4648, and field_41122 counts as slim.
            if (class_1068.method_4648(body.ownerId()).comp_1629() == class_8685.class_7920.field_41122) slim = xs;
            else wide = xs;
        }
        // A wide arm spans 4 pixels (its inner edge 3 pixels off centre), a slim one 3.
        assertTrue(wide.contains(3 / 16f) && wide.contains(-3 / 16f), wide::toString);
        assertFalse(slim.contains(3 / 16f) || slim.contains(-3 / 16f), slim::toString);
    }

    @Test
    void heldFramesTurnTheGripOntoTheHandAndGunsTakeBothHands() {
        HeldFrame tilted = new HeldFrame(List.of(8f, 2f, 8f), List.of(0f, 1f, 0f), List.of(0f, 0f, 1f));
        // The correction must carry the tilted grip (8,2,8)/16 onto the canonical wand grip and
        // its forward (0,1,0) onto the canonical forward, to within 1e-5.
        Matrix4f correction = HeldFrames.correction("wand", tilted);
        HeldFrame canonical = HeldFrame.canonical("wand");
        Vector3f grip = correction.transformPosition(HeldFrames.vector(tilted.grip()).div(16f));
        assertTrue(grip.equals(HeldFrames.vector(canonical.grip()).div(16f), 1e-5f), grip::toString);
        Vector3f forward = correction.transformDirection(new Vector3f(0, 1, 0));
        assertTrue(forward.equals(HeldFrames.vector(canonical.forward()).normalize(), 1e-5f), forward::toString);

        Discovery gun = design("Spark Rifle", "weapon", "gun", null);
        Discovery sword = design("Spark Blade", "weapon", "sword", null);
        var holding = class_572.class_573.field_3410;
        // Only the (false, true) flags give a gun the field_3408 pose; other flags or a sword keep
        // the pose passed in.
        assertEquals(class_572.class_573.field_3408, GunArmPoses.stance(gun, holding, false, true));
        assertSame(holding, GunArmPoses.stance(gun, holding, false, false));
        assertSame(holding, GunArmPoses.stance(gun, holding, true, true));
        assertSame(holding, GunArmPoses.stance(sword, holding, false, true));
    }

    /** A design of the family and shape; art is its JSON, or null for procedural art. */
    static Discovery design(String name, String family, String shape, String art) {
        JsonObject json = new JsonObject();
        json.addProperty("version", 2);
        json.addProperty("id", Discovery.hash(name));
        json.addProperty("name", name.toLowerCase().replace(' ', '_'));
        json.addProperty("readableName", name);
        json.addProperty("family", family);
        json.addProperty("shape", shape);
        json.addProperty("detail", "antenna");
        json.add("parents", JsonParser.parseString("[{\"key\":\"minecraft:ice\",\"name\":\"ice\"},"
                + "{\"key\":\"minecraft:bread\",\"name\":\"bread\"}]"));
        if (art != null) {
            JsonObject design = JsonParser.parseString(art).getAsJsonObject();
            design.add("palette", JsonParser.parseString("[\"#000000\",\"#c08040\"]"));
            json.add("art", design);
        }
        return Discovery.JSON.fromJson(json, Discovery.class);
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }

    /** Draws the entity with the renderer registered for its type. */
    private static <E extends class_1297> Recorder draw(net.minecraft.class_1299<?> type, E entity) {
        // Factories are stored without the entity type parameter, so the cast restores it.
        class_5617<E> factory = cast(EntityRendererRegistry.FACTORIES.get(type));
        class_897<E> renderer = factory.create(new class_5617.class_5618(client.method_31974(), client.field_1772));
        Recorder drawn = new Recorder();
        renderer.method_3936(entity, 0f, 0f, new class_4587(), drawn, LIGHT);
        return drawn;
    }

    /** Records each vertex position by render layer. */
    static final class Recorder implements class_4597 {
        /**
         * LinkedHashMap keeps layers in the order they were first requested; each list is filled
         * by the consumer it hands out.
         */
        final Map<class_1921, List<Vector3f>> layers = new LinkedHashMap<>();

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            List<Vector3f> vertices = layers.computeIfAbsent(layer, unused -> new ArrayList<>());
            // Only method_22912 is overridden, so only vertex positions are recorded.
            return new class_4588() {
                @Override
                public class_4588 method_22912(float x, float y, float z) {
                    vertices.add(new Vector3f(x, y, z));
                    return this;
                }
            };
        }

        int count() {
            return layers.values().stream().mapToInt(List::size).sum();
        }

        int count(class_1921 layer) {
            // A layer that was never requested counts as zero.
            return layers.getOrDefault(layer, List.of()).size();
        }

        Set<Float> xs() {
            // Distinct x values from all layers together, which the arm-width test compares.
            Set<Float> xs = new HashSet<>();
            layers.values().forEach(vertices -> vertices.forEach(v -> xs.add(v.x)));
            return xs;
        }
    }
}
