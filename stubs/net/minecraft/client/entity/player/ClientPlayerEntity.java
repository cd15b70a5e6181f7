// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.client.entity.player;

import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;

public class ClientPlayerEntity extends Entity {
    public ClientPlayerEntity() {
        super(new EntityType(new ResourceLocation("minecraft", "player")));
    }

    /** Shows a line in the chat. */
    public void func_145747_a(ITextComponent message, UUID sender) {
        System.out.println("[CHAT] " + message.getString());
    }
}
