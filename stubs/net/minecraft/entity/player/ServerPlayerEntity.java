// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.entity.player;

import net.minecraft.advancements.PlayerAdvancements;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;

public class ServerPlayerEntity extends LivingEntity {
    private final MinecraftServer server;
    private final PlayerAdvancements advancements;

    public ServerPlayerEntity(MinecraftServer server, String name) {
        super(new EntityType(new ResourceLocation("minecraft", "player")));
        this.server = server;
        // Advancement progress here starts empty each run; Minecraft loads and saves it per
        // player.
        this.advancements = new PlayerAdvancements(name);
    }

    public MinecraftServer func_184102_h() {
        return server;
    }

    public PlayerAdvancements func_192039_O() {
        return advancements;
    }
}
