// Stand-in for the update service, Modrinth's public API (not the real service): on 127.0.0.1,
// GET /v2/project/<slug>/version?loaders=[...]&game_versions=[...] answers the versions in its data
// that hold every loader and game version asked (each filter optional), newest date_published
// first; an unknown project is a 404. Its main starts it with update-service-data.json, points the
// mod's update check at it and hands on to the launcher.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UpdateService {
    public static void main(String[] args) throws Exception {
        HttpServer server;
        try (Reader data = new InputStreamReader(UpdateService.class.getResourceAsStream("update-service-data.json"), StandardCharsets.UTF_8)) {
            server = start(data);
        }
        System.setProperty("forcedmulticore.updateApi", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Launcher.main(args);
        } finally {
            server.stop(0);
        }
    }

    /** Serves the data, a JSON object of project slugs each with its list of versions, on a free port. */
    public static HttpServer start(Reader data) throws IOException {
        JsonObject projects = new JsonParser().parse(data).getAsJsonObject();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/project/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            // Only a slug that is a key of the data is found; Modrinth also takes a project's ID
            // in its place.
            JsonArray versions = path.length == 5 && path[4].equals("version") ? projects.getAsJsonArray(path[3]) : null;
            byte[] body = (versions == null ? "{\"error\":\"not_found\"}" : matching(versions, exchange.getRequestURI().getQuery()).toString())
              .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(versions == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static JsonArray matching(JsonArray versions, String query) {
        Map<String, JsonArray> filters = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            filters.put(nameAndValue[0], new JsonParser().parse(nameAndValue[1]).getAsJsonArray());
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : versions) {
            JsonObject version = element.getAsJsonObject();
            if (holds(version, "loaders", filters) && holds(version, "game_versions", filters)) {
                found.add(version);
            }
        }
        found.sort(Comparator.comparing((JsonObject version) -> version.get("date_published").getAsString()).reversed());
        JsonArray answer = new JsonArray();
        found.forEach(answer::add);
        return answer;
    }

    private static boolean holds(JsonObject version, String field, Map<String, JsonArray> filters) {
        for (JsonElement wanted : filters.getOrDefault(field, new JsonArray())) {
            if (!version.getAsJsonArray(field).contains(wanted)) {
                return false;
            }
        }
        return true;
    }
}
