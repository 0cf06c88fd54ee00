/*
 * Stand-in for the app's update server (the code's default host www.sketchpad.example), for runs
 * and tests on this machine: POST /sketchdraw/update/update.php answers with the newest release
 * of a folder, and GET /files/NAME serves that file. A release file is named
 * NAME_VERSIONCODE_VERSIONNAME.apk, for example draw_2_1.0.1.apk.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UpdateServer extends LocalServer {
    private final File releases;

    /** Serves the releases in folder on port (0 picks a free one) of this machine. */
    public UpdateServer(File releases, int port) throws IOException {
        super(port);
        this.releases = releases;
        server.createContext("/sketchdraw/update/update.php", this::answerUpdate);
        serveFiles(releases, "application/vnd.android.package-archive");
        server.start();
    }

    private static int versionCode(File release) {
        String[] parts = release.getName().split("_");
        return parts.length == 3 && parts[1].matches("\\d+") && parts[2].endsWith(".apk")
                ? Integer.parseInt(parts[1]) : -1;
    }

    private File newest() {
        File newest = null;
        File[] files = releases.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (versionCode(file) >= 0 && (newest == null || versionCode(file) > versionCode(newest))) {
                newest = file;
            }
        }
        return newest;
    }

    private void answerUpdate(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        File release = newest();
        if (!"POST".equals(exchange.getRequestMethod()) || release == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String name = release.getName();
        String json = "{\"versionCode\":" + versionCode(release)
                + ",\"versionName\":\"" + name.substring(name.lastIndexOf('_') + 1, name.length() - ".apk".length())
                + "\",\"fileSize\":" + release.length()
                + ",\"downloadUrl\":\"" + url() + "files/" + name + "\"}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
