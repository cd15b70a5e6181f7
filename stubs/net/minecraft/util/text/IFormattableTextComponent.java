// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.util.text;

public interface IFormattableTextComponent extends ITextComponent {
    /** Appends a sibling. */
    IFormattableTextComponent func_230529_a_(ITextComponent sibling);
}
