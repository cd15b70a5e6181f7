/*
 * Drives the mod through the console host host.Launcher and checks the text it prints. Most tests
 * start a Game, which runs the launcher in a separate JVM, type console lines and commands into
 * it, and search the whole output with has and count. One test instead calls Launcher.run in this
 * JVM with System.out captured, so it can watch the worker threads end. Settings are given as the
 * text of the common config file, and update checks go to a local service whose address Game
 * supplies.
 */
package com.example.forcedmulticore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;

import host.Launcher;
import host.UpdateService;

public class ForcedMultiCoreTest {
    /**
     * Fails on the first missing part and prints the whole output, so a failure shows what the
     * game did say.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(part + " in:\n" + out, out.contains(part));
        }
    }

    private static int count(String text, String part) {
        // Pattern.quote keeps brackets and dots literal, and the -1 limit keeps trailing empty
        // pieces: splitting "a X b X" on X gives three pieces, so 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void modLoadsWithItemConfigAndCommonSetup() throws Exception {
        Game game = new Game(null);
        has(game.stop(), "Loading mod forcedmulticore 1.0.7 (Forced MultiCore)", "Registered items: [forcedmulticore:cpu_core]",
          "[Forced MultiCore CPU] enabled=true, detectedProcessors=");
        // With no settings given, this is the file the mod wrote with its defaults; (?s) lets .*
        // cross lines while the pattern checks the three sections in this order.
        String settings = new String(Files.readAllBytes(game.gameDir.resolve("config/forcedmulticore-common.toml")), StandardCharsets.UTF_8);
        assertTrue(settings, settings.matches("(?s).*\\[cpu].*workerThreads = 0.*\\[experimentalMultithreading].*\\[entityPressureGuard].*"));
    }

    @Test
    public void settingsFileDisablesOrCapsTheWorkers() throws Exception {
        has(Game.play("[cpu]\nenabled = false\n", "/multicorecpu status"), "enabled=false, detectedProcessors=",
          "workerThreads=0, detail=disabled in config", "workerPool=not started");
        has(Game.play("[cpu]\nworkerThreads = 8\nmaxWorkerThreads = 16\n"), "Started server worker pool: enabled=true,",
          "workerThreads=4, detail=safe mode; adaptive workers 1-4;");
    }

    @Test
    public void workerPoolStartsWithTheServerAndStopsWithIt() throws Exception {
        // Reading Game.UPDATE_API starts the local update service in this JVM, and the property
        // sends this in-process run's check there.
        System.setProperty("forcedmulticore.updateApi", Game.UPDATE_API);
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The launcher prints to System.out; the finally restores the console even when run
        // throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Launcher.run(Files.createTempDirectory("game"), 4,
              new ByteArrayInputStream("summon minecraft:item 2\ntick 100\n/multicorecpu status\nstop\n".getBytes(StandardCharsets.UTF_8)));
        } finally {
            System.setOut(console);
        }
        has(out.toString("UTF-8"), "workerPool=adaptive=1/");
        // Once run has returned, every worker thread must end within five seconds, showing that
        // stopping the server shuts the pool.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("ForcedMultiCore-Worker-")) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void pressureGuardWarnsAndCleansOnlyWithTheFlagAtTheEmergencyThreshold() throws Exception {
        String guard = "[entityPressureGuard]\nentityPressureIntervalTicks = 20\nentityWarningThreshold = 3\nentityEmergencyThreshold = 6\nmaxAutoCleanupPerPass = 2\n";
        // Six items and the player make 7 entities, past both thresholds, yet without
        // autoCleanupLooseEntities nothing is removed.
        String out = Game.play(guard, "summon minecraft:item 6", "tick 20");
        has(out, "WARN] [ForcedMultiCoreMod]: [Forced MultiCore CPU] Entity pressure: total=7, looseItemsOrXp=6, topTypes=minecraft:item=6, minecraft:player=1");
        assertFalse(out, out.contains("Auto-cleaned"));

        // With the flag, 3 items, a zombie and the player make 5, only a warning; the orb brings
        // the count to 6, so one pass removes 2 loose entities, leaving 4 with 2 loose.
        out = Game.play(guard + "autoCleanupLooseEntities = true\n", "summon minecraft:item 3", "summon minecraft:zombie", "tick 20",
          "summon minecraft:experience_orb", "tick 20", "/multicorecpu entities");
        assertEquals(out, 1, count(out, "Auto-cleaned"));
        has(out, "Entity pressure: total=5,", "Auto-cleaned 2 loose item/xp entities because entity pressure reached 6",
          "total=4, looseItemsOrXp=2, topTypes=", "minecraft:zombie=1", "cleanedLooseEntities=2, autoCleanup=true");
    }

    @Test
    public void statusShowsFiveLinesWithTheParallelAnalysisOfTheEntities() throws Exception {
        Game game = new Game(null).type("summon minecraft:zombie 2", "tick 100");
        // Gives the parallel job time to finish so status can report jobsCompleted=1.
        Thread.sleep(1000);
        String out = game.type("/multicorecpu status").stop();
        String status = out.substring(out.indexOf("[CHAT] [Forced MultiCore CPU] enabled, detected CPU threads: "), out.indexOf("Command result: 1"));
        assertEquals(status, 5, count(status, "[CHAT] [Forced MultiCore CPU] "));
        // The player at (0, 64, 0) and the zombies at (1, 64, 0) and (2, 64, 0).
        has(status, "ForkJoin parallelism=default, Netty eventLoopThreads=default", "jobsSubmitted=1, jobsCompleted=1, snapshotsProcessed=3",
          "lastParallelResult=entities=3, distanceScore=192.04, checksum=", "entityPressure=total=3, looseItemsOrXp=0,");
    }

    @Test
    public void entitiesCountsNowWithTheTopFiveTypes() throws Exception {
        // 21 summoned plus the player make 22, 11 of them loose; the sheep and the player fall
        // outside the top five, and the trailing newline checks the list ends at the pig.
        has(Game.play(null, "summon minecraft:item 6", "summon minecraft:experience_orb 5", "summon minecraft:zombie 4",
          "summon minecraft:cow 3", "summon pig 2", "summon minecraft:sheep", "/multicorecpu entities"),
          "] total=22, looseItemsOrXp=11, topTypes=minecraft:item=6, minecraft:experience_orb=5, minecraft:zombie=4, minecraft:cow=3, minecraft:pig=2\n",
          "] cleanedLooseEntities=0, autoCleanup=false");
    }

    @Test
    public void cleanupRemovesOnlyLooseEntitiesUpToItsLimit() throws Exception {
        // Four loose entities against a limit of 3: the first cleanup removes and returns 3,
        // leaving 3 entities with 1 loose; the second removes the last, leaving the zombie and the
        // player.
        has(Game.play("[entityPressureGuard]\nmanualCleanupLimit = 3\n", "summon minecraft:item 2", "summon minecraft:experience_orb 2",
          "summon minecraft:zombie", "/multicorecpu cleanup", "/multicorecpu cleanup"),
          "Cleaned 3 loose item/xp entities.\n[CHAT] [Forced MultiCore CPU] total=3, looseItemsOrXp=1,", "Command result: 3",
          "Cleaned 1 loose item/xp entities.\n[CHAT] [Forced MultiCore CPU] total=2, looseItemsOrXp=0,", "minecraft:zombie=1");
    }

    @Test
    public void commandsBelowLevelTwoOrUnknownAreRefused() throws Exception {
        // At level 0 both multicorecpu commands are refused as unknown, since the dispatcher
        // treats a child the source may not use as absent.
        String out = new Game(null, "--no-cheats").type("summon minecraft:item", "/multicorecpu cleanup", "/multicorecpu status").stop();
        assertEquals(out, 2, count(out, "[CHAT] Unknown or incomplete command"));
        assertFalse(out, out.contains("Cleaned"));
        // An unknown word after multicorecpu is an incorrect argument, and multicorecpu alone has
        // no command; neither prints a result.
        out = Game.play(null, "/multicorecpu purge", "/multicorecpu");
        has(out, "[CHAT] Incorrect argument for command\n[CHAT] Unknown or incomplete command");
        assertFalse(out, out.contains("Command result"));
    }

    @Test
    public void f8TogglesTheDebugLines() throws Exception {
        // Key 297 is the GLFW code for F8; the three F3 screens come before any press, after one
        // and after two.
        String out = Game.play(null, "f3", "key 297", "f3", "key 297", "f3");
        has(out, "Controls: Toggle MultiCore Debug Info (Forced MultiCore) on key 297");
        String[] screens = out.split("F3 right: Java");
        assertFalse(screens[1], screens[1].contains("MultiCore"));
        has(screens[2], "F3 right: MultiCore Helper SAFE | logical CPU=", "F3 right: adaptive=0/");
        assertFalse(screens[3], screens[3].contains("MultiCore"));
    }

    @Test
    public void updateNoticeNamesTheNewerForgeVersionOnce() throws Exception {
        String out = new Game(null).type("tick 1", "tick 1").stop();
        // 1.0.10 is newer than 1.0.7 number by number; the newer ones for Fabric or 1.20.1 are not taken.
        assertEquals(out, 1, count(out, "update available"));
        has(out, "[CHAT] Forced MultiCore update available: 1.0.7 -> 1.0.10 https://example.com/forcedmulticore-1.0.10.jar\n");
    }

    @Test
    public void noUpdateNoticeWhenNothingIsNewerOrTheServiceIsAway() throws Exception {
        // The service lists only 1.0.7 itself, so the check logs that it is up to date.
        String data = "{'forcedmulticore': [{'version_number': '1.0.7', 'loaders': ['forge'], 'game_versions': ['1.16.5'], 'date_published': '2026',"
          + " 'files': [{'url': 'https://example.com/a.jar'}]}]}";
        int port = UpdateService.start(new StringReader(data)).getAddress().getPort();
        String out = new Game(null, "-Dforcedmulticore.updateApi=http://127.0.0.1:" + port).await("1.0.7 is up to date").type("tick 1").stop();
        assertFalse(out, out.contains("update available"));
        // Binding port 0 and closing it gives a port with no listener, so the check fails to
        // connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        out = new Game(null, "-Dforcedmulticore.updateApi=http://127.0.0.1:" + port).await("Update check failed").type("tick 1").stop();
        assertFalse(out, out.contains("update available"));
    }

    @Test
    public void tntAdvancementsNeedAPlayerAndEightIgnitions() throws Exception {
        String out = Game.play(null, "summon minecraft:tnt 8", "/multicorecpu entities", "ignite", "ignite 7");
        // TNT summoned with no placer must give no advancement before the entity list shows it.
        assertFalse(out, out.substring(0, out.indexOf("minecraft:tnt=8")).contains("advancement"));
        has(out, "[CHAT] Player has made the advancement [Oh My PC!]\n[CHAT] Player has made the advancement [Oh No]\n");
    }

    @Test
    public void tntChainCountsOnlyIgnitionsWithinFourSeconds() throws Exception {
        Game game = new Game(null).type("ignite 7").await("[Oh My PC!]");
        // Waits past the four-second window so the first seven ignitions stop counting.
        Thread.sleep(4200);
        String out = game.type("ignite", "/multicorecpu entities", "ignite 7").stop();
        assertEquals(out, 1, count(out, "[Oh No]"));
        // The list shows 8 TNT, 7 old and 1 new, before [Oh No], so only the later seven complete
        // the chain.
        assertTrue(out, out.indexOf("[Oh No]") > out.indexOf("minecraft:tnt=8"));
    }

    @Test
    public void creativeTabShowsTheCpuCore() throws Exception {
        has(Game.play(null, "creative"), "Creative tab Forced MultiCore, icon forcedmulticore:cpu_core: forcedmulticore:cpu_core \"CPU Core\"");
    }
}
