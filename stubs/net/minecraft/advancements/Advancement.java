// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.advancements;

import java.util.Set;

import net.minecraft.util.text.ITextComponent;

public class Advancement {
    final Set<String> criteria;
    final ITextComponent title;

    Advancement(Set<String> criteria, ITextComponent title) {
        this.criteria = criteria;
        this.title = title;
    }
}
