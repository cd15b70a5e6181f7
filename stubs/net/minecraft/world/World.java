// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

public class World {
    private final boolean isClientSide;
    private final List<Entity> entities = new ArrayList<>();
    private int added;

    public World(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean func_201670_d() {
        return isClientSide;
    }

    /** The entities not removed, streamed from a copy, so a removal during the stream breaks nothing. */
    public Stream<Entity> getEntities() {
        entities.removeIf(Entity::isRemoved);
        return new ArrayList<>(entities).stream();
    }

    /** Adds an entity at a position fixed by its order (x = its index, y = 64, z = 0). */
    public void addEntity(Entity entity) {
        entity.setPosition(added++, 64, 0);
        entities.add(entity);
        // Forge posts this before adding and may cancel; here after.
        MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(entity, this));
    }
}
