// Stand-in for brigadier's Command (not the real library): what a node runs; the result counts as success.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    /**
     * No SINGLE_SUCCESS constant here, unlike brigadier's Command.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
