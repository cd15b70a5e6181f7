/*
 * Runs a small worker thread pool alongside a game server and uses it for periodic entity
 * bookkeeping. The tick handler counts loaded entities on the server thread, warns above a
 * threshold, and can remove dropped items and experience orbs. It also copies entity data into
 * snapshots, splits them into batches, and merges the worker results into a summary. Static state
 * (the pool, the in-flight flag, counters and the latest reports) is shared by the tick handler,
 * the admin command tree and the client overlay. Common setup fills in a tuning report, server
 * start rebuilds the pool from it, and server stop shuts the pool down and halts dispatch.
 */
package com.example.forcedmulticore;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.ExperienceOrbEntity;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.server.FMLServerStartingEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.server.ServerLifecycleHooks;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Entry point constructed once by the mod loader; all working state is static, so only the event
 * registrations depend on the instance.
 */
@Mod(ForcedMultiCoreMod.MOD_ID)
public final class ForcedMultiCoreMod {
    public static final String MOD_ID = "forcedmulticore";
    public static final String VERSION = "1.0.7";

    /**
     * Both property keys are only read back by sendStatus, which prints "default" when a key is
     * unset.
     */
    private static final String FORK_JOIN_PARALLELISM = "java.util.concurrent.ForkJoinPool.common.parallelism";
    private static final String NETTY_EVENT_LOOP_THREADS = "io.netty.eventLoopThreads";
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    /**
     * The icon method runs only when the tab is drawn, after registration, so the forward
     * reference to CPU_CORE resolves to the registered item.
     */
    private static final ItemGroup FORCED_MULTICORE_GROUP = new ItemGroup(MOD_ID) {
        @Override
        public ItemStack func_78016_d() {
            return new ItemStack(CPU_CORE.get());
        }
    };
    /**
     * Registered lazily through the deferred register; the constructor must attach ITEMS to the
     * mod bus for this entry to be created.
     */
    public static final RegistryObject<Item> CPU_CORE =
      ITEMS.register("cpu_core", () -> new Item(new Item.Properties().func_200916_a(FORCED_MULTICORE_GROUP)));

    private static final Logger LOGGER = LogManager.getLogger();
    private static final ForgeConfigSpec COMMON_SPEC;
    private static final CommonConfig CONFIG;

    /**
     * Written by common setup and by server start and read by the status command; volatile so each
     * reader sees the latest assigned report.
     */
    private static volatile TuningReport lastReport = TuningReport.notApplied();
    /**
     * Null while no server runs or when tuning yields zero threads; replaced only inside the
     * synchronized rebuild and shutdown methods, so the tick handler reads it once into a local.
     */
    private static volatile ExecutorService workerPool;
    /**
     * Keeps at most one analysis pass in flight: set on the server thread before submitting,
     * cleared by the pass's completion callback, by the empty-submission path, or when the pool is
     * rebuilt or shut down.
     */
    private static final AtomicBoolean analysisRunning = new AtomicBoolean(false);
    /**
     * Incremented only after the pool accepts a task, while jobsCompleted counts every finished
     * task, failed ones included; the gap is the number of tasks still queued or running.
     */
    private static final AtomicLong jobsSubmitted = new AtomicLong();
    private static final AtomicLong jobsCompleted = new AtomicLong();
    /**
     * Grows by the merged entity count of each pass, so batches whose tasks failed are left out.
     */
    private static final AtomicLong snapshotsProcessed = new AtomicLong();
    private static final AtomicLong entitiesCleaned = new AtomicLong();
    /**
     * Measured from just before batching to the merge callback, so queue wait is included along
     * with worker time.
     */
    private static final AtomicLong lastAnalysisNanos = new AtomicLong();
    private static volatile ParallelAnalysisResult lastAnalysisResult = ParallelAnalysisResult.empty();
    private static volatile EntityPressureReport lastEntityPressure = EntityPressureReport.empty();
    /**
     * Plain int touched only by the tick handler and reset at server start; both interval checks
     * take it modulo their configured tick counts.
     */
    private static int serverTicks;
    /**
     * Cleared before the pool is swapped or shut down and set again afterwards, so ticks in
     * between do not dispatch work.
     */
    private static volatile boolean serverActive;

    static {
        // The spec must be built here, before the constructor hands COMMON_SPEC to registerConfig;
        // the value holders in CONFIG can only be read after the config file has loaded.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        CONFIG = new CommonConfig(builder);
        COMMON_SPEC = builder.build();
    }

