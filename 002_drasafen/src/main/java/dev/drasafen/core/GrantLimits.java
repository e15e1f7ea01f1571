/*
 * Parses a wish's planned counts and tallies how many inventory stacks the granted items fill.
 */
package dev.drasafen.core;

/** Counting what a wish hands over. */
public final class GrantLimits {
    private GrantLimits() {}

    /** A planned count: a whole number of at least 1. */
    public static int count(String text) {
        int count;
        try {
            // Surrounding whitespace is stripped, so " 12 " gives 12, while "1.5" and empty text
            // throw.
            count = Integer.parseInt(text.strip());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Count must be a whole number: " + text);
        }
        if (count < 1) throw new IllegalArgumentException("Count must be at least 1: " + text);
        return count;
    }

    /** soFar plus the stacks that count items of this stack size fill; saturates instead of overflowing. */
    public static int addStacks(int soFar, int count, int maxStack) {
        // Ceiling division: 65 items with a stack size of 64 fill 2 stacks. A stack size of 0 or
        // below is treated as 1.
        long stacks = ((long) count + Math.max(1, maxStack) - 1) / Math.max(1, maxStack);
        // The sum is taken in long and capped, so a very large soFar gives Integer.MAX_VALUE
        // instead of wrapping negative.
        return (int) Math.min(Integer.MAX_VALUE, soFar + stacks);
    }
}
