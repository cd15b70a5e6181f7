// Stand-in for Brigadier, the game's command library: called members only.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    /**
     * run declares no CommandSyntaxException here, unlike Brigadier's.
     */
    int run(CommandContext<S> context);
}
