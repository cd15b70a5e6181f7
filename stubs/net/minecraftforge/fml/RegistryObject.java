// Stand-in for Forge 1.16.5, the host: called members only.
package net.minecraftforge.fml;

import java.util.Map;

import net.minecraft.util.ResourceLocation;

public class RegistryObject<T> {
    private final ResourceLocation name;
    private final Map<ResourceLocation, ?> registry;

    public RegistryObject(ResourceLocation name, Map<ResourceLocation, ?> registry) {
        this.name = name;
        this.registry = registry;
    }

    /** The registered object; it fails before registration, as in Forge. */
    @SuppressWarnings("unchecked")
    public T get() {
        Object value = registry.get(name);
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + name);
        }
        return (T) value;
    }
}
