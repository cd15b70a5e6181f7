package com.example.forcedmulticore;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.UpdateService;

/** The stand-in host in a JVM of its own, played at its console as a player does. */
final class Game {
    /** The update service stand-in with its shipped data, for every game that names no other. */
    static final String UPDATE_API;
    final Path gameDir;
    private final Process process;
    /**
     * StringBuffer is synchronized because the reader thread appends while await reads from the
     * test thread.
     */
    private final StringBuffer output = new StringBuffer();
    private final Thread reader;
    private final Writer console;

    static {
        try (Reader data = new InputStreamReader(UpdateService.class.getResourceAsStream("update-service-data.json"), StandardCharsets.UTF_8)) {
            UPDATE_API = "http://127.0.0.1:" + UpdateService.start(data).getAddress().getPort();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** settings: the config file's text, or null for none; arguments: -D properties and launcher options. */
    Game(String settings, String... arguments) throws Exception {
        gameDir = Files.createTempDirectory("game");
        if (settings != null) {
            Files.createDirectories(gameDir.resolve("config"));
            Files.write(gameDir.resolve("config/forcedmulticore-common.toml"), settings.getBytes(StandardCharsets.UTF_8));
        }
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
          "-cp", System.getProperty("java.class.path"), "-Dforcedmulticore.updateApi=" + UPDATE_API));
        // -D options must precede the main class to become JVM properties; the others follow the
        // game folder as launcher arguments.
        Arrays.stream(arguments).filter(argument -> argument.startsWith("-D")).forEach(command::add);
        command.add("host.Launcher");
        command.add(gameDir.toString());
        Arrays.stream(arguments).filter(argument -> !argument.startsWith("-D")).forEach(command::add);
        // Merging stderr keeps log lines and printed lines in one stream, in the order they were
        // written.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
          .lines().forEach(line -> output.append(line).append('\n')));
        reader.start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // The check logs from its own thread; waiting for it keeps its line out of what is typed later.
        await("Update check");
    }

    static String play(String settings, String... lines) throws Exception {
        return new Game(settings).type(lines).stop();
    }

    Game type(String... lines) throws Exception {
        for (String line : lines) {
            console.write(line + "\n");
        }
        console.flush();
        return this;
    }

    Game await(String text) throws Exception {
        for (int waited = 0; output.indexOf(text) < 0; waited += 20) {
            // Gives up after about 30 seconds of 20 ms polls.
            assertTrue("no \"" + text + "\" in:\n" + output, waited < 30_000);
            Thread.sleep(20);
        }
        return this;
    }

    /** Types stop; everything the game printed. */
    String stop() throws Exception {
        type("stop");
        // Closing the console also ends the launcher's read loop at end of input.
        console.close();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // Joining the reader ensures the last lines are in output before it is returned.
        reader.join();
        return output.toString();
    }
}