    /**
     * Wires up the item register, the common config, the setup listener, this instance for server,
     * tick and command events, and a separate tracker object.
     */
    public ForcedMultiCoreMod() {
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, COMMON_SPEC);

        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onCommonSetup);
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(new TntAdvancementTracker());
    }

    private void onCommonSetup(final FMLCommonSetupEvent event) {
        // Deferred with enqueueWork so tuning runs on the main thread after parallel setup; this
        // is also when lastReport stops being the not-applied placeholder.
        event.enqueueWork(() -> {
            lastReport = applyTuning();
            LOGGER.info("[Forced MultiCore CPU] {}", lastReport.toLogLine());
        });
    }

    /**
     * Re-reads tuning so config edits take effect per server start, then sizes the new pool from
     * the report's worker count and restarts the tick counter.
     */
    @SubscribeEvent
    public void onServerStarting(FMLServerStartingEvent event) {
        serverActive = false;
        lastReport = applyTuning();
        rebuildWorkerPool(lastReport.workerThreads);
        serverTicks = 0;
        serverActive = true;
        LOGGER.info("[Forced MultiCore CPU] Started server worker pool: {}", lastReport.toLogLine());
    }

    @SubscribeEvent
    public void onServerStopping(FMLServerStoppingEvent event) {
        serverActive = false;
        shutdownWorkerPool();
    }

    /**
     * Computes the worker count without touching any global setting. With 8 processors and
     * workerThreads 0, automatic is max(1, min(4, 4)) = 4 and the clamp keeps 4. With 2 processors
     * it gives 1. A configured 16 is clamped to 4. When disabled, the report carries 0 threads, so
     * no pool is created.
     */
    private static TuningReport applyTuning() {
        int detectedProcessors = Math.max(1, Runtime.getRuntime().availableProcessors());
        if (!CONFIG.enabled.get()) {
            return new TuningReport(false, detectedProcessors, 0, "disabled in config");
        }

        int configuredThreads = CONFIG.workerThreads.get();
        // Read but not applied; safe mode caps workers independently of the reserve.
        int reserve = CONFIG.reserveThreadsForSystem.get();
        // Half the logical processors, at least 1 and at most 4; for example 6 processors give 3
        // and 1 processor gives 1.
        int automaticThreads = Math.max(1, Math.min(4, detectedProcessors / 2));
        int workerThreads = configuredThreads > 0
          ? configuredThreads
          : automaticThreads;
        // The upper bound is min(4, maxWorkerThreads); that setting's range starts at 1, so the
        // bounds never cross and the result is always 1 to 4.
        workerThreads = clamp(workerThreads, 1, Math.min(4, CONFIG.maxWorkerThreads.get()));

        return new TuningReport(true, detectedProcessors, workerThreads, "safe mode; adaptive workers 1-" + workerThreads + "; global ForkJoin/Netty tuning disabled");
    }

    /**
     * Synchronized with shutdownWorkerPool so the pool reference is never swapped by two threads
     * at once. The new pool is published before the old one is stopped, and the in-flight flag is
     * cleared so the next pass can use the new pool.
     */
    private static synchronized void rebuildWorkerPool(int workerThreads) {
        ExecutorService oldPool = workerPool;
        workerPool = null;
        if (workerThreads > 0) {
            // Core size 1, maximum workerThreads, and a queue of 64. A ThreadPoolExecutor only
            // adds threads beyond the core size when the queue is full, or when adaptWorkerCount
            // raises the core. Once all threads are busy and 64 tasks wait, the default policy
            // throws RejectedExecutionException, which the tick loop catches.
            ThreadPoolExecutor newPool = new ThreadPoolExecutor(
              1,
              workerThreads,
              30L,
              TimeUnit.SECONDS,
              new LinkedBlockingQueue<>(64),
              new NamedThreadFactory()
            );
            // Lets even the core thread exit after 30 idle seconds, so an idle server keeps no
            // worker threads alive.
            newPool.allowCoreThreadTimeOut(true);
            workerPool = newPool;
        }
        analysisRunning.set(false);
        if (oldPool != null) {
            // shutdownNow interrupts running workers and drops queued tasks; a pass that was in
            // flight on the old pool may never reach its merge callback, which is why the flag is
            // reset above.
            oldPool.shutdownNow();
        }
    }

    /**
     * Same locking and flag reset as the rebuild, but leaves no pool, so ticks see null and skip
     * analysis until the next server start.
     */
    private static synchronized void shutdownWorkerPool() {
        ExecutorService oldPool = workerPool;
        workerPool = null;
        analysisRunning.set(false);
        if (oldPool != null) {
            oldPool.shutdownNow();
        }
    }

    /**
     * An existing value that is blank or only whitespace counts as unset and is replaced; any
     * other existing value is kept unless overrideExisting is true.
     */
    private static void setPropertyIfAllowed(String key, String value, boolean overrideExisting) {
        String currentValue = System.getProperty(key);
        if (!overrideExisting && currentValue != null && !currentValue.trim().isEmpty()) {
            LOGGER.debug("[Forced MultiCore CPU] Kept existing {}={}", key, currentValue);
            return;
        }
        System.setProperty(key, value);
        LOGGER.debug("[Forced MultiCore CPU] Set {}={}", key, value);
    }

    /**
     * If min exceeds max the result is min; for example clamp(7, 1, 4) returns 4 and clamp(0, 1,
     * 4) returns 1.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Builds the two overlay lines from the same static state the server uses. With an in-process
     * server they show the live pool; otherwise the pool line reads "not started". Jobs are shown
     * as completed/submitted, and the last pass time is converted from nanoseconds to milliseconds
     * with two decimals.
     */
    public static List<String> f3Lines() {
        List<String> lines = new ArrayList<>();
        lines.add("MultiCore Helper SAFE | logical CPU=" + Runtime.getRuntime().availableProcessors());
        lines.add(describeWorkerPool() + " | jobs=" + jobsCompleted.get() + "/" + jobsSubmitted.get() + " | last=" + String.format(Locale.ROOT, "%.2fms", lastAnalysisNanos.get() / 1_000_000.0));
        return lines;
    }

    @Mod.EventBusSubscriber(modid = MOD_ID, value = Dist.CLIENT)
    public static final class ClientDebugEvents {
        /**
         * Uses the mod's own translation keys for name and category; it only works once
         * onClientSetup has registered it with the client.
         */
        private static final KeyBinding TOGGLE_KEY = new KeyBinding(
          "key.forcedmulticore.toggle_debug",
          297,
          "key.categories.forcedmulticore"
        );
        /**
         * The loop below drains every press queued since the last event, so two presses in one
         * event toggle twice and leave the overlay unchanged.
         */
        private static boolean showInfo;
        /**
         * Created with the mod version string; started in onClientSetup and polled from
         * onClientTick.
         */
        private static final ClientUpdateChecker UPDATE_CHECKER = new ClientUpdateChecker(VERSION, "1.16.5", "Forge");

        @SubscribeEvent
        public static void onKeyInput(InputEvent.KeyInputEvent event) {
            while (TOGGLE_KEY.func_151468_f()) {
                showInfo = !showInfo;
            }
        }

        @SubscribeEvent
        public static void onDebugText(RenderGameOverlayEvent.Text event) {
            if (!showInfo) {
                return;
            }
            event.getRight().addAll(f3Lines());
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }

            Minecraft minecraft = Minecraft.func_71410_x();
            ClientUpdateChecker.Result result = minecraft.field_71439_g == null ? null : UPDATE_CHECKER.poll();
            if (result == null) {
                return;
            }

            IFormattableTextComponent message = new TranslationTextComponent(
              "message.forcedmulticore.update_available",
              result.currentVersion,
              result.latestVersion
            );
            message.func_230529_a_(new StringTextComponent(" " + result.downloadUrl));
            minecraft.field_71439_g.func_145747_a(message, minecraft.field_71439_g.func_110124_au());
        }
    }

    @Mod.EventBusSubscriber(modid = MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ClientModEvents {
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            ClientRegistry.registerKeyBinding(ClientDebugEvents.TOGGLE_KEY);
            ClientDebugEvents.UPDATE_CHECKER.start();
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSource> dispatcher = event.getDispatcher();
        dispatcher.register(
          Commands.func_197057_a("multicorecpu")
              .requires(source -> source.func_197034_c(2))
              .then(Commands.func_197057_a("status").executes(context -> sendStatus(context.getSource())))
              .then(Commands.func_197057_a("entities").executes(context -> sendEntityStatus(context.getSource())))
              .then(Commands.func_197057_a("cleanup").executes(context -> cleanupLooseEntities(context.getSource())))
        );
    }

    /**
     * Only the first line is sent with the true flag, which lets the game relay that feedback to
     * other operators. The rest goes only to the caller, and the command result is always 1.
     */
    private static int sendStatus(CommandSource source) {
        source.func_197030_a(new StringTextComponent("[Forced MultiCore CPU] " + lastReport.toHumanLine()), true);
        source.func_197030_a(new StringTextComponent("[Forced MultiCore CPU] ForkJoin parallelism=" + System.getProperty(FORK_JOIN_PARALLELISM, "default") + ", Netty eventLoopThreads=" + System.getProperty(NETTY_EVENT_LOOP_THREADS, "default")), false);
        source.func_197030_a(new StringTextComponent("[Forced MultiCore CPU] workerPool=" + describeWorkerPool() + ", jobsSubmitted=" + jobsSubmitted.get() + ", jobsCompleted=" + jobsCompleted.get() + ", snapshotsProcessed=" + snapshotsProcessed.get()), false);
        source.func_197030_a(new StringTextComponent("[Forced MultiCore CPU] lastParallelResult=" + lastAnalysisResult.toHumanLine() + ", lastTimeMs=" + String.format(Locale.ROOT, "%.3f", lastAnalysisNanos.get() / 1_000_000.0)), false);
        source.func_197030_a(new StringTextComponent("[Forced MultiCore CPU] entityPressure=" + lastEntityPressure.toHumanLine() + ", cleaned=" + entitiesCleaned.get()), false);
        return 1;
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.side != LogicalSide.SERVER || event.phase != TickEvent.Phase.END || !serverActive) {
            return;
        }
        serverTicks++;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        // Thresholds use >=, so with the default 2500 a count of exactly 2500 already logs a
        // warning. Removal happens only when auto cleanup is on and the emergency threshold is
        // reached, capped per pass.
        if (CONFIG.entityPressureGuard.get() && serverTicks % CONFIG.entityPressureIntervalTicks.get() == 0) {
            EntityPressureReport pressure = inspectEntityPressure(server);
            lastEntityPressure = pressure;
            if (pressure.totalEntities >= CONFIG.entityWarningThreshold.get()) {
                LOGGER.warn("[Forced MultiCore CPU] Entity pressure: {}", pressure.toHumanLine());
            }
            if (CONFIG.autoCleanupLooseEntities.get() && pressure.totalEntities >= CONFIG.entityEmergencyThreshold.get()) {
                int cleaned = cleanupLooseEntities(server, CONFIG.maxAutoCleanupPerPass.get());
                if (cleaned > 0) {
                    entitiesCleaned.addAndGet(cleaned);
                    LOGGER.warn("[Forced MultiCore CPU] Auto-cleaned {} loose item/xp entities because entity pressure reached {}", cleaned, pressure.totalEntities);
                }
            }
        }

        // Both schedules share serverTicks, so with equal intervals the pressure check and the
        // analysis run on the same tick, pressure first.
        if (!CONFIG.parallelEntityAnalysis.get() || serverTicks % CONFIG.analysisIntervalTicks.get() != 0) {
            return;
        }
        ExecutorService pool = workerPool;
        // A stopped pool or a pass still running skips this tick rather than queueing a second
        // pass.
        if (pool == null || pool.isShutdown() || pool.isTerminated() || analysisRunning.get()) {
            return;
        }

        // Snapshots are taken on the server thread; workers only see immutable copies.
        List<EntitySnapshot> snapshots = captureEntitySnapshots(server, CONFIG.maxEntitiesPerAnalysis.get());
        if (snapshots.isEmpty()) {
            return;
        }

        // Set before any submission so no later tick can start an overlapping pass while these
        // tasks are still queued.
        analysisRunning.set(true);
        long startNanos = System.nanoTime();
        // For example, 2048 snapshots with a batch size of 256 give 8 batches, and
        // adaptWorkerCount then targets (8 + 1) / 2 = 4 workers, bounded by the pool maximum.
        List<List<EntitySnapshot>> batches = partition(snapshots, Math.max(1, CONFIG.entityBatchSize.get()));
        adaptWorkerCount(pool, batches.size());
        List<CompletableFuture<PartialAnalysisResult>> futures = new ArrayList<>();
        for (List<EntitySnapshot> batch : batches) {
            // A task is rejected when the pool is stopping, or when every thread is busy and 64
            // tasks are already queued. Either way the loop stops, and the pass covers only the
            // batches that were accepted.
            try {
                CompletableFuture<PartialAnalysisResult> future = CompletableFuture
                  .supplyAsync(() -> analyzeBatch(batch), pool)
                  .whenComplete((ignored, throwable) -> {
                      jobsCompleted.incrementAndGet();
                      if (throwable != null) {
                          LOGGER.warn("[Forced MultiCore CPU] Worker task failed", throwable);
                      }
                  });
                futures.add(future);
                jobsSubmitted.incrementAndGet();
            } catch (RejectedExecutionException rejected) {
                LOGGER.debug("[Forced MultiCore CPU] Skipped entity analysis while worker pool was stopping");
                break;
            }
        }

        // With nothing submitted no callback will ever clear the flag, so it is released here.
        if (futures.isEmpty()) {
            analysisRunning.set(false);
            return;
        }

        // allOf completes once every future has finished, normally or not. The callback runs on
        // whichever thread completes last, or on the server thread if all are already done. The
        // finally block makes sure a failing merge cannot leave the flag set and block all later
        // passes.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).whenComplete((ignored, throwable) -> {
            try {
                ParallelAnalysisResult merged = ParallelAnalysisResult.merge(futures);
                lastAnalysisResult = merged;
                snapshotsProcessed.addAndGet(merged.entityCount);
                lastAnalysisNanos.set(System.nanoTime() - startNanos);
            } finally {
                analysisRunning.set(false);
            }
        });
    }

    /**
     * Recomputes pressure when a server is available; otherwise it reports the last cached report.
     * Always returns 1.
     */
    private static int sendEntityStatus(CommandSource source) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            lastEntityPressure = inspectEntityPressure(server);
        }
        source.func_197030_a(new StringTextComponent("[Forced MultiCore CPU] " + lastEntityPressure.toHumanLine()), false);
        source.func_197030_a(new StringTextComponent("[Forced MultiCore CPU] cleanedLooseEntities=" + entitiesCleaned.get() + ", autoCleanup=" + CONFIG.autoCleanupLooseEntities.get()), false);
        return 1;
    }

    /**
     * Returns the number of removed entities as the command result, or 0 when no server exists.
     * Pressure is re-inspected after removal so the caller sees the new counts.
     */
    private static int cleanupLooseEntities(CommandSource source) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            source.func_197030_a(new StringTextComponent("[Forced MultiCore CPU] Server is not ready."), false);
            return 0;
        }
        int cleaned = cleanupLooseEntities(server, CONFIG.manualCleanupLimit.get());
        entitiesCleaned.addAndGet(cleaned);
        lastEntityPressure = inspectEntityPressure(server);
        source.func_197030_a(new StringTextComponent("[Forced MultiCore CPU] Cleaned " + cleaned + " loose item/xp entities."), true);
        source.func_197030_a(new StringTextComponent("[Forced MultiCore CPU] " + lastEntityPressure.toHumanLine()), false);
        return cleaned;
    }

    /**
     * Walks every loaded world once, counting all entities, the loose ones, and a count per
     * registry name, with "unknown" when an entity type has none. The counters are AtomicIntegers
     * because lambda captures must be effectively final. Types are sorted by count, highest first;
     * the order among equal counts follows HashMap iteration.
     */
    private static EntityPressureReport inspectEntityPressure(MinecraftServer server) {
        Map<String, Integer> countsByType = new HashMap<>();
        AtomicInteger totalEntities = new AtomicInteger();
        AtomicInteger looseEntities = new AtomicInteger();

        server.func_212370_w().forEach(world -> world.getEntities().forEach(entity -> {
            totalEntities.incrementAndGet();
            if (isLooseEntity(entity)) {
                looseEntities.incrementAndGet();
            }
            String typeName = entity.func_200600_R().getRegistryName() == null ? "unknown" : entity.func_200600_R().getRegistryName().toString();
            countsByType.merge(typeName, 1, Integer::sum);
        }));

        List<Map.Entry<String, Integer>> topTypes = new ArrayList<>(countsByType.entrySet());
        topTypes.sort(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()));
        // The first five are copied out of the subList so the report does not hold a view into the
        // larger sorted list.
        if (topTypes.size() > 5) {
            topTypes = new ArrayList<>(topTypes.subList(0, 5));
        }

        return new EntityPressureReport(totalEntities.get(), looseEntities.get(), topTypes);
    }

    /**
     * Removes loose entities in world iteration order until maxToRemove is reached, so earlier
     * worlds are cleaned first. Once the cap is hit, the remaining entities are still visited but
     * ignored.
     */
    private static int cleanupLooseEntities(MinecraftServer server, int maxToRemove) {
        AtomicInteger removed = new AtomicInteger();
        server.func_212370_w().forEach(world -> world.getEntities().forEach(entity -> {
            if (removed.get() >= maxToRemove) {
                return;
            }
            if (isLooseEntity(entity)) {
                entity.func_70106_y();
                removed.incrementAndGet();
            }
        }));
        return removed.get();
    }

    /**
     * Only dropped item stacks and experience orbs count as loose, for the pressure report and for
     * both cleanup paths.
     */
    private static boolean isLooseEntity(Entity entity) {
        return entity instanceof ItemEntity || entity instanceof ExperienceOrbEntity;
    }

    /**
     * Runs on the server thread and copies the UUID, type name and position of the first
     * maxEntities entities in world order. Once the cap is reached, the remaining worlds and
     * entities are skipped. The resulting list is not modified afterwards, which the batch views
     * rely on.
     */
    private static List<EntitySnapshot> captureEntitySnapshots(MinecraftServer server, int maxEntities) {
        List<EntitySnapshot> snapshots = new ArrayList<>();
        server.func_212370_w().forEach(world -> {
            if (snapshots.size() >= maxEntities) {
                return;
            }
            world.getEntities().forEach(entity -> {
                if (snapshots.size() >= maxEntities) {
                    return;
                }
                snapshots.add(new EntitySnapshot(
                  entity.func_110124_au(),
                  entity.func_200600_R().getRegistryName() == null ? "unknown" : entity.func_200600_R().getRegistryName().toString(),
                  entity.func_226277_ct_(),
                  entity.func_226278_cu_(),
                  entity.func_226281_cx_()
                ));
            });
        });
        return snapshots;
    }

    /**
     * Returns subList views backed by the snapshot list, with no copying. For example, 600
     * snapshots with a batch size of 256 give ranges [0, 256), [256, 512) and [512, 600).
     */
    private static List<List<EntitySnapshot>> partition(List<EntitySnapshot> snapshots, int batchSize) {
        List<List<EntitySnapshot>> batches = new ArrayList<>();
        for (int index = 0; index < snapshots.size(); index += batchSize) {
            batches.add(snapshots.subList(index, Math.min(snapshots.size(), index + batchSize)));
        }
        return batches;
    }

    /**
     * Sums each snapshot's distance from the origin, so an entity at (3, 4, 0) adds 5.0. It also
     * folds UUID halves into idScore with XOR and adds the type name hash. Because XOR and
     * addition are mixed, the result depends on the order of the batch.
     */
    private static PartialAnalysisResult analyzeBatch(List<EntitySnapshot> batch) {
        int count = 0;
        double distanceScore = 0.0;
        long idScore = 0L;
        for (EntitySnapshot snapshot : batch) {
            count++;
            distanceScore += Math.sqrt(snapshot.x * snapshot.x + snapshot.y * snapshot.y + snapshot.z * snapshot.z);
            idScore ^= snapshot.uuid.getMostSignificantBits();
            idScore ^= snapshot.uuid.getLeastSignificantBits();
            idScore += snapshot.typeName.hashCode();
        }
        return new PartialAnalysisResult(count, distanceScore, idScore);
    }

    /**
     * Produces "adaptive=current/max, target=core, active=..., queued=..." for a
     * ThreadPoolExecutor, and "not started" when no pool exists.
     */
    private static String describeWorkerPool() {
        ExecutorService pool = workerPool;
        if (pool instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor threadPool = (ThreadPoolExecutor) pool;
            return "adaptive=" + threadPool.getPoolSize() + "/" + threadPool.getMaximumPoolSize()
              + ", target=" + threadPool.getCorePoolSize()
              + ", active=" + threadPool.getActiveCount()
              + ", queued=" + threadPool.getQueue().size();
        }
        return pool == null ? "not started" : "running";
    }

    // Scales the core size to roughly one worker per two batches, within the pool maximum.
    private static void adaptWorkerCount(ExecutorService pool, int batchCount) {
        if (pool instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor threadPool = (ThreadPoolExecutor) pool;
            // For example, 8 batches give 4, 1 batch gives 1, and 20 batches with a pool maximum
            // of 4 give 4; the maximum is always at least 1, so the bounds hold.
            int desiredWorkers = clamp((batchCount + 1) / 2, 1, threadPool.getMaximumPoolSize());
            if (threadPool.getCorePoolSize() != desiredWorkers) {
                // Raising the core size lets the executor start extra threads for tasks already
                // queued, without waiting for the queue to fill.
                threadPool.setCorePoolSize(desiredWorkers);
            }
        }
    }

    /**
     * Defines three config sections (cpu, experimentalMultithreading, entityPressureGuard). Each
     * push must be matched by a pop so later keys land in the right section. The defineInRange
     * bounds are what guarantee positive intervals and batch sizes elsewhere.
     */
    private static final class CommonConfig {
        private final ForgeConfigSpec.BooleanValue enabled;
        private final ForgeConfigSpec.IntValue workerThreads;
        private final ForgeConfigSpec.IntValue reserveThreadsForSystem;
        private final ForgeConfigSpec.IntValue maxWorkerThreads;
        private final ForgeConfigSpec.BooleanValue tuneForkJoinPool;
        private final ForgeConfigSpec.BooleanValue tuneNettyThreads;
        private final ForgeConfigSpec.BooleanValue overrideExistingProperties;
        private final ForgeConfigSpec.BooleanValue preWarmCommonPool;
        private final ForgeConfigSpec.BooleanValue parallelEntityAnalysis;
        private final ForgeConfigSpec.IntValue analysisIntervalTicks;
        private final ForgeConfigSpec.IntValue maxEntitiesPerAnalysis;
        private final ForgeConfigSpec.IntValue entityBatchSize;
        private final ForgeConfigSpec.BooleanValue entityPressureGuard;
        private final ForgeConfigSpec.IntValue entityPressureIntervalTicks;
        private final ForgeConfigSpec.IntValue entityWarningThreshold;
        private final ForgeConfigSpec.IntValue entityEmergencyThreshold;
        private final ForgeConfigSpec.BooleanValue autoCleanupLooseEntities;
        private final ForgeConfigSpec.IntValue maxAutoCleanupPerPass;
        private final ForgeConfigSpec.IntValue manualCleanupLimit;

        private CommonConfig(ForgeConfigSpec.Builder builder) {
            builder.push("cpu");
            enabled = builder
              .comment("Enable safe multicore tuning hints.")
              .define("enabled", true);
            workerThreads = builder
              .comment("Number of worker threads to request. Set to 0 to auto-detect CPU cores.")
              .defineInRange("workerThreads", 0, 0, 256);
            reserveThreadsForSystem = builder
              .comment("When workerThreads is 0, keep this many logical processors free for the OS and other apps.")
              .defineInRange("reserveThreadsForSystem", 2, 0, 64);
            maxWorkerThreads = builder
              .comment("Hard upper limit for automatic or configured worker threads.")
              .defineInRange("maxWorkerThreads", 4, 1, 256);
            tuneForkJoinPool = builder
              .comment("Legacy setting; global ForkJoin tuning is disabled in safe mode.")
              .define("tuneForkJoinPool", false);
            tuneNettyThreads = builder
              .comment("Legacy setting; global Netty tuning is disabled in safe mode.")
              .define("tuneNettyThreads", false);
            overrideExistingProperties = builder
              .comment("Override JVM -D properties if they already exist.")
              .define("overrideExistingProperties", false);
            preWarmCommonPool = builder
              .comment("Touch the Java common pool after setting properties. Disable if another coremod handles this earlier.")
              .define("preWarmCommonPool", false);
            builder.pop();

            builder.push("experimentalMultithreading");
            parallelEntityAnalysis = builder
              .comment("Run a real multi-threaded entity snapshot analysis on worker threads. World data is captured on the server thread; workers only process immutable snapshots.")
              .define("parallelEntityAnalysis", true);
            analysisIntervalTicks = builder
              .comment("How often to dispatch parallel entity analysis. 20 ticks is about once per second.")
              .defineInRange("analysisIntervalTicks", 100, 20, 1200);
            maxEntitiesPerAnalysis = builder
              .comment("Maximum entity snapshots to process per analysis pass.")
              .defineInRange("maxEntitiesPerAnalysis", 2048, 1, 100000);
            entityBatchSize = builder
              .comment("How many entity snapshots each worker task receives.")
              .defineInRange("entityBatchSize", 256, 1, 8192);
            builder.pop();

            builder.push("entityPressureGuard");
            entityPressureGuard = builder
              .comment("Track entity counts and warn when too many entities may cause lag, watchdog timeouts, or crashes.")
              .define("entityPressureGuard", true);
            entityPressureIntervalTicks = builder
              .comment("How often to inspect entity pressure. 100 ticks is about every five seconds.")
              .defineInRange("entityPressureIntervalTicks", 100, 20, 1200);
            entityWarningThreshold = builder
              .comment("Log a warning when total loaded entities reaches this value.")
              .defineInRange("entityWarningThreshold", 2500, 1, 1000000);
            entityEmergencyThreshold = builder
              .comment("If autoCleanupLooseEntities is enabled, cleanup starts when total loaded entities reaches this value.")
              .defineInRange("entityEmergencyThreshold", 5000, 1, 1000000);
            autoCleanupLooseEntities = builder
              .comment("Automatically remove dropped items and XP orbs during emergency entity pressure. Disabled by default to avoid deleting wanted drops.")
              .define("autoCleanupLooseEntities", false);
            maxAutoCleanupPerPass = builder
              .comment("Maximum dropped item / XP orb entities to remove during one automatic cleanup pass.")
              .defineInRange("maxAutoCleanupPerPass", 512, 1, 100000);
            manualCleanupLimit = builder
              .comment("Maximum dropped item / XP orb entities removed by /multicorecpu cleanup.")
              .defineInRange("manualCleanupLimit", 2048, 1, 100000);
            builder.pop();
        }
    }

    /**
     * Immutable snapshot of a tuning decision. toLogLine prints every field for the log, while
     * toHumanLine leaves out the worker count when tuning is disabled.
     */
    private static final class TuningReport {
        private final boolean enabled;
        private final int detectedProcessors;
        private final int workerThreads;
        private final String detail;

        private TuningReport(boolean enabled, int detectedProcessors, int workerThreads, String detail) {
            this.enabled = enabled;
            this.detectedProcessors = detectedProcessors;
            this.workerThreads = workerThreads;
            this.detail = detail;
        }

        /**
         * Placeholder shown by the status command until common setup stores a real report.
         */
        private static TuningReport notApplied() {
            return new TuningReport(false, Math.max(1, Runtime.getRuntime().availableProcessors()), 0, "not applied yet");
        }

        private String toLogLine() {
            return String.format(
              Locale.ROOT,
              "enabled=%s, detectedProcessors=%d, workerThreads=%d, detail=%s",
              enabled,
              detectedProcessors,
              workerThreads,
              detail
            );
        }

        private String toHumanLine() {
            if (!enabled) {
                return String.format(Locale.ROOT, "disabled, detected CPU threads: %d, detail: %s", detectedProcessors, detail);
            }
            return String.format(
              Locale.ROOT,
              "enabled, detected CPU threads: %d, requested worker threads: %d, detail: %s",
              detectedProcessors,
              workerThreads,
              detail
            );
        }
    }

    /**
     * Immutable copy of the entity data a worker needs, so worker threads never touch live
     * entities.
     */
    private static final class EntitySnapshot {
        private final UUID uuid;
        private final String typeName;
        private final double x;
        private final double y;
        private final double z;

        private EntitySnapshot(UUID uuid, String typeName, double x, double y, double z) {
            this.uuid = uuid;
            this.typeName = typeName;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Result of one batch; merge combines these into a ParallelAnalysisResult.
     */
    private static final class PartialAnalysisResult {
        private final int entityCount;
        private final double distanceScore;
        private final long idScore;

        private PartialAnalysisResult(int entityCount, double distanceScore, long idScore) {
            this.entityCount = entityCount;
            this.distanceScore = distanceScore;
            this.idScore = idScore;
        }
    }

    private static final class ParallelAnalysisResult {
        private final int entityCount;
        private final double distanceScore;
        private final long idScore;

        private ParallelAnalysisResult(int entityCount, double distanceScore, long idScore) {
            this.entityCount = entityCount;
            this.distanceScore = distanceScore;
            this.idScore = idScore;
        }

        private static ParallelAnalysisResult empty() {
            return new ParallelAnalysisResult(0, 0.0, 0L);
        }

        /**
         * Skips futures that failed or were cancelled, so entityCount counts only successful
         * batches. join cannot block here because merge runs only after allOf has completed. Batch
         * scores are combined with XOR, so the order of batches does not change the merged
         * idScore.
         */
        private static ParallelAnalysisResult merge(List<CompletableFuture<PartialAnalysisResult>> futures) {
            int entityCount = 0;
            double distanceScore = 0.0;
            long idScore = 0L;
            for (CompletableFuture<PartialAnalysisResult> future : futures) {
                if (future.isCompletedExceptionally() || future.isCancelled()) {
                    continue;
                }
                PartialAnalysisResult partial = future.join();
                entityCount += partial.entityCount;
                distanceScore += partial.distanceScore;
                idScore ^= partial.idScore;
            }
            return new ParallelAnalysisResult(entityCount, distanceScore, idScore);
        }

        private String toHumanLine() {
            // The checksum is printed as unsigned, so a negative idScore appears as a large
            // positive number.
            return "entities=" + entityCount + ", distanceScore=" + String.format(Locale.ROOT, "%.2f", distanceScore) + ", checksum=" + Long.toUnsignedString(idScore);
        }
    }

    /**
     * Entity counts from one inspection; topTypes holds at most five registry-name and count
     * pairs, highest count first.
     */
    private static final class EntityPressureReport {
        private final int totalEntities;
        private final int looseEntities;
        private final List<Map.Entry<String, Integer>> topTypes;

        private EntityPressureReport(int totalEntities, int looseEntities, List<Map.Entry<String, Integer>> topTypes) {
            this.totalEntities = totalEntities;
            this.looseEntities = looseEntities;
            this.topTypes = topTypes;
        }

        private static EntityPressureReport empty() {
            return new EntityPressureReport(0, 0, new ArrayList<>());
        }

        private String toHumanLine() {
            return "total=" + totalEntities + ", looseItemsOrXp=" + looseEntities + ", topTypes=" + formatTopTypes();
        }

        /**
         * Renders entries as "minecraft:zombie=12, minecraft:cow=3" in stored order, or "none"
         * when no entities were counted.
         */
        private String formatTopTypes() {
            if (topTypes.isEmpty()) {
                return "none";
            }
            List<String> parts = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : topTypes) {
                parts.add(entry.getKey() + "=" + entry.getValue());
            }
            return String.join(", ", parts);
        }
    }

    /**
     * Each rebuilt pool gets a new factory, so worker numbering restarts at 1. Threads are daemons
     * so they never keep the JVM running, and their priority is one step below normal.
     */
    private static final class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger index = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ForcedMultiCore-Worker-" + index.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
            return thread;
        }
    }
}
