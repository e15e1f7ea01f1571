/*
 * Renders a module's client visuals in a separate JVM and returns a JSON report of what it drew.
 * capture runs in the calling process: it writes definition.json, starts a child JVM whose entry
 * point is this class's main, waits within a time budget, and returns the child's probe.json only
 * if its definition hash matches. main runs in the child: for each view it runs on_init, steps
 * on_tick at 1/20 s up to each sample time, then records on_model output into a Mesh. Each sample
 * is software-rasterized into one contact-sheet PNG. The PNG's hash and the audio export go into
 * probe.json, which main writes last.
 */
package dev.drasafen.runtime;

import com.google.gson.JsonObject;

import dev.drasafen.client.HeldFrames;
import dev.drasafen.core.Discovery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Executes on_init, several on_tick frames and fixed on_model callbacks in a
 * separate worker process with a synthetic host only, and draws the captured
 * geometry in software views. It is not native transform verification or
 * gameplay evidence.
 */
public final class VisualProbe {
    public static final String SCOPE = "Executed client Java on_init/on_tick/on_model with synthetic hosts, empty stack/server state and no world/player/entity. Software geometry views with authored whole-model pose and held-frame correction. Not native screenshots, gameplay, FPS, real hand placement, HUD or subjective/in-world sound verification. Registered PCM is captured separately. Context-dependent branches remain unverified.";

    /**
     * SIZE is the width of each tile and also the side of the square depth buffer. HEIGHT leaves
     * 54 px below that square for the three label lines. The semaphore lets at most two worker
     * processes run at once in this JVM.
     */
    private static final int SIZE = 224, HEIGHT = 278; private static final java.util.concurrent.Semaphore WORKERS = new java.util.concurrent.Semaphore(2);

