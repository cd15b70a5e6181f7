// Stand-in for Forge 1.16.5, the host: called members only.
package net.minecraftforge.fml.client.registry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.text.TranslationTextComponent;

public class ClientRegistry {
    /** The key bindings in the game's controls: the ones that key presses reach. */
    public static final List<KeyBinding> KEY_BINDINGS = new ArrayList<>();

    public static void registerKeyBinding(KeyBinding binding) {
        KEY_BINDINGS.add(binding);
        // Forge only adds the binding and prints nothing.
        System.out.println("Controls: " + new TranslationTextComponent(binding.getName()).getString()
          + " (" + new TranslationTextComponent(binding.getCategory()).getString() + ") on key " + binding.getKey());
    }
}
