// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.entity;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType type) {
        super(type);
    }
}
