// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TranslationTextComponent;

public abstract class ItemGroup {
    /** The creative inventory's tabs. */
    public static final List<ItemGroup> GROUPS = new ArrayList<>();
    private final String label;

    public ItemGroup(String label) {
        this.label = label;
        GROUPS.add(this);
    }

    /** The tab's icon. */
    public abstract ItemStack func_78016_d();

    public ITextComponent getGroupName() {
        return new TranslationTextComponent("itemGroup." + label);
    }
}
