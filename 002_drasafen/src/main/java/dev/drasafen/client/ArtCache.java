/*
 * Caches textures registered from generated Discovery art, keyed by each discovery's art key plus
 * a suffix for the use: _icon, _tile, _armor, _armor_glow, _cubes and _cubes_glow. texture, armor
 * and armorCubes each look in TEXTURES first and refresh the entry's tick on a hit. On a miss they
 * build pixels, register them with the client texture manager and record an Entry. tick() must be
 * called regularly: it advances the shared counter and destroys textures left unused too long,
 * while clear() drops everything tracked at once. Icon entries also carry silhouette edges
 * computed from the same pixels.
 */
package dev.drasafen.client;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.ArmorCubes;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.ProceduralArt;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_630;

/** Turns generated element art into reusable GPU textures, and evicts the ones left unused. */
public final class ArtCache {
    /** Silhouette segment in normalized texture space with y measured from the bottom. */
    public record Edge(float x0, float y0, float x1, float y1, int direction, int color) {}

    /**
     * Keeps the registered id, the tick of last use, and the silhouette edges, which stay empty
     * for every kind except icons.
     */
    private record Entry(class_2960 texture, long tick, List<Edge> edges) {}

    /**
     * Access-ordered, so each get or put moves a key to the end; tick() walks it to evict by age,
     * and its size is checked against LIMIT before anything new is registered.
     */
    private static final LinkedHashMap<String, Entry> TEXTURES = new LinkedHashMap<>(128, 0.75f, true);
    private static final int LIMIT = 512;
    /**
     * Counter advanced once per tick() call; entries stamp it when created and on every hit.
     */
    private static long tick;
    /**
     * white and fallback are registered lazily and never stored in TEXTURES, so neither tick() nor
     * clear() destroys them.
     */
    private static class_2960 fallback;
    private static class_2960 white;

    /**
     * Identity map from Discovery object to its art key, so artKey runs once per instance; it is
     * emptied wholesale once it grows past LIMIT.
     */
    private static final Map<Discovery, String> KEYS = new IdentityHashMap<>();

    private static String key(Discovery discovery) {
        if (KEYS.size() > LIMIT) KEYS.clear();
        return KEYS.computeIfAbsent(discovery, Discovery::artKey);
    }

    /**
     * Returns a 16x16 opaque white texture, registered on the first call and reused afterwards.
     */
    public static class_2960 solid() {
        if (white == null) {
            white = DrasaFen.id("generated/solid");
            int[] pixels = new int[16 * 16];
            Arrays.fill(pixels, 0xFFFFFFFF);
            register(white, pixels);
        }
        return white;
    }

    /**
     * On a hit the entry is re-put with the current tick. On a miss with LIMIT entries already
     * cached, the shared fallback comes back and nothing is cached. Otherwise the pixels come from
     * the discovery's own art raster when it has one, else from ProceduralArt.
     */
    public static class_2960 texture(Discovery discovery, boolean tile) {
        String key = key(discovery) + (tile ? "_tile" : "_icon");
        Entry existing = TEXTURES.get(key);
        if (existing != null) {
            TEXTURES.put(key, new Entry(existing.texture, tick, existing.edges));
            return existing.texture;
        }
        if (TEXTURES.size() >= LIMIT) return fallback();

        int[] pixels = discovery.art() == null
                ? ProceduralArt.pixels(discovery, tile) : discovery.art().raster(tile);
        class_2960 id = DrasaFen.id("generated/" + key);
        register(id, pixels);
        // Tiles get an empty edge list, since silhouettes are only read from the _icon key.
        TEXTURES.put(key, new Entry(id, tick, tile ? List.of() : edges(pixels)));
        return id;
    }

    /** Outline edges of the icon art; registers the icon texture first if needed. */
    public static List<Edge> silhouette(Discovery discovery) {
        // Called for its side effect of creating or refreshing the icon entry; when the cache is
        // full texture() returns the fallback without an entry, so the lookup finds nothing and an
        // empty list is returned.
        texture(discovery, false);
        Entry entry = TEXTURES.get(key(discovery) + "_icon");
        return entry == null ? List.of() : entry.edges;
    }

