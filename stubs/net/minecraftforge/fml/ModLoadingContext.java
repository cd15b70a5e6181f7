// Stand-in for Forge 1.16.5, the host: called members only.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private Path gameDir;
    private String activeModId;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Set by the loader before it constructs a mod. */
    public void setActiveMod(Path gameDir, String modId) {
        this.gameDir = gameDir;
        this.activeModId = modId;
    }

    /** Fills the spec from config/<modid>-<type>.toml in the game folder. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        // This stub reads the file at once, whereas Forge loads it later.
        spec.load(gameDir.resolve("config").resolve(activeModId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
    }
}
