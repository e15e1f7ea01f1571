/*
 * Spawns and draws textured fragment particles for discovery blocks and items. remember snapshots
 * a discovery block's definition, shape, facing and tick before it is replaced, so that later
 * sound, hit and break handling can still find it for a short time. breaking spawns one fragment
 * at the face being hit, broken spawns a grid of fragments through each box of the shape, and item
 * spawns one fragment from the item art. Each fragment shows a small window of its Discovery's
 * raster, chosen by surface and cached per definition in PIXELS. render draws every visible
 * fragment in batches, one per texture. The static maps persist until clear is called.
 */
package dev.drasafen.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.drasafen.core.Discovery;
import dev.drasafen.core.ProceduralArt;
import dev.drasafen.core.VisualDesign;
import dev.drasafen.game.BlockPhysics;
import dev.drasafen.game.DiscoveryBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2498;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3940;
import net.minecraft.class_3965;
import net.minecraft.class_3999;
import net.minecraft.class_4184;
import net.minecraft.class_5878;
import net.minecraft.class_638;
import net.minecraft.class_703;
import net.minecraft.class_757;
import net.minecraft.class_765;

/** Hit and break fragments for discovery blocks, plus item fragments. */
public final class DiscoveryParticles {
    /**
     * Also bounds a single break: broken stops after 1024 / 8 = 128 fragments.
     */
    private static final int MAX_TRACKED_PARTICLES = 1024;
    /**
     * REMOVED keeps insertion order, so eviction drops the oldest position first. Putting a key
     * that already exists does not move it, so remembering the same position again does not
     * refresh its place in that order.
     */
    private static final int MAX_TRACKED_BLOCKS = 128;
    /**
     * Once PIXELS holds more than this many definitions, it is cleared completely rather than
     * trimmed.
     */
    private static final int MAX_PIXEL_ENTRIES = 128;
    /**
     * Distance in blocks that a hit fragment is pushed outward along the face normal.
     */
    private static final double FACE_OFFSET = 0.035D;
    /**
     * A snapshot taken at tick t is still used up to tick t + 40 inclusive.
     */
    private static final double MAX_REMEMBERED_TICKS = 40.0D;

    /**
     * Every Fragment reports this single group from method_34019.
     */
    private static final class_5878 GROUP = new class_5878(MAX_TRACKED_PARTICLES);
    /**
     * Keyed by the position packed into a long with method_10063.
     */
    private static final LinkedHashMap<Long, Removed> REMOVED = new LinkedHashMap<>();
    /**
     * Identity keys mean equal but distinct Discovery objects get separate entries. Each value
     * holds two rasters: index 0 for the non-tile raster and index 1 for the tile raster.
     */
    private static final IdentityHashMap<Discovery, int[][]> PIXELS = new IdentityHashMap<>();

    private DiscoveryParticles() {
    }

    public static void clear() {
        REMOVED.clear();
        PIXELS.clear();
    }

    public static void remember(class_638 level, class_2338 position, class_2680 replacement) {
        class_2680 old = level.method_8320(position);
        // Only records when a discovery block is replaced by a different block; changing to a
        // state of the same block is ignored.
        if (!(old.method_26204() instanceof DiscoveryBlock)
                || old.method_27852(replacement.method_26204())) return;
        Removed sample = sample(level, position);
        if (sample == null) return;
        REMOVED.put(position.method_10063(), sample);
        while (REMOVED.size() > MAX_TRACKED_BLOCKS) REMOVED.remove(REMOVED.keySet().iterator().next());
    }

    /**
     * Prefers the live block entity data. Otherwise it returns the remembered snapshot only if it
     * is from the same level instance and no older than 40 ticks. Stale entries are not removed
     * here; they stay until eviction or clear.
     */
    private static Removed sample(class_638 level, class_2338 position) {
        if (level.method_8321(position) instanceof DiscoveryBlock.Data data && data.discovery != null) {
            class_2680 state = data.method_11010();
            return new Removed(level, data.discovery, state.method_26218(level, position),
                    state.method_11654(DiscoveryBlock.FACING), level.method_8510());
        }
        Removed old = REMOVED.get(position.method_10063());
        return old != null && old.level == level
                && level.method_8510() - old.tick <= MAX_REMEMBERED_TICKS ? old : null;
    }

    public static class_2498 sounds(class_638 level, class_2338 position, class_2680 state) {
        Removed old = sample(level, position);
        // When no sample exists, null traits are passed on to BlockPhysics.sounds.
        return BlockPhysics.sounds(old == null ? null : old.definition.blockTraits(), state);
    }

