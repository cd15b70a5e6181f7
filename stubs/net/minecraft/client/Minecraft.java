// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.client;

import net.minecraft.client.entity.player.ClientPlayerEntity;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The player, null until one joins a world. */
    public ClientPlayerEntity field_71439_g;

    public static Minecraft func_71410_x() {
        return INSTANCE;
    }
}
