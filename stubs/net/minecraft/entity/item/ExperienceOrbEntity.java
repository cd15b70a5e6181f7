// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.util.ResourceLocation;

public class ExperienceOrbEntity extends Entity {
    public ExperienceOrbEntity() {
        super(new EntityType(new ResourceLocation("minecraft", "experience_orb")));
    }
}