    /**
     * Returns false only for non-discovery blocks. It returns true otherwise, even when nothing is
     * spawned because there is no sample or the shape is empty.
     */
    public static boolean breaking(class_638 level, class_2338 position, class_2350 side) {
        if (!(level.method_8320(position).method_26204() instanceof DiscoveryBlock)) return false;
        Removed data = sample(level, position);
        if (data == null || data.shape.method_1110()) return true;
        class_243 local = null;
        // When the client's current hit result targets this same position, the hit point minus the
        // block origin gives a point in block-local coordinates.
        if (class_310.method_1551().field_1765 instanceof class_3965 hit
                && hit.method_17777().equals(position)) {
            local = hit.method_17784().method_1020(class_243.method_24954(position));
        }
        // Otherwise the centre of the shape's bounding box is moved onto the side's bound. For
        // example, with side field_11033 and a box whose y bounds are 0 and 0.5, the centre y of
        // 0.25 becomes field_1322, which is 0.
        if (local == null) {
            class_238 b = data.shape.method_1107();
            local = b.method_1005();
            local = switch (side) {
                case field_11033 -> new class_243(local.field_1352, b.field_1322, local.field_1350);
                case field_11036 -> new class_243(local.field_1352, b.field_1325, local.field_1350);
                case field_11043 -> new class_243(local.field_1352, local.field_1351, b.field_1321);
                case field_11035 -> new class_243(local.field_1352, local.field_1351, b.field_1324);
                case field_11039 -> new class_243(b.field_1323, local.field_1351, local.field_1350);
                case field_11034 -> new class_243(b.field_1320, local.field_1351, local.field_1350);
            };
        }
        // Spawn slightly outside the hit face.
        class_243 point = class_243.method_24954(position).method_1019(local)
                .method_1019(class_243.method_24954(side.method_10163()).method_1021(FACE_OFFSET));
        // A hit fragment is created with zero velocity.
        Fragment fragment = new Fragment(level, data.definition, surface(data, local),
                point.field_1352, point.field_1351, point.field_1350, 0.0D, 0.0D, 0.0D, false);
        class_310.method_1551().field_1713.method_3058(fragment.method_3075(0.2F).method_3087(0.6F));
        return true;
    }

    /**
     * Fragments are laid out as a grid in each box, with 2 to 4 cells per axis: max(2, ceil(min(1,
     * extent) * 4)). A full block gives 4×4×4 = 64 fragments, a box half as tall gives 4×2×4 = 32,
     * and a box 0.1 wide on every axis gives 2×2×2 = 8.
     */
    public static boolean broken(class_638 level, class_2338 position, class_2680 state) {
        if (!(state.method_26204() instanceof DiscoveryBlock)) return false;
        Removed data = sample(level, position);
        // A discovery block with no sample still returns true, but spawns nothing.
        if (data == null) return true;
        int count = 0;
        for (class_238 b : data.shape.method_1090()) {
            int nx = Math.max(2, (int) Math.ceil(Math.min(1.0D, b.method_17939()) * 4));
            int ny = Math.max(2, (int) Math.ceil(Math.min(1.0D, b.method_17940()) * 4));
            int nz = Math.max(2, (int) Math.ceil(Math.min(1.0D, b.method_17941()) * 4));
            for (int ix = 0; ix < nx; ix++) for (int iy = 0; iy < ny; iy++) for (int iz = 0; iz < nz; iz++) {
                // The check runs before each spawn, so at most 128 fragments are created across
                // all boxes.
                if (count++ >= MAX_TRACKED_PARTICLES / 8) return true;
                // Each cell centre is used both as the position and, shifted by 0.5, as the
                // velocity, so fragments move outward from the box centre. With nx = 4, u runs
                // over 0.125, 0.375, 0.625 and 0.875, giving x velocities from -0.375 to 0.375.
                double u = (ix + 0.5D) / nx, v = (iy + 0.5D) / ny, w = (iz + 0.5D) / nz;
                class_243 local = new class_243(
                        class_3532.method_16436(u, b.field_1323, b.field_1320),
                        class_3532.method_16436(v, b.field_1322, b.field_1325),
                        class_3532.method_16436(w, b.field_1321, b.field_1324));
                class_310.method_1551().field_1713.method_3058(new Fragment(level, data.definition,
                        surface(data, local), position.method_10263() + local.field_1352,
                        position.method_10264() + local.field_1351, position.method_10260() + local.field_1350,
                        u - 0.5D, v - 0.5D, w - 0.5D, false));
            }
        }
        return true;
    }