    /** The skin-layer texture a generated element wears, or its icon when no armor texture fits. */
    public static class_2960 armor(Discovery discovery) {
        String key = key(discovery) + "_armor";
        Entry existing = TEXTURES.get(key);
        // On a hit the matching _glow entry is touched too, so base and overlay age together.
        if (existing != null) {
            TEXTURES.put(key, new Entry(existing.texture, tick, existing.edges));
            touch(key + "_glow");
            return existing.texture;
        }
        // Without an armor texture, or with the cache full, the icon texture stands in.
        if (discovery.art() == null || discovery.art().armorTexture() == null
                || TEXTURES.size() >= LIMIT) return texture(discovery, false);
        class_2960 id = DrasaFen.id("generated/" + key);
        // The armor texture is Base64-encoded image data; the decoded image is closed when the
        // block ends, whichever branch returns.
        try (class_1011 source = class_1011.method_4309(new ByteArrayInputStream(
                Base64.getDecoder().decode(discovery.art().armorTexture())))) {
            // A 128x128 image is split in half: rows 0..63 become the base layer and rows 64..127
            // the glow layer at y minus 64. lit records whether any overlay pixel has a nonzero
            // top byte.
            if (source.method_4307() == 128 && source.method_4323() == 128) {
                class_1011 base = new class_1011(128, 64, true);
                class_1011 glow = new class_1011(128, 64, true);
                boolean lit = false;
                for (int y = 0; y < 64; y++) for (int x = 0; x < 128; x++) {
                    base.method_4305(x, y, source.method_4315(x, y));
                    int overlay = source.method_4315(x, y + 64);
                    glow.method_4305(x, y, overlay);
                    lit |= overlay >>> 24 != 0;
                }
                class_310.method_1551().method_1531().method_4616(id, new class_1043(base));
                TEXTURES.put(key, new Entry(id, tick, List.of()));
                // The glow texture is registered only when lit; otherwise its image is closed and
                // armorGlow() returns null for this discovery.
                if (lit) {
                    class_2960 glowId = DrasaFen.id("generated/" + key + "_glow");
                    class_310.method_1551().method_1531().method_4616(glowId, new class_1043(glow));
                    TEXTURES.put(key + "_glow", new Entry(glowId, tick, List.of()));
                } else {
                    glow.close();
                }
                return id;
            }
            // Any other size above 32 on either side is not mapped and falls back to the icon.
            if (source.method_4307() > 32 || source.method_4323() > 32) return texture(discovery, false);

            // Small images are tiled opaquely over the 64x32 skin layout.
            class_1011 mapped = new class_1011(64, 32, false);
            // Coordinates wrap with modulo, so a 16x8 image repeats 4 times across and 4 times
            // down: skin pixel (20, 10) reads source pixel (4, 2). The top byte is forced to 0xFF.
            for (int y = 0; y < 32; y++) for (int x = 0; x < 64; x++) {
                mapped.method_4305(x, y, source.method_4315(x % source.method_4307(),
                        y % source.method_4323()) | 0xFF000000);
            }
            class_310.method_1551().method_1531().method_4616(id, new class_1043(mapped));
            TEXTURES.put(key, new Entry(id, tick, List.of()));
            return id;
        } catch (Exception ignored) {
            return texture(discovery, false);
        }
    }

    /**
     * glow is null when the painted glow atlas has no nonzero pixel; bones lists bone names in the
     * order cubes first used them.
     */
    public record Worn(class_2960 texture, class_2960 glow, class_630 root, List<String> bones) {}

    /**
     * Models share the _cubes key of their texture entry, and tick() drops a model when that entry
     * is evicted. BROKEN holds keys whose build threw, so they are not retried; it is emptied once
     * past 256 keys.
     */
    private static final Map<String, Worn> WORN = new HashMap<>();
    private static final Set<String> BROKEN = new HashSet<>();

