// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.client.settings;

public class KeyBinding {
    private final String name;
    private final int key;
    private final String category;
    private int pressTime;

    public KeyBinding(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    /** Takes one queued press, if there is one. */
    public boolean func_151468_f() {
        if (pressTime == 0) {
            return false;
        }
        pressTime--;
        return true;
    }

    public void press() {
        pressTime++;
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    public String getCategory() {
        return category;
    }
}
