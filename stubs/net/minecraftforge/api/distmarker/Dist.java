// Stand-in for Forge 1.16.5, the host: called members only.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
