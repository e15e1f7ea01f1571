/*
 * Builds a deterministic mono sample buffer: each sample evaluates the chosen waveform at a phase
 * that advances by the current pitch, blends in seeded noise, and is scaled by a short fade-in and
 * fade-out envelope.
 */
package dev.drasafen.runtime;

import java.util.Locale;
import java.util.Random;

/** Renders a simple synthesized sound: one waveform sweeping between two pitches, with noise mixed in. */
public final class SoundSynthesis {
    public static final int SAMPLE_RATE = 22_050;

    /**
     * Mono samples in -1..1 at 22,050 Hz. waveform is sine, square, saw, triangle or noise; the
     * pitch glides linearly from startHz to endHz; noise (0..1) is the share of seeded white
     * noise. The first and last 5 ms fade, so the sound starts and stops without a click.
     * seconds is 0..6, the most a module sound may hold.
     */
    public static float[] render(String waveform, double seconds, double startHz, double endHz, double noise, long seed) {
        String wave = waveform == null ? "" : waveform.toLowerCase(Locale.ROOT);
        if (!wave.matches("sine|square|saw|triangle|noise")) throw new IllegalArgumentException("Waveform must be sine, square, saw, triangle or noise");
        if (!(seconds > 0 && seconds <= 6)) throw new IllegalArgumentException("Sound length must be 0..6 seconds");
        if (!(startHz >= 0 && startHz <= SAMPLE_RATE / 2.0 && endHz >= 0 && endHz <= SAMPLE_RATE / 2.0))
            throw new IllegalArgumentException("Frequencies must be 0..11025 Hz");
        if (!(noise >= 0 && noise <= 1)) throw new IllegalArgumentException("Noise must be 0..1");
        // At least one sample; for example 0.5 s gives 11,025.
        int length = Math.max(1, (int) Math.round(seconds * SAMPLE_RATE));
        // SAMPLE_RATE / 200 is 110 samples; capping it at half the length makes a very short sound
        // ramp up to its middle and down again, and a one-sample sound gets fade 0 and no
        // envelope.
        int fade = Math.min(length / 2, SAMPLE_RATE / 200);
        Random random = new Random(seed);
        float[] out = new float[length];
        double phase = 0;
        for (int i = 0; i < length; i++) {
            // i / length never reaches 1, so the last sample sits one step short of endHz.
            double hz = startHz + (endHz - startHz) * i / length;
            double tone = switch (wave) {
                case "sine" -> Math.sin(2 * Math.PI * phase);
                case "square" -> phase < 0.5 ? 1 : -1;
                case "saw" -> 2 * phase - 1;
                case "triangle" -> 1 - 4 * Math.abs(phase - 0.5);
                default -> random.nextDouble() * 2 - 1;
            };
            // The noise waveform and the noise mix draw from the same Random, so a given seed
            // always yields the same buffer.
            double mix = noise == 0 ? tone : tone * (1 - noise) + (random.nextDouble() * 2 - 1) * noise;
            double envelope = fade == 0 ? 1 : Math.min(1, Math.min(i, length - 1 - i) / (double) fade);
            out[i] = (float) (mix * envelope);
            phase += hz / SAMPLE_RATE;
            // Keeps phase in 0..1, which every waveform formula assumes; 441 Hz adds 0.02 per
            // sample and wraps every 50 samples.
            phase -= Math.floor(phase);
        }
        return out;
    }

    private SoundSynthesis() {}
}
