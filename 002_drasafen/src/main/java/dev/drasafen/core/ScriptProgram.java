/*
 * Holds a generated program's sources, usage text and body settings. checked() throws
 * IllegalArgumentException with a readable message for any field the runtime cannot use, which
 * fits the model client's Validator contract.
 */
package dev.drasafen.core;

import java.util.List;

/**
 * A creation's behaviour: apiVersion 2 is Java (source, plus clientSource for visuals), any
 * other is Lua. scale sizes a creature's body; seat holds three fractions of its model's bounds
 * where a rider sits.
 */
public record ScriptProgram(int apiVersion, String source, String instructions, double scale, List<Double> seat,
                            String clientSource) {
    public boolean hasClient() {
        return clientSource != null && !clientSource.isBlank();
    }

    /** Rejects a program the runtime could not run. Returns this. */
    public ScriptProgram checked() {
        if (source == null || source.isBlank()) throw new IllegalArgumentException("Program source is empty");
        CreationLimits.checkSource(source);
        if (clientSource != null) CreationLimits.checkSource(clientSource);
        if (instructions == null) throw new IllegalArgumentException("Program instructions are missing");
        // The negated range also rejects NaN. Any positive value up to 32 passes here, though the
        // schema asks for at least 0.25.
        if (!(scale > 0 && scale <= 32)) throw new IllegalArgumentException("scale must be above 0 and at most 32");
        // seat is optional, but when present it needs exactly three non-null entries within 0..1,
        // NaN included among the rejects.
        if (seat != null && (seat.size() != 3 || seat.stream().anyMatch(f -> f == null || !(f >= 0 && f <= 1))))
            throw new IllegalArgumentException("seat needs three fractions of 0..1");
        return this;
    }
}
