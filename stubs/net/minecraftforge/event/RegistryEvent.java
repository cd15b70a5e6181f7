// Stand-in for Forge 1.16.5, the host: called members only.
package net.minecraftforge.event;

public class RegistryEvent {
    /** Fired on each mod's bus when the registries are filled. */
    public static class Register extends RegistryEvent {
    }
}