    /** The worn cube model, or null when a design is missing or fails to build. */
    public static Worn armorCubes(Discovery discovery) {
        if (discovery.art() == null || discovery.art().armorCubes() == null
                || discovery.art().armorCubes().isEmpty()) return null;
        String key = key(discovery) + "_cubes";
        if (BROKEN.contains(key)) return null;
        Entry existing = TEXTURES.get(key);
        Worn worn = WORN.get(key);
        // A cached model is returned only while both its texture entry and its model survive.
        if (existing != null && worn != null) {
            TEXTURES.put(key, new Entry(existing.texture, tick, existing.edges));
            touch(key + "_glow");
            return worn;
        }
        // Two slots are kept free because a build may add both a base and a glow entry.
        if (TEXTURES.size() >= LIMIT - 2) return null;
        try {
            List<ArmorCubes.Cube> cubes = discovery.art().armorCubes();
            // atlas[0] is the base atlas and atlas[1] the glow atlas, both registered below as
            // 256x256.
            int[][] atlas = ArmorCubes.paint(cubes, discovery.art().palette());

            class_5609 mesh = new class_5609();
            class_5610 root = mesh.method_32111();
            Map<String, class_5610> parts = new LinkedHashMap<>();
            int n = 0;
            // Each cube goes under a child part named after its bone, created on first use with a
            // default transform. Cube parts are named c0, c1 and so on with one counter across all
            // bones, so names never collide.
            for (ArmorCubes.Baked b : ArmorCubes.bake(cubes)) {
                class_5610 bone = parts.computeIfAbsent(b.bone(), name -> root.method_32117(name,
                        class_5606.method_32108(), class_5603.field_27701));
                bone.method_32117("c" + n++, class_5606.method_32108().method_32101(b.u(), b.v())
                        .method_32106(b.mirror()).method_32097(b.ox(), b.oy(), b.oz(), b.w(), b.h(), b.d()),
                        class_5603.method_32091(b.px(), b.py(), b.pz(),
                                b.pitch(), b.yaw(), b.roll()));
            }
            class_630 model = class_5607.method_32110(mesh, 128, 128).method_32109();

            class_2960 id = DrasaFen.id("generated/" + key);
            registerArgb(id, atlas[0], 256);
            TEXTURES.put(key, new Entry(id, tick, List.of()));
            class_2960 glowId = null;
            if (java.util.stream.IntStream.of(atlas[1]).anyMatch(c -> c != 0)) {
                glowId = DrasaFen.id("generated/" + key + "_glow");
                registerArgb(glowId, atlas[1], 256);
                TEXTURES.put(key + "_glow", new Entry(glowId, tick, List.of()));
            }
            worn = new Worn(id, glowId, model, List.copyOf(parts.keySet()));
            WORN.put(key, worn);
            return worn;
        } catch (RuntimeException e) {
            if (BROKEN.size() > 256) BROKEN.clear();
            BROKEN.add(key);
            DrasaFen.LOGGER.warn("Armor cubes for {} could not be built: {}",
                    discovery.name(), e.getMessage());
            return null;
        }
    }

    /**
     * Refreshes an entry's tick if present; missing keys are ignored.
     */
    private static void touch(String key) {
        Entry e = TEXTURES.get(key);
        if (e != null) TEXTURES.put(key, new Entry(e.texture, tick, e.edges));
    }

