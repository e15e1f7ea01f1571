// Stand-in for brigadier's StringReader (not the real library): a cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) cursor++;
    }

    /** Reads up to the next space (or the end). */
    public String readUnquotedString() {
        // Takes any character up to a space; brigadier stops at any character outside 0-9, A-Z,
        // a-z, _, -, . and +.
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        String number = readUnquotedString();
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            // The error points past the word here; brigadier resets the cursor to the word's
            // start.
            throw error("Invalid integer '" + number + "'");
        }
    }

    public double readDouble() throws CommandSyntaxException {
        String number = readUnquotedString();
        try {
            double value = Double.parseDouble(number);
            if (Double.isFinite(value) && !number.matches(".*[a-zA-Z].*")) return value;
        } catch (NumberFormatException ignored) {
        }
        throw error("Invalid double '" + number + "'");
    }

    public boolean readBoolean() throws CommandSyntaxException {
        String value = readUnquotedString();
        if (value.equals("true")) return true;
        if (value.equals("false")) return false;
        throw error("Invalid bool, expected true or false but found '" + value + "'");
    }

    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) throw error("Expected '" + c + "'");
        skip();
    }

    /** An error at the current position of this line. */
    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(() -> message, string, cursor);
    }
}
