/*
 * Collects sound definitions and plays from a previewed Visual in two insertion-ordered maps, and
 * export turns them into WAV files and a JSON report. define keeps the first sound per id, play
 * counts each id and callback pair, and export walks both maps in the order their entries were
 * first added.
 */
package dev.drasafen.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Records what a previewed Visual does with sound: which sounds it defines and plays, and in
 * which callback. export writes each defined sound as a WAV file, so the preview's sound can be
 * heard and checked, and returns the record as JSON.
 */
public final class AudioProbe {
    /**
     * pcm holds samples meant to lie in -1..1; callback is the callback that defined the sound.
     */
    private record Sound(int rate, float[] pcm, String callback) {}

    private record Play(String id, String callback) {}

    /** How often a sound was played from one callback, and whether it was defined at the first play. */
    private static final class Count {
        int count;
        boolean defined;
    }

    private final Map<String, Sound> sounds = new LinkedHashMap<>();
    /**
     * Keyed by id and callback together, so one sound played from two callbacks gives two entries.
     */
    private final Map<Play, Count> plays = new LinkedHashMap<>();

    /** As in the game, the first definition of an id wins. */
    public void define(String id, int rate, float[] pcm, String callback) {
        if (id == null || pcm == null || rate < 1) throw new IllegalArgumentException("Invalid sound");
        // The array is cloned so later changes by the caller do not reach the recorded sound.
        sounds.putIfAbsent(id, new Sound(rate, pcm.clone(), callback));
    }

    public void play(String id, String callback) {
        Count count = plays.computeIfAbsent(new Play(id, callback), play -> {
            Count first = new Count();
            // Decided at the first play only: a sound played before it is defined stays reported
            // as undefined even after a later define.
            first.defined = sounds.containsKey(id);
            return first;
        });
        count.count++;
    }

    /**
     * Writes sound-N.wav (16-bit mono PCM) per definition into directory and returns
     * {definitions:[{id, callback, sample_rate, samples, seconds, peak, file}],
     * plays:[{id, callback, count, defined}]}. Files are numbered because ids are the module's own text.
     */
    public JsonElement export(Path directory) throws IOException {
        Files.createDirectories(directory);
        JsonArray definitions = new JsonArray();
        int index = 0;
        for (Map.Entry<String, Sound> entry : sounds.entrySet()) {
            Sound sound = entry.getValue();
            // Numbers follow definition order, starting at sound-0.wav.
            String file = "sound-" + index++ + ".wav";
            // Two bytes per sample, little-endian as the signed 16-bit format below expects.
            ByteBuffer pcm = ByteBuffer.allocate(sound.pcm().length * 2).order(ByteOrder.LITTLE_ENDIAN);
            float peak = 0;
            for (float sample : sound.pcm()) {
                // NaN and infinities become silence and values outside -1..1 are clipped; for
                // example 0.5 becomes round(0.5 * 32767) = 16384 and -2 becomes -32767. peak is
                // taken after clipping, so it never exceeds 1.
                float v = Float.isFinite(sample) ? Math.clamp(sample, -1, 1) : 0;
                peak = Math.max(peak, Math.abs(v));
                pcm.putShort((short) Math.round(v * Short.MAX_VALUE));
            }
            AudioFormat format = new AudioFormat(sound.rate(), 16, 1, true, false);
            // The stream length counts frames of one 2-byte sample each, so it equals the sample
            // count.
            try (AudioInputStream stream = new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, sound.pcm().length)) {
                AudioSystem.write(stream, AudioFileFormat.Type.WAVE, directory.resolve(file).toFile());
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", entry.getKey());
            item.addProperty("callback", sound.callback());
            item.addProperty("sample_rate", sound.rate());
            item.addProperty("samples", sound.pcm().length);
            // For example, 22050 samples at 44100 Hz give 0.5 seconds.
            item.addProperty("seconds", sound.pcm().length / (double) sound.rate());
            item.addProperty("peak", peak);
            item.addProperty("file", file);
            definitions.add(item);
        }
        JsonArray played = new JsonArray();
        for (Map.Entry<Play, Count> entry : plays.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", entry.getKey().id());
            item.addProperty("callback", entry.getKey().callback());
            item.addProperty("count", entry.getValue().count);
            item.addProperty("defined", entry.getValue().defined);
            played.add(item);
        }
        JsonObject out = new JsonObject();
        out.add("definitions", definitions);
        out.add("plays", played);
        return out;
    }
}
