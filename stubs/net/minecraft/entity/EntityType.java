// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.entity;

import net.minecraft.util.ResourceLocation;

public class EntityType {
    private final ResourceLocation registryName;

    public EntityType(ResourceLocation registryName) {
        this.registryName = registryName;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }
}
