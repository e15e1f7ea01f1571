/*
 * Holds sounds that modules define as float samples, converting them to 16-bit mono PCM kept in
 * memory under a key built from a module prefix and the sound name. play() makes a sound instance
 * whose id pairs the drasafen_pcm namespace with that key, and load() maps such a location back to
 * the stored data, logging the first request per path. Storage is bounded: 24 names per module,
 * 256 sounds overall with least-recently-used eviction, and 256 tracked modules. define, defined,
 * load and clear share the class lock.
 */
package dev.drasafen.client;

import dev.drasafen.DrasaFen;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_4231;

/** Module-defined PCM sounds, kept in memory and played on the module's own call. */
public final class CustomSounds {
    public static final String NAMESPACE = "drasafen_pcm";
    private static final Map<String, class_4231> SOUNDS = new LinkedHashMap<>(64, 0.75F, true);
    private static final Map<String, Set<String>> NAMES = new HashMap<>();

    private CustomSounds() {
    }

    private static String key(String module, String name) {
        // Only the first 16 characters of the module name are used, so modules that agree in those
        // share keys; module ab with sound zap gives ab/zap.
        return module.substring(0, Math.min(16, module.length())) + "/" + name;
    }

    /** Stores mono samples as 16-bit PCM under the module's namespace. */
    static synchronized void define(String module, String name, int sampleRate, float[] samples) {
        if (name == null || !name.matches("[a-z0-9_.-]{1,32}"))
            throw new IllegalArgumentException("Sound names use a-z, 0-9, _ . - (1..32)");
        if (sampleRate < 8_000 || sampleRate > 48_000 || samples == null
                || samples.length < 1 || samples.length > sampleRate * 6L)
            throw new IllegalArgumentException("Sound needs 8000..48000 Hz mono samples, at most 6 seconds");
        // Redefining an existing sound does nothing once its arguments pass validation, so the
        // first samples are kept.
        if (defined(module, name)) return;
        Set<String> names = NAMES.computeIfAbsent(module, m -> new HashSet<>());
        // Names evicted from SOUNDS stay in the module's set, so they still count toward 24 but
        // may be defined again.
        if (!names.contains(name) && names.size() >= 24)
            throw new IllegalStateException("Module sound limit (24) reached");

        // The buffer is written in native byte order, and the AudioFormat is told which order that
        // is.
        boolean big = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
        ByteBuffer pcm = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.nativeOrder());
        for (float sample : samples) {
            // NaN and infinite samples become silence; others are clamped to [-1, 1] and scaled by
            // 32767, so 0.5 rounds to 16384.
            float v = Float.isFinite(sample) ? Math.clamp(sample, -1, 1) : 0;
            pcm.putShort((short) Math.round(v * Short.MAX_VALUE));
        }
        pcm.flip();
        names.add(name);
        SOUNDS.put(key(module, name), new class_4231(pcm, new AudioFormat(
                sampleRate, 16, 1, true, big)));
        // SOUNDS is access-ordered, so its first key is the one least recently defined or loaded;
        // its served flag goes too, so a later load logs again.
        while (SOUNDS.size() > 256) {
            String oldest = SOUNDS.keySet().iterator().next();
            SOUNDS.remove(oldest);
            SERVED.remove(oldest);
        }
        while (NAMES.size() > 256) NAMES.remove(NAMES.keySet().iterator().next());
    }

    static synchronized boolean defined(String module, String name) {
        return SOUNDS.containsKey(key(module, name));
    }

    /** Plays a defined module sound at a position, or relative to the listener when none is given. */
    public static void play(String module, String name, class_243 position, float volume, float pitch) {
        // Non-finite or non-positive volume, non-finite pitch, or a position whose squared length
        // is not finite end the call silently, as does an undefined sound. Volume is then clamped
        // to 0..4 and pitch to 0.5..2.
        if (!Float.isFinite(volume) || !Float.isFinite(pitch) || volume <= 0
                || position != null && !Double.isFinite(position.method_1027())) return;
        String key = key(module, name);
        if (!defined(module, name)) return;
        class_2960 id = class_2960.method_60655(NAMESPACE, key);
        class_310.method_1551().method_1483().method_4873(
                new Instance(id, position, Math.clamp(volume, 0, 4), Math.clamp(pitch, 0.5F, 2)));
    }

    /**
     * Strips an optional sounds/ prefix and .ogg suffix, so sounds/ab/zap.ogg looks up ab/zap;
     * returns null when that sound is not defined.
     */
    public static synchronized class_4231 load(class_2960 location) {
        String path = location.method_12832();
        if (path.startsWith("sounds/")) path = path.substring(7);
        if (path.endsWith(".ogg")) path = path.substring(0, path.length() - 4);
        class_4231 sound = SOUNDS.get(path);
        if (SERVED.add(path)) DrasaFen.LOGGER.info("Module sound {} {}",
                path, sound == null ? "is not defined" : "played");
        return sound;
    }

    /**
     * Paths load() has already logged; emptied by clear() and trimmed when a sound is evicted.
     */
    private static final Set<String> SERVED = new HashSet<>();

    public static synchronized void clear() {
        SOUNDS.clear();
        NAMES.clear();
        SERVED.clear();
    }

    /**
     * Without a position the instance is relative to the listener at offset zero; the position
     * also picks which of the two attenuation types it reports.
     */
    private record Instance(class_2960 id, class_243 position, float volume, float pitch) implements class_1113 {
        @Override
        public class_2960 method_4775() {
            return id;
        }

        @Override
        public class_1146 method_4783(class_1144 manager) {
            return new class_1146(id, null);
        }

        public class_1146 getSoundEvent() {
            return new class_1146(id, null);
        }

        @Override
        public class_1111 method_4776() {
            // A single non-streamed sound under the same id, with weight 1 and fixed factors of 1;
            // the final 16 is its attenuation distance.
            return new class_1111(id, r -> 1, r -> 1, 1,
                    class_1111.class_1112.field_5474, false, false, 16);
        }

        @Override
        public class_3419 method_4774() {
            return class_3419.field_15248;
        }

        @Override
        public boolean method_4786() {
            return false;
        }

        @Override
        public boolean method_4787() {
            return position == null;
        }

        @Override
        public int method_4780() {
            return 0;
        }

        @Override
        public float method_4781() {
            return volume;
        }

        @Override
        public float method_4782() {
            return pitch;
        }

        @Override
        public double method_4784() {
            return position == null ? 0 : position.field_1352;
        }

        @Override
        public double method_4779() {
            return position == null ? 0 : position.field_1351;
        }

        @Override
        public double method_4778() {
            return position == null ? 0 : position.field_1350;
        }

        @Override
        public class_1113.class_1114 method_4777() {
            return position == null ? class_1113.class_1114.field_5478 : class_1113.class_1114.field_5476;
        }

    }
}
