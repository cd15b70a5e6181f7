// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;

public class TNTEntity extends Entity {
    private final LivingEntity placer;

    public TNTEntity(LivingEntity placer) {
        super(new EntityType(new ResourceLocation("minecraft", "tnt")));
        this.placer = placer;
    }

    /** Whoever ignited it, or null. */
    public LivingEntity func_94083_c() {
        return placer;
    }
}