    /**
     * deadline is a System.nanoTime value. The result is either the worker's "observed" report or
     * an "unverified" report with a reason. A hash mismatch throws instead of returning.
     */
    public static JsonObject capture(Discovery d, String visualClass, List<java.nio.file.Path> cp,
                                     java.nio.file.Path out, long deadline) throws Exception {
        // The path is made absolute because the worker gets it as an argument and also runs with
        // it as its working directory.
        java.nio.file.Files.createDirectories(out); out = out.toAbsolutePath();
        var resultPath = out.resolve("probe.json"); var pngPath = out.resolve("probe.png");
        // Stale outputs are deleted first, so a file left by an earlier run cannot pass the checks
        // below.
        java.nio.file.Files.deleteIfExists(resultPath); java.nio.file.Files.deleteIfExists(pngPath);
        String raw = Discovery.JSON.toJson(d), hash = Discovery.hash(raw);
        java.nio.file.Files.writeString(out.resolve("definition.json"), raw);
        JsonObject unavailable = report(hash, "unverified");
        // The time limit is whatever remains minus a 15 s reserve, capped at 15 s. With 40 s left
        // it is min(15000, 25000) = 15000 ms, with 20 s left it is 5000 ms, and with 10 s left it
        // is negative, so no worker starts.
        long millis = Math.min(15_000, java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()) - 15_000);
        if (millis <= 0) { unavailable.addProperty("reason", "No preview budget remaining; reserved time for review/delivery."); return unavailable; }
        // tryAcquire does not block. The permit is taken before the try block, so the finally
        // releases only a permit that was actually acquired.
        if (!WORKERS.tryAcquire()) { unavailable.addProperty("reason", "Visual probe workers busy; creation delivery remains available."); return unavailable; }
        Process process = null;
        try {
            // The LinkedHashSet drops duplicate classpath entries and keeps their order.
            var classpath = new java.util.LinkedHashSet<String>(); for (var path : cp) classpath.add(path.toAbsolutePath().toString());
            var executable = java.nio.file.Path.of(System.getProperty("java.home"), "bin", System.getProperty("os.name").startsWith("Windows") ? "java.exe" : "java");
            // The child uses this JDK's java binary, a 256 MB heap and headless AWT so it can draw
            // without a display. Its home directory is pointed at the output directory. The last
            // two arguments become args[0] and args[1] in main.
            var command = java.util.List.of(executable.toString(), "-Xmx256m", "-Djava.awt.headless=true", "-Duser.home=" + out, "-cp",
                String.join(java.io.File.pathSeparator, classpath), VisualProbe.class.getName(), visualClass, out.toString());
            var builder = new ProcessBuilder(command).directory(out.toFile()).redirectErrorStream(true).redirectOutput(out.resolve("worker.log").toFile());
            var environment = builder.environment();
            // All environment variables are removed except a small allowlist of search-path and
            // temp-directory names.
            environment.keySet().removeIf(name -> !java.util.Set.of("PATH", "SystemRoot", "WINDIR", "TMPDIR", "TEMP", "TMP").contains(name));
            process = builder.start();
            // On timeout this returns at once, and the finally block kills the still-running
            // process.
            if (!process.waitFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                unavailable.addProperty("reason", "Visual worker exceeded its bounded time allowance.");
                return unavailable;
            }
            // The worker counts as failed if it exits nonzero, writes no result, or writes more
            // than 256 KiB (256 << 10 = 262144 bytes).
            if (process.exitValue() != 0 || !java.nio.file.Files.isRegularFile(resultPath)
                || java.nio.file.Files.size(resultPath) > (256L << 10)) {
                unavailable.addProperty("reason", "Visual worker could not observe this module in the synthetic host.");
                return unavailable;
            }
            var observed = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(resultPath)).getAsJsonObject();
            if (!hash.equals(observed.get("definition_sha256").getAsString()))
                throw new java.io.IOException("Visual probe identity mismatch");
            return observed;
        } finally {
            // The process is force-killed only if still alive, with at most one more second of
            // waiting. The permit is released on every path.
            if (process != null && process.isAlive()) { process.destroyForcibly(); process.waitFor(1, java.util.concurrent.TimeUnit.SECONDS); }
            WORKERS.release();
        }
    }

    /**
     * runtime_acceptance is always false, and every report carries the fixed SCOPE text.
     */
    private static JsonObject report(String hash, String status) {
        var report = new JsonObject();
        report.addProperty("kind", "isolated_visual_execution");
        report.addProperty("status", status);
        report.addProperty("definition_sha256", hash);
        report.addProperty("runtime_acceptance", false);
        report.addProperty("scope", SCOPE);
        return report;
    }


    /**
     * Worker entry point. It reads definition.json from the output directory given as args[1] and
     * writes probe.png, probe.json and the audio export into that same directory.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) throw new IllegalArgumentException("Expected instrumented class and output directory");
        var output = java.nio.file.Path.of(args[1]);
        String raw = java.nio.file.Files.readString(output.resolve("definition.json"));
        net.minecraft.class_155.method_36208(); net.minecraft.class_2966.method_12851();
        Discovery definition = Discovery.JSON.fromJson(raw, Discovery.class);
        // asSubclass rejects any class that is not a VisualBehavior before it is instantiated.
        Class<? extends VisualBehavior> type = Class.forName(args[0]).asSubclass(VisualBehavior.class);
        java.util.ArrayList<View> views = new java.util.ArrayList<>();
        // Yaw values are in degrees and are read later by render. Every family gets the inventory
        // and item views.
        views.add(new View("inventory", "gui", 35));
        views.add(new View("item", "ground", 215));
        // Robot and block families get one extra view each. Every other family gets four held
        // views, so the loop below runs over three or six views.
        if (definition.family().equals("robot"))
            views.add(new View("entity", "entity", 35));
        else if (definition.family().equals("block"))
            views.add(new View("block", "block", 35));
        else {
            views.add(new View("held", "first_person_right_hand", 35));
            views.add(new View("held", "first_person_left_hand", 215));
            views.add(new View("held", "third_person_right_hand", 90));
            views.add(new View("held", "third_person_left_hand", 270));
        }
        java.util.ArrayList<Sample> samples = new java.util.ArrayList<>();
        // One AudioProbe is shared by every view's Mesh, so sounds from all callbacks end up in a
        // single export.
        AudioProbe audio = new AudioProbe();
        for (View view : views) {
            Mesh mesh = new Mesh(audio);
            VisualBehavior behavior = null;
            // localData persists through the init, tick and model calls of one view, and each view
            // gets a fresh one.
            net.minecraft.class_2487 localData = new net.minecraft.class_2487();
            String initError = "";
            try {
                // begin and end bracket each callback. end sits in a finally block, so a throwing
                // callback still closes its budget.
                RuntimeBudget.begin(500_000_000, 100_000);
                behavior = type.getDeclaredConstructor().newInstance();
                behavior.onEvent(context(definition, view, "on_init", 0, mesh, localData));
            } catch (Throwable t) { initError = error(t); } finally { RuntimeBudget.end(); }
            // Time starts one step before zero, so the first tick lands exactly at 0.
            double animationTime = -1d / 20;
            String tickError = "";
            // Ticks are cumulative across samples. Sample 0 runs one tick (at 0), 0.5 adds ten
            // (0.05 to 0.5), and 1 adds ten more: 21 per view. The 1e-5 slack keeps the floating
            // sum of 0.05 steps from missing a sample boundary.
            for (double time : new double[]{0, 0.5, 1}) {
                // After an init or tick error, no further ticks run for this view. on_model still
                // runs if only a tick failed.
                if (initError.isEmpty() && tickError.isEmpty()) while (animationTime + 1d / 20 <= time + 1e-5) {
                    // Each tick starts from an empty frame, so only the last callback's quads
                    // survive. Textures and audio persist.
                    animationTime += 1d / 20; mesh.clearFrame();
                    try {
                        RuntimeBudget.begin(100_000_000, 50_000);
                        behavior.onEvent(context(definition, view, "on_tick", animationTime, mesh, localData));
                    } catch (Throwable t) { tickError = error(t); break; } finally { RuntimeBudget.end(); }
                }
                // Clearing again means the sample shows only what on_model drew.
                mesh.clearFrame();
                String error = initError;
                if (error.isEmpty()) {
                    try {
                        RuntimeBudget.begin(100_000_000, 50_000);
                        behavior.onEvent(context(definition, view, "on_model", time, mesh, localData));
                    } catch (Throwable t) { error = error(t); mesh.clearFrame(); } finally { RuntimeBudget.end(); }
                }
                JsonObject observation = new JsonObject();
                observation.addProperty("model_role", view.role);
                observation.addProperty("model_view", view.view);
                observation.addProperty("time_seconds", time);
                // Errors take priority over the geometry outcome. The quad count below is taken
                // after invisible and degenerate quads have been dropped.
                observation.addProperty("outcome", !error.isEmpty() ? "unverified_context_or_callback_error"
                    : mesh.quads.isEmpty() ? "no_custom_geometry_observed" : "geometry_observed");
                observation.addProperty("quads", mesh.quads.size());
                if (!error.isEmpty()) observation.addProperty("detail", error);
                if (!tickError.isEmpty()) observation.addProperty("tick_context_unverified", tickError);
                observation.addProperty("non_geometry_calls", mesh.nonGeometry);
                // The snapshot is needed because the mesh is cleared for the next sample. copy
                // does not carry yaw or correction, so they are set here.
                Mesh snapshot = mesh.copy();
                snapshot.yaw = view.yaw;
                // Correction stays identity except for held views with held art.
                if (view.role.equals("held") && definition.art() != null && definition.art().held() != null)
                    snapshot.correction = HeldFrames.correction(definition.shape(), definition.art().held());
                samples.add(new Sample(view.view + " @ " + time + "s", snapshot, observation));
            }
        }

        // Hashing the raw definition.json text reproduces the hash that capture computed from the
        // same string.
        var out = report(Discovery.hash(raw), "observed");
        var observations = new com.google.gson.JsonArray();
        // The sheet has three columns and rounds the row count up. For example, six views × 3
        // samples = 18 tiles gives 6 rows, or 672 × 1708 pixels.
        int columns = 3, rows = (samples.size() + columns - 1) / columns;
        var contact = new java.awt.image.BufferedImage(SIZE * columns, HEIGHT * rows + 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        var g = contact.createGraphics();
        g.setColor(new java.awt.Color(0x151A20)); g.fillRect(0, 0, contact.getWidth(), contact.getHeight());
        g.setFont(new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 11));
        g.setColor(java.awt.Color.WHITE);
        // The top 40 px is a header band, which is why tile rows are offset by 40.
        g.drawString("EXECUTED JAVA / SYNTHETIC HOSTS / SOFTWARE VIEWS — NOT NATIVE GAMEPLAY", 8, 18);
        for (int i = 0; i < samples.size(); i++) {
            var sample = samples.get(i);
            observations.add(sample.observation);
            g.drawImage(render(sample), SIZE * (i % columns), 40 + HEIGHT * (i / columns), null);
        }
        g.dispose();
        out.add("observations", observations);
        // The file is written and then read back, so png_sha256 covers the exact bytes on disk.
        javax.imageio.ImageIO.write(contact, "png", output.resolve("probe.png").toFile());
        byte[] png = java.nio.file.Files.readAllBytes(output.resolve("probe.png"));
        out.addProperty("png_sha256", java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(png)));
        out.add("audio", audio.export(output.resolve("audio")));
        // probe.json is written last, so its existence is what tells capture the worker finished.
        java.nio.file.Files.writeString(output.resolve("probe.json"), out.toString());
    }

    private record View(String role, String view, double yaw) {}
    private record Sample(String label, Mesh mesh, JsonObject observation) {}
    private record Texture(int width, int height, int[] pixels) {}
    /**
     * Only the top byte of color is tested as alpha. The four points are stored untransformed.
     */
    private record Quad(String texture, net.minecraft.class_243[] points, float u0, float v0, float u1, float v1, int color,
                        boolean luminous) {}

    /**
     * Storing the hook in mesh.callback tags any sound defined or played during this call. The
     * command sink discards everything, and the other state slots get fresh empty objects on every
     * call.
     */
    private static VisualContext context(Discovery d, View view, String hook, double time, Mesh mesh,
                                         net.minecraft.class_2487 localData) {
        mesh.callback = hook;
        return new VisualContext(hook, "", d, null, null, null, net.minecraft.class_1799.field_8037,
            net.minecraft.class_243.field_1353, new net.minecraft.class_2487(), localData, new net.minecraft.class_2487(), mesh, time,
            time, 1d / 20, 0, 640, 360, true, (command, data) -> {}, view.role, view.role, view.view);
    }

    /**
     * Reports the innermost cause, with a null message shown as empty, cut to 220 characters.
     */
    private static String error(Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        String text = t.getClass().getSimpleName() + ": " + Objects.toString(t.getMessage(), "");
        return text.substring(0, Math.min(220, text.length()));
    }

    /**
     * Records what a callback draws: quads and textures are kept for rendering, and other calls
     * are only counted.
     */
    private static final class Mesh implements VisualCanvas {
        final AudioProbe audio;
        private String callback = "";
        Mesh(AudioProbe audio) { this.audio = audio; }
        final Map<String, Texture> textures = new LinkedHashMap<>();
        final List<Quad> quads = new ArrayList<>();
        /**
         * pose changes only through pose(-1, ...). correction is set from outside after copying.
         */
        Matrix4f pose = new Matrix4f(), correction = new Matrix4f();
        int operations, nonGeometry; double yaw;

        /**
         * The 4096 limit applies per frame because operations resets here. Textures are not
         * cleared.
         */
        void clearFrame() { quads.clear(); pose.identity(); nonGeometry = operations = 0; }
        /**
         * The copy carries textures, quads, pose and nonGeometry. operations, callback, yaw and
         * correction are not copied.
         */
        Mesh copy() { Mesh m = new Mesh(audio); m.textures.putAll(textures); m.quads.addAll(quads); m.pose.set(pose); m.nonGeometry = nonGeometry; return m; }
        /**
         * Only quad and pose calls count, and the 4097th throws.
         */
        private void count() { if (++operations > 4096) throw new IllegalArgumentException("Visual frame exceeds 4096 primitives"); }
        @Override public void texture(String name, int width, int height, int[] pixels) {
            // A name must be 1–48 characters from the allowed set with no "..". Each side must be
            // 1–128, and pixels must match exactly: 16×16 needs 256 ints.
            if (name == null || !name.matches("[a-z0-9_/.-]{1,48}") || name.contains("..") || width < 1 || height < 1
                || width > 128 || height > 128 || pixels == null || pixels.length != width * height)
                throw new IllegalArgumentException("Invalid texture");
            // The first registration of a name wins, and later ones with the same name are
            // ignored. There are at most 16 distinct names. Pixels are cloned on storage.
            if (textures.containsKey(name)) return;
            if (textures.size() >= 16) throw new IllegalArgumentException("Module texture limit reached");
            textures.put(name, new Texture(width, height, pixels.clone()));
        }
        @Override public void quad(String texture, net.minecraft.class_243 a, net.minecraft.class_243 b,
                net.minecraft.class_243 c, net.minecraft.class_243 d, float u0, float v0, float u1, float v1,
                int rgba, boolean luminous) {
            // Counting happens before validation, so rejected or dropped quads still use up the
            // limit. A null texture becomes "" and renders untextured.
            count(); if (texture == null) texture = "";
            if (!texture.isEmpty() && !textures.containsKey(texture)) throw new IllegalArgumentException("Unknown local texture: " + texture);
            for (var p : new net.minecraft.class_243[]{a, b, c, d}) if (p == null || !Double.isFinite(p.method_1027())) throw new IllegalArgumentException("Non-finite geometry");
            // The sum is finite only if all four values are finite and their sum does not
            // overflow.
            if (!Float.isFinite(u0 + v0 + u1 + v1)) throw new IllegalArgumentException("Non-finite UV");
            // Fully transparent quads pass validation but are not stored.
            if ((rgba >>> 24) == 0) return;
            // Dropped only when both tests, over (a,b,c) and (a,c,d), fall below 1e-16. One
            // passing half keeps the quad.
            if (b.method_1020(a).method_1036(c.method_1020(a)).method_1027() < 1e-16
                && c.method_1020(a).method_1036(d.method_1020(a)).method_1027() < 1e-16) return;
            // The pose is not applied here. render applies the final pose of the frame to every
            // quad.
            quads.add(new Quad(texture, new net.minecraft.class_243[]{a, b, c, d}, u0, v0, u1, v1, rgba, luminous));
        }
        /**
         * Billboards, lines and the other overlay calls below only add to nonGeometry and do not
         * count toward the 4096 limit.
         */
        @Override public void billboard(String t, net.minecraft.class_243 c, float w, float h, float roll, int tint, boolean l) { nonGeometry++; }
        @Override public void line(net.minecraft.class_243 a, net.minecraft.class_243 b, float width, int c) { nonGeometry++; }
        /**
         * Part -1 sets the whole-model pose in degrees. Post-multiplying with JOML scales a point
         * first, then rotates it about Z, Y and X, then translates it. Parts 0–63 are only
         * counted.
         */
        @Override public void pose(int part, net.minecraft.class_243 p, net.minecraft.class_243 rotation, net.minecraft.class_243 s) {
            count();
            if (part < -1 || part > 63 || !Double.isFinite(p.method_1027() + rotation.method_1027() + s.method_1027()))
                throw new IllegalArgumentException("Invalid part pose");
            if (part == -1) pose.identity().translate((float) p.field_1352, (float) p.field_1351, (float) p.field_1350)
                .rotateX((float) Math.toRadians(rotation.field_1352))
                .rotateY((float) Math.toRadians(rotation.field_1351))
                .rotateZ((float) Math.toRadians(rotation.field_1350))
                .scale((float) s.field_1352, (float) s.field_1351, (float) s.field_1350);
            else nonGeometry++;
        }
        @Override public void text(String t, int x, int y, int c) { nonGeometry++; }
        @Override public void rect(int x, int y, int w, int h, int c) { nonGeometry++; }
        @Override public void image(String name, int x, int y, int w, int h, int c) { nonGeometry++; }
        @Override public void camera(float y, float p, float r) { nonGeometry++; }
        @Override public void screen(String m, boolean freeLook) { nonGeometry++; }
        /**
         * Sound calls are forwarded with the current callback name, and also count as
         * non-geometry.
         */
        @Override public void defineSound(String id, int rate, float[] samples) {
            nonGeometry++; audio.define(id, rate, samples, callback);
        }
        @Override public void playSound(String id, net.minecraft.class_243 p, float volume, float pitch) {
            nonGeometry++; audio.play(id, callback);
        }

    }

    /**
     * Transforms all quads with an 18° downward tilt, the view yaw, the correction and the pose.
     * It then fits the x/y bounds so the larger span fills 196 px around (112, 112): a 2-unit span
     * gives 98 px per unit. An empty or flat mesh uses scale 1.
     */
    private static java.awt.image.BufferedImage render(Sample sample) {
        Mesh mesh = sample.mesh;
        var image = new java.awt.image.BufferedImage(SIZE, HEIGHT, java.awt.image.BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(new java.awt.Color(0x202832)); g.fillRect(0, 0, SIZE, HEIGHT);
        Matrix4f total = new Matrix4f().rotateX((float) Math.toRadians(18))
            .rotateY((float) Math.toRadians(mesh.yaw)).mul(mesh.correction).mul(mesh.pose);
        java.util.List<Vector3f[]> projected = new java.util.ArrayList<>();
        float minX = Float.POSITIVE_INFINITY, minY = minX, maxX = Float.NEGATIVE_INFINITY, maxY = maxX;
        for (Quad quad : mesh.quads) {
            Vector3f[] p = new Vector3f[4];
            for (int i = 0; i < 4; i++) {
                net.minecraft.class_243 pt = quad.points[i];
                p[i] = total.transformPosition(new Vector3f((float) pt.field_1352, (float) pt.field_1351, (float) pt.field_1350));
                minX = Math.min(minX, p[i].x); maxX = Math.max(maxX, p[i].x);
                minY = Math.min(minY, p[i].y); maxY = Math.max(maxY, p[i].y);
            }
            projected.add(p);
        }
        float size = Math.max(maxX - minX, maxY - minY), scale = size > 1e-6f ? 196f / size : 1f;
        float centerX = (minX + maxX) / 2, centerY = (minY + maxY) / 2;
        // Depth covers only the top 224×224 square, and the labels are drawn below it. A larger z
        // is nearer, since pixels are drawn only when z exceeds the stored value.
        double[] depth = new double[SIZE * SIZE];
        java.util.Arrays.fill(depth, Double.NEGATIVE_INFINITY);
        for (int index = 0; index < projected.size(); index++) {
            Quad quad = mesh.quads.get(index);
            Vector3f[] p = projected.get(index);
            double[][] screen = new double[4][];
            // Y is negated because image rows grow downward.
            for (int i = 0; i < 4; i++) screen[i] = new double[]{112 + (p[i].x - centerX) * scale, 112 - (p[i].y - centerY) * scale, p[i].z};
            // UV per corner: corner 0 gets (u0, v1), corner 1 (u0, v0), corner 2 (u1, v0) and
            // corner 3 (u1, v1).
            double[][] st = {{quad.u0, quad.v1}, {quad.u0, quad.v0}, {quad.u1, quad.v0}, {quad.u1, quad.v1}};
            Vector3f normal = new Vector3f(p[1]).sub(p[0]).cross(new Vector3f(p[2]).sub(p[0]));
            // Shading is 0.55–1.0 from the absolute cosine to a fixed light direction, so both
            // faces are lit the same. Luminous quads get 1, and a zero normal gets 0.7.
            double light = quad.luminous ? 1 : normal.lengthSquared() > 1e-12
                ? .55 + .45 * Math.abs(normal.normalize().dot(new Vector3f(.3f, .7f, .6f).normalize())) : .7;
            // Each quad is split along its 0–2 diagonal.
            triangle(image, depth, screen, st, 0, 1, 2, quad, mesh.textures, light);
            triangle(image, depth, screen, st, 0, 2, 3, quad, mesh.textures, light);
        }
        g.setFont(new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 10));
        g.setColor(java.awt.Color.WHITE);
        g.drawString(sample.label, 6, 239);
        String status = sample.observation.get("outcome").getAsString();
        g.drawString(status, 6, 253);
        if (!projected.isEmpty()) g.drawString(String.format(java.util.Locale.ROOT, "%d quads; auto-fit span %.3f blocks", projected.size(), size), 6, 267);
        g.dispose();
        return image;
    }

    /**
     * Fills one triangle of a quad pixel by pixel using barycentric weights, clipped to 0–223 on
     * both axes.
     */
    private static void triangle(java.awt.image.BufferedImage image, double[] depth, double[][] p, double[][] st, int a, int b, int c,
                                 Quad quad, Map<String, Texture> textures, double light) {
        double[] A = p[a], B = p[b], C = p[c];
        double denominator = (B[1] - C[1]) * (A[0] - C[0]) + (C[0] - B[0]) * (A[1] - C[1]);
        // Near-zero signed area means a degenerate triangle on screen.
        if (Math.abs(denominator) < 1e-8) return;
        int minimumX = Math.max(0, (int) Math.floor(Math.min(A[0], Math.min(B[0], C[0]))));
        int maximumX = Math.min(SIZE - 1, (int) Math.ceil(Math.max(A[0], Math.max(B[0], C[0]))));
        int minimumY = Math.max(0, (int) Math.floor(Math.min(A[1], Math.min(B[1], C[1]))));
        int maximumY = Math.min(SIZE - 1, (int) Math.ceil(Math.max(A[1], Math.max(B[1], C[1]))));
        Texture texture = textures.get(quad.texture);
        for (int y = minimumY; y <= maximumY; y++) for (int x = minimumX; x <= maximumX; x++) {
            // Weights are sampled at pixel centres. Dividing by the signed denominator keeps them
            // non-negative inside either winding, so both facings draw.
            double aw = ((B[1] - C[1]) * (x + .5 - C[0]) + (C[0] - B[0]) * (y + .5 - C[1])) / denominator;
            double bw = ((C[1] - A[1]) * (x + .5 - C[0]) + (A[0] - C[0]) * (y + .5 - C[1])) / denominator;
            double cw = 1 - aw - bw;
            if (aw < 0 || bw < 0 || cw < 0) continue;
            double z = aw * A[2] + bw * B[2] + cw * C[2];
            int offset = y * SIZE + x; if (z <= depth[offset]) continue;
            // With an empty or unregistered texture name the source is opaque white, so only the
            // quad colour shows.
            int source = 0xffffffff;
            if (texture != null) {
                double u = aw * st[a][0] + bw * st[b][0] + cw * st[c][0];
                double v = aw * st[a][1] + bw * st[b][1] + cw * st[c][1];
                // Nearest-neighbour lookup. The clamp maps u = 1 on a 16-wide texture from 16 to
                // 15.
                source = texture.pixels[Math.clamp((int) (v * texture.height), 0, texture.height - 1) * texture.width
                    + Math.clamp((int) (u * texture.width), 0, texture.width - 1)];
            }
            // Texture alpha and quad alpha multiply: 128/255 × 255/255 ≈ 0.5.
            double alpha = ((source >>> 24) / 255d) * ((quad.color >>> 24) / 255d);
            if (alpha <= 0) continue;
            int background = image.getRGB(x, y), result = 0xff000000;
            for (int shift : new int[]{16, 8, 0}) {
                // Each channel is texture × colour / 255 × light × alpha plus background × (1 −
                // alpha). Depth is written even for partly transparent pixels.
                int value = (int) (((source >> shift) & 255) * ((quad.color >> shift) & 255) / 255d * light * alpha
                    + ((background >> shift) & 255) * (1 - alpha));
                result |= Math.clamp(value, 0, 255) << shift;
            }
            image.setRGB(x, y, result); depth[offset] = z;
        }
    }

    /**
     * Not instantiable; all members are static.
     */
    private VisualProbe() {}
}
