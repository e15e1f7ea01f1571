// Stand-in for brigadier's CommandDispatcher (not the real library): holds the registered command tree, parses a
// command line against it for a source and runs the command it reaches. A node whose requirement fails for the
// source is not reachable; literals are tried before arguments, and the deepest error is reported.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    /** Adds the command; a top-level literal registered twice is merged. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the whole line into the context of the command it ends at. */
    public CommandContext<S> parse(String input, S source) throws CommandSyntaxException {
        // Returns the context and throws on bad input here; brigadier's parse never throws and
        // returns ParseResults, whose errors surface when execute runs them.
        return descend(root, new StringReader(input), source, Map.of());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(input, source);
        return context.getCommand().run(context);
    }

    private CommandContext<S> descend(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : node.getChildren().stream().sorted(Comparator.comparing(c -> c.getType() != null)).toList()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> parsed = new HashMap<>(arguments);
            try {
                if (child.getType() == null) {
                    if (!reader.readUnquotedString().equals(child.getName())) continue;
                } else {
                    parsed.put(child.getName(), child.getType().parse(reader));
                }
                if (reader.canRead() && reader.peek() != ' ')
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                if (reader.canRead()) {
                    reader.skip();
                    return descend(child, reader, source, parsed);
                }
                if (child.getCommand() == null) throw reader.error("Unknown or incomplete command");
                return new CommandContext<>(source, parsed, child.getCommand());
            } catch (CommandSyntaxException e) {
                if (failure == null || e.getCursor() > failure.getCursor()) failure = e;
            }
        }
        reader.setCursor(start);
        throw failure != null ? failure : reader.error("Unknown or incomplete command");
    }
}
