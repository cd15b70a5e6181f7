/*
 * Asks an HTTP version-listing service in the background whether a newer release of the mod exists
 * for this loader and game version. start runs check on a daemon thread. check builds the query,
 * reads the JSON array of versions and takes its first entry. It compares that entry's version
 * number with the current one part by part, through compareVersions and versionNumber. Only a
 * newer version produces a Result, which goes into an atomic slot that poll empties as it reads,
 * so a caller on another thread sees it once; every failure is logged and leaves the slot empty.
 */
package com.example.forcedmulticore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class ClientUpdateChecker {
    private static final Logger LOGGER = LogManager.getLogger();

    private final String currentVersion;
    private final String gameVersion;
    private final String loader;
    /**
     * Written by the check thread and emptied by poll on the caller's thread; the atomic swap lets
     * each Result be taken by at most one poll.
     */
    private final AtomicReference<Result> found = new AtomicReference<>();

    ClientUpdateChecker(String currentVersion, String gameVersion, String loader) {
        this.currentVersion = currentVersion;
        this.gameVersion = gameVersion;
        this.loader = loader;
    }

    // Runs one check on a daemon thread.
    void start() {
        Thread thread = new Thread(this::check, "ForcedMultiCore-UpdateCheck");
        thread.setDaemon(true);
        thread.start();
    }

    // Hands a found result over once; null before the check ends, after the hand-over, or when
    // nothing newer was found.
    Result poll() {
        return found.getAndSet(null);
    }

    private void check() {
        // The base address can be replaced through this system property, which the tests point at
        // a local service.
        String base = System.getProperty("forcedmulticore.updateApi", "https://api.modrinth.com");
        try {
            // Both filters are JSON arrays sent URL-encoded: a loader of Forge becomes ["forge"],
            // sent as %5B%22forge%22%5D.
            String query = "loaders=" + URLEncoder.encode("[\"" + loader.toLowerCase(Locale.ROOT) + "\"]", "UTF-8")
              + "&game_versions=" + URLEncoder.encode("[\"" + gameVersion + "\"]", "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/v2/project/" + ForcedMultiCoreMod.MOD_ID + "/version?" + query).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", ForcedMultiCoreMod.MOD_ID + "/" + currentVersion);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOGGER.warn("[Forced MultiCore CPU] Update check failed: HTTP {}", connection.getResponseCode());
                return;
            }
            JsonArray versions;
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                versions = new JsonParser().parse(reader).getAsJsonArray();
            }
            // The service lists the newest version first.
            JsonObject newest = versions.size() == 0 ? null : versions.get(0).getAsJsonObject();
            // An empty list falls back to the current version, which compares equal, so check
            // returns before newest, still null, is used.
            String latestVersion = newest == null ? currentVersion : newest.get("version_number").getAsString();
            if (compareVersions(latestVersion, currentVersion) <= 0) {
                LOGGER.info("[Forced MultiCore CPU] Update check: {} is up to date", currentVersion);
                return;
            }
            // A missing or empty files array makes downloadUrl throw, which the catch below logs,
            // so no Result is set.
            found.set(new Result(currentVersion, latestVersion, downloadUrl(newest.getAsJsonArray("files"))));
            LOGGER.info("[Forced MultiCore CPU] Update check: {} is available", latestVersion);
        } catch (Exception e) {
            LOGGER.warn("[Forced MultiCore CPU] Update check failed: {}", e.toString());
        }
    }

    // The primary file's address, or the first file's when none is marked primary.
    private static String downloadUrl(JsonArray files) {
        for (JsonElement file : files) {
            JsonElement primary = file.getAsJsonObject().get("primary");
            if (primary != null && primary.getAsBoolean()) {
                return file.getAsJsonObject().get("url").getAsString();
            }
        }
        return files.get(0).getAsJsonObject().get("url").getAsString();
    }

    // Compares number by number, so 1.0.10 is newer than 1.0.7; a missing part counts as 0 and
    // only the leading digits of a part count.
    private static int compareVersions(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int index = 0; index < Math.max(leftParts.length, rightParts.length); index++) {
            // Example: 1.0.10 against 1.0.7 ties on 1 and 0, then 10 beats 7; 1.1 against 1.1.0
            // counts the absent third part as 0 and returns 0.
            int difference = Long.compare(versionNumber(leftParts, index), versionNumber(rightParts, index));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static long versionNumber(String[] parts, int index) {
        // Keeps the digits before the first non-digit, so 7-beta gives 7 and a part starting with
        // a letter gives empty and so 0; a digit run too long for a long makes parseLong throw,
        // which check catches.
        String digits = index < parts.length ? parts[index].replaceFirst("\\D.*", "") : "";
        return digits.isEmpty() ? 0L : Long.parseLong(digits);
    }

    /**
     * Immutable record of one found update, handed over through poll.
     */
    static final class Result {
        final String currentVersion;
        final String latestVersion;
        final String downloadUrl;

        Result(String currentVersion, String latestVersion, String downloadUrl) {
            this.currentVersion = currentVersion;
            this.latestVersion = latestVersion;
            this.downloadUrl = downloadUrl;
        }
    }
}
