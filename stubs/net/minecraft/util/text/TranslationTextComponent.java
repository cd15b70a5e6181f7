// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.util.text;

import java.util.HashMap;
import java.util.Map;

public class TranslationTextComponent extends TextComponent {
    /** The loaded mods' en_us.json, filled by the host. */
    public static final Map<String, String> LANGUAGE = new HashMap<>();
    private final String key;
    private final Object[] args;

    public TranslationTextComponent(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    /** The translation with its arguments, or the key itself when no language file has it. */
    @Override
    protected String getContents() {
        String format = LANGUAGE.get(key);
        if (format == null) {
            return key;
        }
        Object[] shown = new Object[args.length];
        for (int index = 0; index < args.length; index++) {
            shown[index] = args[index] instanceof ITextComponent ? ((ITextComponent) args[index]).getString() : args[index];
        }
        return String.format(format, shown);
    }
}
