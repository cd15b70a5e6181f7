// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.util.text;

import java.util.ArrayList;
import java.util.List;

public abstract class TextComponent implements IFormattableTextComponent {
    private final List<ITextComponent> siblings = new ArrayList<>();

    protected abstract String getContents();

    @Override
    public IFormattableTextComponent func_230529_a_(ITextComponent sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(getContents());
        for (ITextComponent sibling : siblings) {
            text.append(sibling.getString());
        }
        return text.toString();
    }
}
