// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.command;

import net.minecraft.util.text.ITextComponent;

public class CommandSource {
    private final int permissionLevel;

    public CommandSource(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public boolean func_197034_c(int level) {
        return permissionLevel >= level;
    }

    /** Feedback to the player who typed the command. */
    public void func_197030_a(ITextComponent message, boolean allowLogging) {
        System.out.println("[CHAT] " + message.getString());
    }
}
