// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.server;

import java.util.Arrays;
import java.util.List;

import net.minecraft.advancements.AdvancementManager;
import net.minecraft.world.World;

public class MinecraftServer {
    // The overworld, the nether and the end.
    private final List<World> worlds = Arrays.asList(new World(false), new World(false), new World(false));
    private final AdvancementManager advancements = new AdvancementManager();

    public Iterable<World> func_212370_w() {
        return worlds;
    }

    public AdvancementManager func_191949_aK() {
        return advancements;
    }

    public World overworld() {
        return worlds.get(0);
    }
}
