// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.entity;

import java.util.UUID;

public class Entity {
    private final EntityType type;
    private final UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private boolean removed;

    public Entity(EntityType type) {
        this.type = type;
    }

    public UUID func_110124_au() {
        return uuid;
    }

    public EntityType func_200600_R() {
        return type;
    }

    public double func_226277_ct_() {
        return x;
    }

    public double func_226278_cu_() {
        return y;
    }

    public double func_226281_cx_() {
        return z;
    }

    /** Marks the entity removed; its world drops it before the next look at its entities. */
    public void func_70106_y() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
