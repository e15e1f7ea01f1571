// Stand-in for brigadier's CommandSyntaxException (not the real library): a command line that cannot be
// parsed or run, with the message for the player and, where known, the input and the position of the fault.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        // Shows all input before the cursor; brigadier shows only the last ten characters, led by
        // '...'.
        return input == null || cursor < 0 ? message.getString()
                : message.getString() + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