    /**
     * Chooses where a fragment takes its colour or texels from. A definition without art, or with
     * non-model art that has a tile, uses the whole 32×32 tile region. Otherwise the point is
     * rotated into the art's frame by facing, and the nearest part is found.
     */
    private static Surface surface(Removed data, class_243 local) {
        Discovery d = data.definition;
        boolean tile = d.art() == null || !d.art().model() && d.art().hasTile();
        if (tile) return new Surface(true, false, 0xFFFFFFFF, 0, 0, 32, 32);
        // field_11035 turns the point by half a turn, field_11039 and field_11034 by opposite
        // quarter turns, and every other facing leaves it as it is.
        class_243 p = switch (data.facing) {
            case field_11035 -> new class_243(1.0D - local.field_1352, local.field_1351, 1.0D - local.field_1350);
            case field_11039 -> new class_243(1.0D - local.field_1350, local.field_1351, local.field_1352);
            case field_11034 -> new class_243(local.field_1350, local.field_1351, 1.0D - local.field_1352);
            default -> local;
        };
        VisualDesign.Part nearest = null; double distance = Double.MAX_VALUE;
        for (VisualDesign.Part part : d.art().parts()) {
            // Measures the distance from the point to the part's box, whose coordinates are in
            // sixteenths of a block. A point inside the box scores 0, and on ties the earlier part
            // wins.
            double dx = Math.max(0, Math.max(part.x() / 16.0D - p.field_1352, p.field_1352 - (part.x() + part.w()) / 16.0D));
            double dy = Math.max(0, Math.max(part.y() / 16.0D - p.field_1351, p.field_1351 - (part.y() + part.h()) / 16.0D));
            double dz = Math.max(0, Math.max(part.z() / 16.0D - p.field_1350, p.field_1350 - (part.z() + part.d()) / 16.0D));
            double score = dx * dx + dy * dy + dz * dz;
            if (score < distance) { distance = score; nearest = part; }
        }
        // With no parts, non-model art or a part without uv, the fragment is a flat colour: the
        // part's ink colour, or the definition colour with alpha forced to 0xFF.
        if (nearest == null || !d.art().model() || nearest.uv() == null) {
            return new Surface(false, true,
                    nearest == null ? 0xFF000000 | d.color() : d.art().color(nearest.ink()), 0, 0, 16, 16);
        }
        // The four uv values are read as x0, y0, x1 and y1 in the 32-unit space that Fragment
        // scales to the raster size.
        List<Integer> uv = nearest.uv();
        return new Surface(false, false, 0xFFFFFFFF, uv.get(0), uv.get(1), uv.get(2), uv.get(3));
    }

    /**
     * Item fragments sample the whole non-tile raster and keep full brightness.
     */
    public static class_703 item(class_638 level, Discovery d, double x, double y, double z,
                                 double vx, double vy, double vz) {
        return new Fragment(level, d, new Surface(false, false, 0xFFFFFFFF, 0, 0, 32, 32),
                x, y, z, vx, vy, vz, true);
    }

    /**
     * Rasters are built lazily, once per definition and tile flag. The size check runs before
     * insertion, so the map can reach 129 entries before the next call clears it.
     */
    private static int[] pixels(Discovery d, boolean tile) {
        if (PIXELS.size() > MAX_PIXEL_ENTRIES) PIXELS.clear();
        int[][] values = PIXELS.computeIfAbsent(d, unused -> new int[2][]);
        int index = tile ? 1 : 0;
        if (values[index] == null) values[index] = d.art() == null
                ? ProceduralArt.pixels(d, tile) : d.art().raster(tile);
        return values[index];
    }

    public static void render(Collection<class_703> particles, class_765 lights,
                              class_4184 camera, float delta) {
        // When there is nothing to draw, the method returns before any render state is touched.
        if (particles == null || particles.isEmpty()) return;
        Map<class_2960, List<Fragment>> batches = new LinkedHashMap<>();
        for (class_703 particle : particles) {
            // Only fragments whose method_3086 returns true are drawn; batches keep the order in
            // which each texture is first seen.
            if (particle instanceof Fragment fragment && fragment.method_3086()) {
                batches.computeIfAbsent(fragment.texture(), unused -> new ArrayList<>()).add(fragment);
            }
        }
        if (batches.isEmpty()) return;
        // method_3316 here is paired with method_3315 at the end. Blending is turned off again
        // afterwards, while the depth settings are left as they are set here.
        lights.method_3316();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(class_757::method_34546);
        for (Map.Entry<class_2960, List<Fragment>> batch : batches.entrySet()) {
            RenderSystem.setShaderTexture(0, batch.getKey());
            class_287 buffer = class_289.method_1348()
                    .method_60827(class_293.class_5596.field_27382,
                            class_290.field_1584);
            // Every fragment in the batch writes into the one buffer, which is drawn once per
            // texture.
            for (Fragment particle : batch.getValue()) particle.method_3074(buffer, camera, delta);
            class_286.method_43433(buffer.method_60800());
        }
        RenderSystem.disableBlend();
        lights.method_3315();
    }

