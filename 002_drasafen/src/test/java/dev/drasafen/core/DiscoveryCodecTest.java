/*
 * Checks Discovery and DiscoveryCodec. A fully populated creation must come back equal from
 * decode, from plain Discovery.JSON parsing and from the packet tree. decode must answer input
 * that is not a creation with null or an exception. The tests also cover the id hash, the
 * with-methods that copy only when a value changes, and the ability and art-key helpers. The
 * static creation builder is reused by other tests in the package.
 */
package dev.drasafen.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DiscoveryCodecTest {
    /** A creation with every part filled in, as the crafter makes them. */
    static Discovery creation(String name, String family, long created, String... tags) {
        // The id depends only on the name, so other tests can compute an id from a name alone, as
        // CatalogTest does for favourites.
        String id = Discovery.hash(name);
        VisualDesign art = new VisualDesign(List.of("#336699"), List.of("11", "1."), List.of(),
                List.of(new VisualDesign.Part("head", "box", 0, 0, 0, 16, 8, 16, 1, List.of(0, 0, 16, 16), null,
                        List.of(8f, 0f, 8f), null, false, 0)),
                true, new HeldFrame(List.of(4f, 4f, 8f), List.of(1f, 1f, 0f), List.of(-1f, 1f, 0f)), null,
                List.of(new ArmorCubes.Cube("head", -4, -8, -4, 8, 2, 8, 0, 0, 0, 1, true)));
        // The mob's drop points back at this same creation through a "discovery:" key.
        ItemTraits traits = new ItemTraits(new ItemTraits.Food(4, 2.5, false, 1.6, false, "minecraft:bowl"), null, null,
                null, new MobTraits("minecraft:zombie", null, "drops", true,
                        List.of(new MobTraits.Drop("discovery:" + id, 0.5, 1, 2))));
        ScriptProgram program = new ScriptProgram(2, "class A { boolean f(int a) { return a < 2 && a > 0; } }",
                "Right-click.", 1.0, List.of(0.5, 0.5, 0.5), null);
        // The second ingredient's key "ic:" plus id matches what d.ingredient().key() reports.
        return new Discovery(2, id, name, family, List.of(tags), List.of("Glows at night."), 1, "orb", "plain",
                "none", 0x336699, 0xFFCC00, 7L, 3,
                List.of(new Discovery.Ingredient("minecraft:stick", "stick", "vanilla", List.of("stick"), List.of(), 0,
                        "Stick", null, null), new Discovery.Ingredient("ic:" + id, name, family, List.of(), List.of(), 1,
                        name, null, null)),
                "model", created, name, "Stick and " + name, Map.of("tagline", "Bright."), art,
                new EquipmentStats("Authored.", 6, 1.6, 250), traits, program);
    }

    @Test
    void encodedCreationsReadBackThroughDecodeAndPlainJson() {
        Discovery d = creation("Lamp", "food", 1, "light");
        String encoded = DiscoveryCodec.encode(d);
        assertEquals(d, DiscoveryCodec.decode(encoded));
        // The client parses the same string with Discovery.JSON, and the journal gets a JSON tree.
        assertEquals(d, Discovery.JSON.fromJson(encoded, Discovery.class));
        // packet gives a JSON tree; serialising that tree again must parse back to the same
        // creation.
        assertEquals(d, Discovery.JSON.fromJson(Discovery.JSON.toJson(DiscoveryCodec.packet(d)), Discovery.class));
        // Source text is kept as is, not escaped into six-character sequences.
        assertTrue(encoded.contains("a < 2 && a > 0"));
        // The decoded art part reports parent -1.
        assertEquals(-1, DiscoveryCodec.decode(encoded).art().parts().getFirst().parent());
    }

    @Test
    void decodeRejectsWhatIsNotACreation() {
        // Empty text, an empty object, or an object with only id and family are answered with
        // null.
        assertNull(DiscoveryCodec.decode(""));
        assertNull(DiscoveryCodec.decode("{}"));
        assertNull(DiscoveryCodec.decode("{\"id\":\"" + Discovery.hash("x") + "\",\"family\":\"food\"}"));
        // Truncated JSON or a top-level array throws instead.
        assertThrows(RuntimeException.class, () -> DiscoveryCodec.decode("{\"id\":"));
        assertThrows(RuntimeException.class, () -> DiscoveryCodec.decode("[1,2]"));
    }

    @Test
    void hashIsLowercaseSha256Hex() {
        // The expected value is the SHA-256 digest of "abc" in lowercase hexadecimal.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Discovery.hash("abc"));
    }

    @Test
    void withersCopyOnlyWhenSomethingChanges() {
        Discovery d = creation("Lamp", "food", 1);
        // An equal program returns the very same instance, with no copy.
        assertSame(d, d.withProgram(new ScriptProgram(2, d.program().source(), "Right-click.", 1.0,
                List.of(0.5, 0.5, 0.5), null)));
        Discovery changed = d.withProgram(null);
        assertNotSame(d, changed);
        assertNull(changed.program());
        assertEquals(d.art(), changed.art());
        // New block traits keep the food and mob traits beside them.
        BlockTraits block = new BlockTraits("Stone.", "minecraft:stone", "minecraft:stone", 1.5f, 6, true, 0);
        Discovery built = d.withBlockTraits(block);
        assertEquals(block, built.blockTraits());
        assertEquals(d.traits().mob(), built.traits().mob());
        assertEquals(d.traits().food(), built.traits().food());
        // Setting block traits equal to the current ones also returns the same instance.
        assertSame(built, built.withBlockTraits(block));
    }

    @Test
    void abilitiesAndArtKeys() {
        Discovery d = creation("Lamp", "food", 1, "light");
        assertTrue(d.has("light"));
        assertFalse(d.has("heal"));
        assertEquals("ic:" + d.id(), d.ingredient().key());
        // A revised look gets a new texture name, always a valid resource path.
        assertTrue(d.artKey().matches("[a-z0-9_]+"));
        // Removing the art changes the art key, so a changed look never reuses an old texture
        // name.
        assertFalse(d.artKey().equals(d.withArt(null).artKey()));
    }
}
