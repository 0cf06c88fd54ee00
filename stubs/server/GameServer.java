/*
 * Stand-in for the mini games' server (the code's default host www.api.sketchpad.example), for
 * runs and tests on this machine. It holds a folder of game packages, PACKAGE.ipk (a zip with the
 * game's manifest.json), each with an optional icon PACKAGE.png:
 * GET /instant/game?package=P&engine=E answers the game's title, version, icon and, when the
 * package's manifest names a version range holding engine version E, its download URL, all
 * computed from its files; GET /instant/update?package=P answers its version;
 * GET /instant/subpackage?package=P&name=N&version=V answers the URL of sub-package P.N.zip (a zip
 * of the sub-package's files) when the folder holds it; GET /files/NAME serves a file.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GameServer extends LocalServer {
    private final File games;

    /** Serves the game packages in folder on port (0 picks a free one) of this machine. */
    public GameServer(File games, int port) throws IOException {
        super(port);
        this.games = games;
        server.createContext("/instant/game", exchange -> answer(exchange, false));
        server.createContext("/instant/update", exchange -> answer(exchange, true));
        server.createContext("/instant/subpackage", this::answerSubpackage);
        serveFiles(games, "application/octet-stream");
        server.start();
    }

    private static String parameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private void answer(HttpExchange exchange, boolean update) throws IOException {
        String packageName = parameter(exchange, "package");
        File ipk = new File(games, packageName + ".ipk");
        if (packageName.isEmpty() || !ipk.isFile() || !ipk.getParentFile().equals(games)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        JsonObject manifest;
        try (ZipFile zip = new ZipFile(ipk)) {
            ZipEntry entry = zip.getEntry("manifest.json");
            manifest = JsonParser.parseReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
        int version = manifest.has("versionCode") ? manifest.get("versionCode").getAsInt() : 0;
        JsonObject answer = new JsonObject();
        if (update) {
            answer.addProperty("versionCode", version);
            answer.addProperty("notes", "");
        } else {
            answer.addProperty("packageName", packageName);
            answer.addProperty("title", manifest.get("title").getAsString());
            answer.addProperty("version", version);
            if (new File(games, packageName + ".png").isFile()) {
                answer.addProperty("iconUrl", url() + "files/" + packageName + ".png");
            }
            JsonObject range = manifest.getAsJsonObject("versionRange");
            String engine = parameter(exchange, "engine");
            if (engine.matches("\\d+") && range.get("min").getAsInt() <= Integer.parseInt(engine)
                    && Integer.parseInt(engine) <= range.get("max").getAsInt()) {
                answer.addProperty("downloadUrl", url() + "files/" + ipk.getName());
            }
            answer.addProperty("size", ipk.length());
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void answerSubpackage(HttpExchange exchange) throws IOException {
        String name = parameter(exchange, "package") + "." + parameter(exchange, "name") + ".zip";
        String version = parameter(exchange, "version");
        File zip = new File(games, name);
        if (!zip.isFile() || !zip.getParentFile().equals(games) || !version.matches("\\d+")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("name", parameter(exchange, "name"));
        answer.addProperty("version", Integer.parseInt(version));
        answer.addProperty("versionCode", Integer.parseInt(version));
        answer.addProperty("url", url() + "files/" + name);
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