    /**
     * Its fields fix the texture window once, at construction; u0 to v1 are returned as the
     * particle's texture coordinates.
     */
    public static final class Fragment extends class_3940 {
        private final Discovery d;
        private final Surface surface;
        private final float u0;
        private final float v0;
        private final float u1;
        private final float v1;

        private Fragment(class_638 level, Discovery d, Surface surface, double x, double y, double z,
                         double vx, double vy, double vz, boolean item) {
            super(level, x, y, z, vx, vy, vz);
            this.d = d;
            this.surface = surface;
            this.field_3844 = 1.0F;
            this.field_17867 *= 0.5F;
            // For items, the three motion fields set by the superclass are scaled to a tenth and
            // the passed velocity is added. Block fragments keep the superclass values unchanged.
            if (item) { this.field_3852 = this.field_3852 * 0.1D + vx;
                this.field_3869 = this.field_3869 * 0.1D + vy; this.field_3850 = this.field_3850 * 0.1D + vz; }
            int color = surface.color;
            // Block fragments are darkened to 75% and alpha is ignored. For example, colour
            // 0xFF8040 gives channels of about 0.75, 0.38 and 0.19.
            float shade = item ? 1.0F : 0.75F;
            this.field_3861 = ((color >> 16) & 0xFF) / 255.0F * shade;
            this.field_3842 = ((color >> 8) & 0xFF) / 255.0F * shade;
            this.field_3859 = (color & 0xFF) / 255.0F * shade;
            // Solid fragments use the whole of ArtCache.solid.
            if (surface.solid) { u0 = v0 = 0.0F; u1 = v1 = 1.0F; return; }
            int[] argb = pixels(d, surface.tile);
            // Rasters are treated as square, so 256 entries give a size of 16.
            int size = (int) Math.sqrt(argb.length);
            // Region bounds are in 32 units, scaled to the raster and kept at least one pixel
            // wide. For example, with size 16 the region 8, 4, 24, 20 becomes left 4, top 2, right
            // 12 and bottom 10.
            int left = Math.clamp(surface.x0 * size / 32, 0, size - 1);
            int top = Math.clamp(surface.y0 * size / 32, 0, size - 1);
            int right = Math.clamp(surface.x1 * size / 32, left + 1, size);
            int bottom = Math.clamp(surface.y1 * size / 32, top + 1, size);
            int px = left; int py = top; boolean opaque = false;
            // Up to 16 random picks look for a pixel with alpha above 32. If none is found, a
            // row-major scan of the region follows. If that also fails, the last random pick is
            // kept.
            for (int attempt = 0; attempt < 16; attempt++) {
                px = left + field_3840.method_43048(right - left);
                py = top + field_3840.method_43048(bottom - top);
                if ((argb[py * size + px] >>> 24) > 32) { opaque = true; break; }
            }
            if (!opaque) for (int k = 0; k < (right - left) * (bottom - top); k++) {
                int xx = left + k % (right - left), yy = top + k / (right - left);
                if ((argb[yy * size + xx] >>> 24) > 32) { px = xx; py = yy; break; }
            }
            // The window is at most 4×4 pixels, centred on the chosen pixel and clamped inside the
            // region. For example, with a region from 4 to 12, px 11 and width 4, 11 - 2 = 9 is
            // clamped to 8, so u runs from 8/16 to 12/16.
            int width = Math.min(4, right - left), height = Math.min(4, bottom - top);
            px = Math.clamp(px - width / 2, left, right - width);
            py = Math.clamp(py - height / 2, top, bottom - height);
            u0 = (float) px / size; u1 = (float) (px + width) / size;
            v0 = (float) py / size; v1 = (float) (py + height) / size;
        }

        /**
         * Used by render as the batch key.
         */
        private class_2960 texture() {
            return surface.solid ? ArtCache.solid() : ArtCache.texture(d, surface.tile);
        }

        @Override public Optional<class_5878> method_34019() { return Optional.of(GROUP); }
        @Override public class_3999 method_18122() { return class_3999.field_17832; }
        @Override protected float method_18133() { return u0; }
        @Override protected float method_18134() { return u1; }
        @Override protected float method_18135() { return v0; }
        @Override protected float method_18136() { return v1; }
    }

    /**
     * The level is kept so that sample can reject a snapshot taken in another level instance.
     */
    private record Removed(class_638 level, Discovery definition, class_265 shape,
                           class_2350 facing, long tick) {
    }

    /**
     * tile chooses the raster and texture variant, and solid means a flat colour. x0 to y1 give a
     * region in 32-unit space.
     */
    private record Surface(boolean tile, boolean solid, int color,
                           int x0, int y0, int x1, int y1) {
    }
}
