// Stand-in for the game and Forge's loader, the host: single-player at the console. It loads the
// mods as Forge does, starts the server, lets the player join (an operator, or level 0 with
// --no-cheats) and reads console lines until "stop". Usage: host.Launcher [gameFolder] [--no-cheats]
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.command.CommandSource;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.item.ExperienceOrbEntity;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.item.TNTEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.server.FMLServerStartingEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.server.ServerLifecycleHooks;
import net.minecraftforge.registries.ForgeRegistries;

public final class Launcher {
    public static void main(String[] args) throws Exception {
        List<String> arguments = new ArrayList<>(Arrays.asList(args));
        boolean cheats = !arguments.remove("--no-cheats");
        run(Paths.get(arguments.isEmpty() ? "run" : arguments.get(0)), cheats ? 4 : 0, System.in);
    }

    public static void run(Path gameDir, int permissionLevel, InputStream input) throws Exception {
        IEventBus forgeBus = MinecraftForge.EVENT_BUS;
        List<IEventBus> modBuses = loadMods(gameDir);
        // One untyped registry event stands for all registries; Forge posts a separate
        // RegistryEvent.Register for each registry type.
        modBuses.forEach(bus -> bus.post(new RegistryEvent.Register()));
        System.out.println("Registered items: " + ForgeRegistries.ITEMS.keySet());
        FMLCommonSetupEvent commonSetup = new FMLCommonSetupEvent();
        modBuses.forEach(bus -> bus.post(commonSetup));
        commonSetup.runWork();
        modBuses.forEach(bus -> bus.post(new FMLClientSetupEvent()));

        MinecraftServer server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        CommandDispatcher<CommandSource> dispatcher = new CommandDispatcher<>();
        forgeBus.post(new RegisterCommandsEvent(dispatcher));
        forgeBus.post(new FMLServerStartingEvent());
        ServerPlayerEntity player = new ServerPlayerEntity(server, "Player");
        server.overworld().addEntity(player);
        Minecraft.func_71410_x().field_71439_g = new ClientPlayerEntity();
        System.out.println("Player joined the game");
        CommandSource source = new CommandSource(permissionLevel);

        BufferedReader console = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            String[] words = line.trim().split(" +");
            try {
                if (line.startsWith("/")) {
                    System.out.println("Command result: " + dispatcher.execute(line.substring(1), source));
                } else if (words[0].equals("summon")) {
                    for (int index = 0; index < count(words, 2); index++) {
                        server.overworld().addEntity(summon(words[1]));
                    }
                } else if (words[0].equals("ignite")) {
                    for (int index = 0; index < count(words, 1); index++) {
                        server.overworld().addEntity(new TNTEntity(player));
                    }
                } else if (words[0].equals("tick")) {
                    // Ticks happen only when typed, on the console thread, whereas the game's
                    // server ticks by itself twenty times a second on its own thread.
                    for (int index = 0; index < count(words, 1); index++) {
                        for (TickEvent.Phase phase : TickEvent.Phase.values()) {
                            forgeBus.post(new TickEvent.ServerTickEvent(phase));
                        }
                        for (TickEvent.Phase phase : TickEvent.Phase.values()) {
                            forgeBus.post(new TickEvent.ClientTickEvent(phase));
                        }
                    }
                } else if (words[0].equals("key")) {
                    int key = Integer.parseInt(words[1]);
                    ClientRegistry.KEY_BINDINGS.stream().filter(binding -> binding.getKey() == key).forEach(KeyBinding::press);
                    forgeBus.post(new InputEvent.KeyInputEvent());
                } else if (words[0].equals("f3")) {
                    // Only the Java line is seeded, where the game's debug screen also lists
                    // memory, CPU and display lines before mods add theirs.
                    ArrayList<String> right = new ArrayList<>(Arrays.asList("Java: " + System.getProperty("java.version")));
                    forgeBus.post(new RenderGameOverlayEvent.Text(right));
                    right.forEach(text -> System.out.println("F3 right: " + text));
                } else if (words[0].equals("creative")) {
                    ItemGroup.GROUPS.forEach(Launcher::showCreativeTab);
                } else if (!line.trim().isEmpty()) {
                    System.out.println("Unknown console word: " + words[0]);
                }
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException refused) {
                // The dispatcher's refusals, and console words with a missing or wrong number.
                System.out.println("[CHAT] " + refused.getMessage());
            }
        }
        forgeBus.post(new FMLServerStoppingEvent());
        ServerLifecycleHooks.setCurrentServer(null);
        System.out.println("Stopped the server");
    }

    /**
     * Loads every mod that a META-INF/mods.toml on the classpath names, as Forge does: its language
     * file, its @Mod class constructed with its own mod bus, then its @Mod.EventBusSubscriber
     * classes for the client registered on the bus that each names.
     */
    private static List<IEventBus> loadMods(Path gameDir) throws Exception {
        List<IEventBus> modBuses = new ArrayList<>();
        Enumeration<URL> modFiles = Launcher.class.getClassLoader().getResources("META-INF/mods.toml");
        while (modFiles.hasMoreElements()) {
            URL modFile = modFiles.nextElement();
            // Only a mod in a classpath folder resolves here; a mod in a jar gives a jar: URL that
            // Paths.get cannot open, whereas Forge loads mods from jars.
            Path root = Paths.get(modFile.toURI()).getParent().getParent();
            List<Class<?>> classes = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                    // Every class under the mod's folder is loaded, though not initialised, to
                    // read its annotations; Forge finds @Mod and subscriber classes by scanning
                    // class files instead.
                    classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, Launcher.class.getClassLoader()));
                }
            }
            Config modsToml;
            try (InputStream stream = modFile.openStream()) {
                modsToml = new TomlParser().parse(stream);
            }
            for (Config mod : modsToml.<List<Config>>get("mods")) {
                String modId = mod.get("modId");
                System.out.println("Loading mod " + modId + " " + mod.get("version") + " (" + mod.get("displayName") + ")");
                Path language = root.resolve("assets/" + modId + "/lang/en_us.json");
                if (Files.exists(root.resolve("pack.mcmeta")) && Files.exists(language)) {
                    try (Reader reader = Files.newBufferedReader(language, StandardCharsets.UTF_8)) {
                        JsonObject entries = new JsonParser().parse(reader).getAsJsonObject();
                        entries.entrySet().forEach(entry -> TranslationTextComponent.LANGUAGE.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
                IEventBus modBus = new EventBus();
                modBuses.add(modBus);
                FMLJavaModLoadingContext.get().setModEventBus(modBus);
                ModLoadingContext.get().setActiveMod(gameDir, modId);
                for (Class<?> type : classes) {
                    Mod annotation = type.getAnnotation(Mod.class);
                    if (annotation != null && annotation.value().equals(modId)) {
                        type.getDeclaredConstructor().newInstance();
                    }
                }
                for (Class<?> type : classes) {
                    Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                    if (subscriber != null && subscriber.modid().equals(modId) && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                        (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
                    }
                }
            }
        }
        return modBuses;
    }

    private static int count(String[] words, int index) {
        return words.length > index ? Integer.parseInt(words[index]) : 1;
    }

    private static void showCreativeTab(ItemGroup group) {
        System.out.println("Creative tab " + group.getGroupName().getString() + ", icon " + idOf(group.func_78016_d().getItem()) + ": "
          + ForgeRegistries.ITEMS.entrySet().stream().filter(entry -> entry.getValue().getGroup() == group)
              .map(entry -> entry.getKey() + " \"" + new TranslationTextComponent("item." + entry.getKey().getNamespace() + "." + entry.getKey().getPath()).getString() + "\"")
              .collect(Collectors.joining(", ")));
    }

    /** minecraft:item and minecraft:experience_orb are loose drops, minecraft:tnt has no placer. */
    private static Entity summon(String id) {
        switch (id) {
            case "minecraft:item":
                return new ItemEntity();
            case "minecraft:experience_orb":
                return new ExperienceOrbEntity();
            case "minecraft:tnt":
                return new TNTEntity(null);
            default:
                String[] parts = id.contains(":") ? id.split(":", 2) : new String[] { "minecraft", id };
                return new Entity(new EntityType(new ResourceLocation(parts[0], parts[1])));
        }
    }

    private static ResourceLocation idOf(Item item) {
        for (Map.Entry<ResourceLocation, Item> entry : ForgeRegistries.ITEMS.entrySet()) {
            if (entry.getValue() == item) {
                return entry.getKey();
            }
        }
        return null;
    }
}
