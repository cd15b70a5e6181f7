// Stand-in for Forge 1.16.5, the host: called members only.
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        COMMON
    }
}
