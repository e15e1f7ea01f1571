/*
 * Draws a module's visuals for one frame and handles its texture and sound requests. A frame
 * starts with begin, which stores the frame's matrices, vertex consumers and HUD context and
 * resets all per-frame state; end clears those references. World quads, billboards and lines are
 * emitted immediately, while model quads are queued until flushModel applies the root pose (part
 * -1) and emits them, recording transformed vertices and light levels. Textures live in a static
 * per-namespace registry shared by every canvas of that namespace; the last canvas to close
 * releases them.
 */
package dev.drasafen.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.drasafen.runtime.VisualCanvas;

import java.util.HashMap;
import java.util.Map;

/**
 * Immediate-mode renderer for a module's visuals, drawing into the vertex
 * consumers or HUD context supplied for the current frame.
 */
final class LiveCanvas implements VisualCanvas, AutoCloseable {

    /**
     * A registered texture; visible is true when at least one pixel had a nonzero alpha byte, and
     * quads using an invisible texture are dropped.
     */
    record Texture(net.minecraft.class_2960 id, int width, int height, boolean visible) {}

    record Pose(net.minecraft.class_243 translation, net.minecraft.class_243 rotation, net.minecraft.class_243 scale) {

        /**
         * Applies translation first, then moves onto the pivot, rotates by the three rotation
         * components in degrees, scales, and moves back off the pivot, so rotation and scale
         * happen about the pivot.
         */
        void apply(net.minecraft.class_4587 m, net.minecraft.class_243 pivot) {
            m.method_22904(translation.field_1352, translation.field_1351, translation.field_1350);
            m.method_22904(pivot.field_1352, pivot.field_1351, pivot.field_1350);
            m.method_22907(net.minecraft.class_7833.field_40714.rotationDegrees((float) rotation.field_1352));
            m.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees((float) rotation.field_1351));
            m.method_22907(net.minecraft.class_7833.field_40718.rotationDegrees((float) rotation.field_1350));
            m.method_22905((float) scale.field_1352, (float) scale.field_1351, (float) scale.field_1350);
            m.method_22904(-pivot.field_1352, -pivot.field_1351, -pivot.field_1350);
        }
    }

    /** A queued quad: texture, vertices, UVs, color, light level and normal. */
    private record Quad(Texture texture, net.minecraft.class_243[] points, float[][] uv, int argb, int light,
                        net.minecraft.class_243 normal) {
    }

    /** A live model's per-part poses, indexed -1..63. */
    final Map<Integer, Pose> poses = new HashMap<>();

    /**
     * Model quads held until flushModel; cleared by flushModel and by resetModel.
     */
    private final java.util.List<Quad> modelQuads = new java.util.ArrayList<>();

    /** Transformed vertex positions of the emitted model quads. */
    final dev.drasafen.runtime.GeometryEvidence modelEvidence
            = new dev.drasafen.runtime.GeometryEvidence();

    /** Screen-open requests; default no-op. */
    java.util.function.BiConsumer<String, Boolean> screen = (title, open) -> {
    };

    /**
     * users counts the live canvases sharing this namespace's textures; close releases the
     * textures when it drops to zero.
     */
    private static final class Assets {
        final Map<String, Texture> textures = new HashMap<>();
        int users;
    }

    /** Textures shared per namespace and reference-counted by the live canvases using them. */
    private static final Map<String, Assets> ASSETS = new HashMap<>();

    /**
     * textures aliases the shared Assets map, so a texture registered by one canvas is visible to
     * every canvas in the namespace and counts toward their common 16-texture limit.
     */
    final String namespace;
    final Map<String, Texture> textures;
    private final Assets assets;
    /**
     * Frame inputs set by begin and nulled by end; while matrices or consumers is null, quads are
     * counted but not drawn, and while hud is null, text, rect and image draw nothing.
     */
    net.minecraft.class_4587 matrices;
    net.minecraft.class_4597 consumers;
    net.minecraft.class_332 hud;
    /**
     * Selects model mode: points stay local instead of camera-relative, and quads are queued
     * rather than emitted.
     */
    boolean model;
    int overlay = net.minecraft.class_4608.field_21444;
    int operations;

    /** Model quads emitted in the current frame. */
    int modelGeometry;

    /** Light for model quads, and the range of light levels actually emitted this frame. */
    int modelLight;

    /**
     * -1 means no model quad has been emitted this frame.
     */
    int modelMinLight = -1;
    int modelMaxLight = -1;

    /** Accumulated camera offsets in degrees. */
    float yaw;
    /**
     * Added to, never replaced, by camera(); begin zeroes them.
     */
    float pitch;
    float roll;

    LiveCanvas(String namespace) {
        this.namespace = namespace;
        // The first canvas for a namespace creates its Assets entry; later ones join it and raise
        // the user count.
        assets = ASSETS.computeIfAbsent(namespace, ignored -> new Assets());
        assets.users++;
        textures = assets.textures;
    }

    /** Clears the per-frame model state (geometry count, poses, queue, evidence). */
    void resetModel() {
        modelGeometry = 0;
        modelMaxLight = -1;
        modelMinLight = -1;
        modelQuads.clear();
        poses.clear();
        modelEvidence.reset();
    }

    /**
     * Uses 0xF000F0 (15728880) as the model light, the same value quad passes to VisualLighting as
     * its fixed alternative.
     */
    void begin(net.minecraft.class_4587 matrices, net.minecraft.class_4597 consumers,
               net.minecraft.class_332 hud, boolean model) {
        begin(matrices, consumers, hud, model, 0xF000F0);
    }

    void begin(net.minecraft.class_4587 matrices, net.minecraft.class_4597 consumers,
               net.minecraft.class_332 hud, boolean model, int modelLight) {
        this.matrices = matrices;
        this.consumers = consumers;
        this.hud = hud;
        this.model = model;
        overlay = net.minecraft.class_4608.field_21444;
        this.modelLight = modelLight;
        // Restarts the 4096-primitive budget and drops last frame's queue, poses and camera
        // offsets.
        operations = 0;
        resetModel();
        yaw = pitch = roll = 0;
    }

    /** Emits the queued model quads under the root pose (part -1). */
    void flushModel() {
        // Nothing to flush outside a frame; an empty queue skips the transform work.
        if (matrices == null || consumers == null || modelQuads.isEmpty()) {
            return;
        }
        // Paired with method_22909 in the finally block so the transform is restored even if emit
        // throws; the queue is cleared either way.
        matrices.method_22903();
        try {
            // Only the root entry is read here; other part poses stay in the map.
            Pose root = poses.get(-1);
            if (root != null) {
                root.apply(matrices, net.minecraft.class_243.field_1353);
            }
            // modelGeometry counts only quads that stay non-degenerate after the root transform.
            for (Quad quad : modelQuads) {
                if (emit(quad)) {
                    modelGeometry++;
                }
            }
        } finally {
            matrices.method_22909();
            modelQuads.clear();
        }
    }

    void end() {
        matrices = null;
        consumers = null;
        hud = null;
    }

    /**
     * Every primitive call counts, including ones later skipped, so the 4097th call in a frame
     * throws.
     */
    private void count() {
        if (++operations > 4096) {
            throw new IllegalStateException("Visual frame exceeds 4096 primitives");
        }
    }

    /**
     * Registers a module texture once per name; requires names of 1–48 characters from the shown
     * set without "..", sizes 1..128 per side, and exactly width*height ARGB pixels (at most
     * 16384, so the product cannot overflow).
     */
    @Override
    public void texture(String name, int width, int height, int[] pixels) {
        if (!name.matches("[a-z0-9_/.-]{1,48}") || name.contains("..")
                || width < 1 || height < 1 || width > 128 || height > 128
                || pixels == null || pixels.length != width * height) {
            throw new IllegalArgumentException("Texture must be 1..128 pixels with ARGB data");
        }
        // A second registration of an existing name is ignored without checking its new pixels.
        Texture existing = textures.get(name);
        if (existing != null) {
            // Textures are immutable once registered.
            return;
        }
        // The limit applies to the namespace's shared map, so all canvases of a namespace together
        // hold at most 16.
        if (textures.size() >= 16) {
            throw new IllegalStateException("Module texture limit reached");
        }

        var nativeImage = new net.minecraft.class_1011(width, height, false);
        boolean visible = false;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[y * width + x];
                visible |= color >>> 24 != 0;
                // Swaps the red and blue bytes and keeps alpha and green: 0xFF112233 becomes
                // 0xFF332211.
                int abgr = color & 0xFF000000 | color >>> 16 & 0xFF | (color & 0xFF) << 16
                        | (color >>> 8 & 0xFF) << 8;
                nativeImage.method_4305(x, y, abgr);
            }
        }
        // The id embeds namespace and name, so equal names in different namespaces do not collide.
        var id = net.minecraft.class_2960.method_60655("drasafen",
                "live/" + namespace + "/" + name);
        net.minecraft.class_310.method_1551().method_1531().method_4616(
                id, new net.minecraft.class_1043(nativeImage));
        textures.put(name, new Texture(id, width, height, visible));
    }

    /**
     * A null or empty name gives a fresh 1x1 visible solid texture; any other unregistered name
     * throws.
     */
    private Texture texture(String name) {
        if (name == null || name.isEmpty()) {
            return new Texture(ArtCache.solid(), 1, 1, true);
        }
        Texture texture = textures.get(name);
        if (texture == null) {
            throw new IllegalArgumentException("Unknown local texture: " + name);
        }
        return texture;
    }

    /**
     * Rejects points with non-finite coordinates before they reach the buffer.
     */
    private net.minecraft.class_243 at(net.minecraft.class_243 point) {
        if (!Double.isFinite(point.method_1027())) {
            throw new IllegalArgumentException("Non-finite visual coordinates");
        }
        // Model coordinates are already local; world coordinates become camera-relative.
        return model ? point
                : point.method_1020(net.minecraft.class_310.method_1551().field_1773
                .method_19418().method_19326());
    }

    /**
     * Corners are taken in order a, b, c, d and receive UVs (u0,v1), (u0,v0), (u1,v0), (u1,v1).
     */
    @Override
    public void quad(String name, net.minecraft.class_243 a, net.minecraft.class_243 b,
                     net.minecraft.class_243 c, net.minecraft.class_243 d, float u0, float v0,
                     float u1, float v1, int argb, boolean luminous) {
        // Counted before the frame check, so calls outside a frame still use up the budget.
        count();
        if (matrices == null || consumers == null) {
            return;
        }
        // Texture lookup and point checks run before the visibility test, so an unknown name or
        // non-finite corner throws even for a fully transparent quad.
        Texture image = texture(name);
        net.minecraft.class_243 normal = b.method_1020(a).method_1036(c.method_1020(a)).method_1029();
        net.minecraft.class_243[] points = {at(a), at(b), at(c), at(d)};
        float[][] uv = {{u0, v1}, {u0, v0}, {u1, v0}, {u1, v1}};
        // Fully transparent color or a texture with no visible pixel draws nothing.
        if (argb >>> 24 == 0 || !image.visible) {
            return;
        }

        // Use the second triangle for the normal if the first is degenerate;
        // skip quads with no area so no NaN normal reaches the buffer.
        net.minecraft.class_243 chosen = b.method_1020(a).method_1036(c.method_1020(a));
        // The threshold 1.0E-16 treats near-zero cross products as no area.
        if (chosen.method_1027() < 1.0E-16) {
            chosen = c.method_1020(a).method_1036(d.method_1020(a));
        }
        if (chosen.method_1027() < 1.0E-16) {
            return;
        }
        normal = chosen.method_1029();

        // The supplier samples light at the block containing a's uncorrected coordinates, not the
        // camera-relative point.
        int light = dev.drasafen.runtime.VisualLighting.select(
                luminous, model, modelLight, 15728880,
                () -> {
                    net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
                    return net.minecraft.class_761.method_23794(
                            client.field_1687, net.minecraft.class_2338.method_49638(a));
                });
        var quad = new Quad(image, points, uv, argb, light, normal);
        // Model quads wait for flushModel and the root pose; others are drawn now under the
        // current transform.
        if (model) {
            modelQuads.add(quad);
        } else {
            emit(quad);
        }
    }

    /** Emits one quad into the active vertex consumer. Returns false for a
     *  model quad that is degenerate after transformation. */
    private boolean emit(Quad quad) {
        // For models, the three edge vectors are run through the current transform's linear part;
        // the quad is dropped only when both triangles lose their area after it.
        if (model) {
            var ab = transformedDirection(quad.points[1].method_1020(quad.points[0]));
            var ac = transformedDirection(quad.points[2].method_1020(quad.points[0]));
            var ad = transformedDirection(quad.points[3].method_1020(quad.points[0]));
            boolean degenerate = ab.method_1036(ac).method_1027() < 1.0E-16
                    && ac.method_1036(ad).method_1027() < 1.0E-16;
            if (degenerate) {
                return false;
            }
        }

        // Each quad asks for the buffer matching its own texture id.
        var vertices = consumers.getBuffer(
                net.minecraft.class_1921.method_23580(quad.texture.id));
        // Writes all four vertices with position, color, UV, overlay, light and the normal under
        // the current transform.
        for (int i = 0; i < 4; i++) {
            var point = quad.points[i];
            vertices.method_22918(matrices.method_23760().method_23761(),
                            (float) point.field_1352, (float) point.field_1351, (float) point.field_1350)
                    .method_39415(quad.argb)
                    .method_22913(quad.uv[i][0], quad.uv[i][1])
                    .method_22922(overlay)
                    .method_60803(quad.light)
                    .method_60831(matrices.method_23760(),
                            (float) quad.normal.field_1352, (float) quad.normal.field_1351,
                            (float) quad.normal.field_1350);
            if (model) {
                // Record where the current transform puts this vertex.
                var m = matrices.method_23760().method_23761();
                // Rounded to float first so the recorded evidence matches the coordinates actually
                // written to the buffer.
                double px = (float) point.field_1352;
                double py = (float) point.field_1351;
                double pz = (float) point.field_1350;
                modelEvidence.vertex(
                        m.m00() * px + m.m10() * py + m.m20() * pz + m.m30(),
                        m.m01() * px + m.m11() * py + m.m21() * pz + m.m31(),
                        m.m02() * px + m.m12() * py + m.m22() * pz + m.m32());
            }
        }
        // First model quad seeds the minimum; the -1 sentinel never beats a real light in the
        // maximum.
        if (model) {
            modelMinLight = modelMinLight < 0 ? quad.light : Math.min(modelMinLight, quad.light);
            modelMaxLight = Math.max(modelMaxLight, quad.light);
        }
        return true;
    }

    /**
     * Uses only the 3x3 part of the matrix (m30..m32 are left out), so edge vectors are rotated
     * and scaled but not translated.
     */
    private net.minecraft.class_243 transformedDirection(net.minecraft.class_243 point) {
        var m = matrices.method_23760().method_23761();
        return new net.minecraft.class_243(
                m.m00() * point.field_1352 + m.m10() * point.field_1351 + m.m20() * point.field_1350,
                m.m01() * point.field_1352 + m.m11() * point.field_1351 + m.m21() * point.field_1350,
                m.m02() * point.field_1352 + m.m12() * point.field_1351 + m.m22() * point.field_1350);
    }

    /**
     * Builds a quad facing along the camera rotation, then rolled by rotation degrees about its
     * own axis; width 2 and height 1 give half-extents of 1 right and 0.5 up.
     */
    @Override
    public void billboard(String name, net.minecraft.class_243 center, float width,
                          float height, float rotation, int argb, boolean luminous) {
        var orientation = new org.joml.Quaternionf(net.minecraft.class_310.method_1551()
                .field_1773.method_19418().method_23767()).rotateZ((float) Math.toRadians(rotation));
        var right = new net.minecraft.class_243(orientation
                .transform(new org.joml.Vector3f(width / 2, 0, 0)));
        var up = new net.minecraft.class_243(orientation
                .transform(new org.joml.Vector3f(0, height / 2, 0)));
        // Corners run bottom-left, top-left, top-right, bottom-right, so texture UV 0..1 maps
        // upright.
        quad(name, center.method_1020(right).method_1020(up),
                center.method_1020(right).method_1019(up),
                center.method_1019(right).method_1019(up),
                center.method_1019(right).method_1020(up), 0, 0, 1, 1, argb, luminous);
    }

    /**
     * Draws a flat strip with the solid texture and luminous light, width counted across its full
     * span.
     */
    @Override
    public void line(net.minecraft.class_243 from, net.minecraft.class_243 to, float width, int argb) {
        var direction = to.method_1020(from);
        var view = net.minecraft.class_310.method_1551().field_1773.method_19418()
                .method_19326().method_1020(from);
        // Crossing the line direction with the vector toward the camera gives a side vector
        // perpendicular to both, so the strip faces the viewer; it is scaled to half the width on
        // each side.
        var side = direction.method_1036(view).method_1029().method_1021(width / 2);
        quad("", from.method_1020(side), to.method_1020(side), to.method_1019(side),
                from.method_1019(side), 0, 0, 1, 1, argb, true);
    }

    @Override
    public void text(String text, int x, int y, int argb) {
        count();
        if (hud != null) {
            hud.method_51433(net.minecraft.class_310.method_1551().field_1772, text, x, y, argb, true);
        }
    }

    @Override
    public void rect(int x, int y, int width, int height, int argb) {
        count();
        if (hud != null) {
            // Takes a size, not a corner: the far corner is (x+width, y+height).
            hud.method_25294(x, y, x + width, y + height, argb);
        }
    }

    @Override
    public void image(String name, int x, int y, int width, int height, int argb) {
        count();
        if (hud == null) return;

        Texture image = texture(name);
        // Tints with argb scaled to 0..1 per channel; 0x80FF0000 gives red 1, green 0, blue 0,
        // alpha 128/255.
        RenderSystem.setShaderColor(
                ((argb >> 16) & 0xFF) / 255F,
                ((argb >> 8) & 0xFF) / 255F,
                (argb & 0xFF) / 255F,
                (argb >>> 24) / 255F
        );
        // The whole texture is stretched to width by height; the finally resets the tint to white
        // so a failing draw cannot tint later HUD drawing.
        try {
            hud.method_25293(image.id, x, y, width, height,
                    0, 0, image.width, image.height, image.width, image.height);
        } finally {
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        }
    }

    @Override
    public void pose(int part, net.minecraft.class_243 translation,
                     net.minecraft.class_243 rotation, net.minecraft.class_243 scale) {
        count();
        // Accepts parts -1..63 with finite values; a later pose for the same part replaces the
        // earlier one.
        if (part < -1 || part > 63 || !Double.isFinite(translation.method_1027()
                + rotation.method_1027() + scale.method_1027())) {
            throw new IllegalArgumentException("Invalid part pose");
        }
        poses.put(part, new Pose(translation, rotation, scale));
    }

    @Override
    public void camera(float yaw, float pitch, float roll) {
        // Not counted against the primitive budget; values are rejected if their sum is not
        // finite.
        if (!Float.isFinite(yaw + pitch + roll)) {
            throw new IllegalArgumentException("Invalid camera pose");
        }
        this.yaw += yaw;
        this.pitch += pitch;
        this.roll += roll;
    }

    @Override
    public void screen(String title, boolean open) {
        screen.accept(title, open);
    }

    @Override
    public void defineSound(String name, int sampleRate, float[] samples) {
        CustomSounds.define(namespace, name, sampleRate, samples);
    }

    @Override
    public void playSound(String name, net.minecraft.class_243 position, float volume, float pitch) {
        // Sounds are per namespace and must be defined before playing; a null position is allowed
        // through.
        if (!CustomSounds.defined(namespace, name)) {
            throw new IllegalArgumentException("Unknown local sound: " + name
                    + " (defineSound it in on_init)");
        }
        if (position != null && !Double.isFinite(position.method_1027())) {
            throw new IllegalArgumentException("Non-finite sound position");
        }
        CustomSounds.play(namespace, name, position, volume, pitch);
    }

    @Override
    public void close() {
        // Only the last canvas of a namespace releases each texture id and drops the namespace
        // entry, so a later canvas starts with an empty registry.
        if (--assets.users == 0) {
            for (Texture texture : textures.values()) {
                net.minecraft.class_310.method_1551().method_1531().method_4615(texture.id);
            }
            textures.clear();
            ASSETS.remove(namespace);
        }
        // Clears the frame references so this canvas draws nothing afterward.
        end();
    }
}
