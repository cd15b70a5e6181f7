// Stand-in for Minecraft 1.16.5, the host: called members only.
package net.minecraft.advancements;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TranslationTextComponent;

public class AdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new HashMap<>();

    /** The advancement that data/<namespace>/advancements/<path>.json defines, or null. */
    public Advancement func_192778_a(ResourceLocation id) {
        return advancements.computeIfAbsent(id, AdvancementManager::load);
    }

    /**
     * Unlike Minecraft, which loads all data-pack advancements on reload, this reads one file on
     * first lookup, keeping only criterion names and display title; one without a display fails.
     */
    private static Advancement load(ResourceLocation id) {
        InputStream stream = AdvancementManager.class.getClassLoader()
          .getResourceAsStream("data/" + id.getNamespace() + "/advancements/" + id.getPath() + ".json");
        if (stream == null) {
            return null;
        }
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
            String title = json.getAsJsonObject("display").getAsJsonObject("title").get("translate").getAsString();
            Set<String> criteria = new HashSet<>();
            json.getAsJsonObject("criteria").entrySet().forEach(criterion -> criteria.add(criterion.getKey()));
            return new Advancement(criteria, new TranslationTextComponent(title));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