    /**
     * Same red/blue swap as register, but the size is passed in rather than derived, and the image
     * is created with its boolean flag set to true.
     */
    private static void registerArgb(class_2960 id, int[] pixels, int size) {
        class_1011 img = new class_1011(size, size, true);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            int c = pixels[y * size + x];
            img.method_4305(x, y, (c & 0xFF00FF00) | ((c >>> 16) & 0xFF) | ((c & 0xFF) << 16));
        }
        class_1043 texture = new class_1043(img);
        class_310.method_1551().method_1531().method_4616(id, texture);
    }

    /** The emissive overlay taken from the bottom half of a 128x128 armor texture, or null. */
    public static class_2960 armorGlow(Discovery discovery) {
        // The glow id sits under the armor key plus _glow, so this finds it only after armor() has
        // split a lit 128x128 texture and before tick() evicts it.
        Entry e = TEXTURES.get(key(discovery) + "_armor_glow");
        return e == null ? null : e.texture;
    }

    /**
     * Takes the image as square. Each nonzero pixel emits one edge per side that borders a zero
     * pixel or the image border: direction 0 left, 1 right, 2 top, 3 bottom. y is flipped so 0 is
     * the bottom; in a 16x16 image, row 0 spans y0 = 15/16 to y1 = 1.
     */
    private static List<Edge> edges(int[] pixels) {
        int size = (int) Math.sqrt(pixels.length);
        List<Edge> edges = new ArrayList<>();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int color = pixels[y * size + x];
                if (color == 0) continue;

                float x0 = x / (float) size;
                float x1 = (x + 1) / (float) size;
                float y0 = 1f - (y + 1) / (float) size;
                float y1 = 1f - y / (float) size;

                if (x == 0 || pixels[y * size + x - 1] == 0) {
                    edges.add(new Edge(x0, y0, x0, y1, 0, color));
                }
                if (x == size - 1 || pixels[y * size + x + 1] == 0) {
                    edges.add(new Edge(x1, y0, x1, y1, 1, color));
                }
                if (y == 0 || pixels[(y - 1) * size + x] == 0) {
                    edges.add(new Edge(x0, y1, x1, y1, 2, color));
                }
                if (y == size - 1 || pixels[(y + 1) * size + x] == 0) {
                    edges.add(new Edge(x0, y0, x1, y0, 3, color));
                }
            }
        }
        return List.copyOf(edges);
    }

    /**
     * Side length is the square root of the array length, so 256 pixels give a 16x16 image. Red
     * and blue bytes are swapped on the way in: 0xFF112233 is written as 0xFF332211.
     */
    private static void register(class_2960 id, int[] pixels) {
        int size = (int) Math.sqrt(pixels.length);
        class_1011 image = new class_1011(size, size, false);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            int argb = pixels[y * size + x];
            image.method_4305(x, y, (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF)
                    | ((argb & 0xFF) << 16));
        }
        class_1043 texture = new class_1043(image);
        class_310.method_1551().method_1531().method_4616(id, texture);
    }

    /**
     * Shared 16x16 placeholder used when the cache is full; registered once and never held in
     * TEXTURES.
     */
    private static class_2960 fallback() {
        if (fallback == null) {
            fallback = DrasaFen.id("generated/overflow");
            int[] pixels = new int[16 * 16];
            Arrays.fill(pixels, 0xFF9B83C5);
            register(fallback, pixels);
        }
        return fallback;
    }

    public static void tick() {
        tick++;
        for (Iterator<Map.Entry<String, Entry>> iterator = TEXTURES.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Entry> entry = iterator.next();
            Entry item = entry.getValue();
            // Entries idle for more than 600 ticks are destroyed. While more than 384 entries
            // (three quarters of LIMIT) remain, entries idle for more than 2 ticks go too; size is
            // re-read each step, so this stops once the count falls to 384.
            if (tick - item.tick > 600 || (TEXTURES.size() > LIMIT * 3 / 4 && tick - item.tick > 2)) {
                class_310.method_1551().method_1531().method_4615(item.texture);
                WORN.remove(entry.getKey());
                iterator.remove();
            }
        }
    }

    public static int size() {
        return TEXTURES.size();
    }

    public static void clear() {
        // BROKEN and the solid and fallback ids survive this.
        for (Entry item : TEXTURES.values()) class_310.method_1551().method_1531().method_4615(item.texture);
        TEXTURES.clear();
        KEYS.clear();
        WORN.clear();
    }
}
