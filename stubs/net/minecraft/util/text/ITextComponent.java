// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.util.text;

public interface ITextComponent {
    String getString();
}
