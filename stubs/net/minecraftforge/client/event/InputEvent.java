// Stand-in for Forge 1.16.5, the host: called members only.
package net.minecraftforge.client.event;

public class InputEvent {
    /** Posted after a key press was queued on the key bindings. */
    public static class KeyInputEvent extends InputEvent {
    }
}
