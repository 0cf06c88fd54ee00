/*
 * Stand-in for the store catalogue on the app's API host (www.api.sketchpad.example), for runs and
 * tests on this machine. It answers from a JSON data file:
 *   {"channels": {"<channelId>": [{"id", "applistId", "title", "description",
 *                                   "apps": [{"id", "appId", "packageName", "title",
 *                                             "screenOrientation", "accountAuth"}, ...]}, ...]}}
 * GET /store/applists?channelId=&lang=&page= gives a channel's categories and
 * GET /store/apps?applistId=&lang=&page= a category's games, PAGE_SIZE a page, with their
 * pagination; GET /store/icons/NAME.png is a plain square of a colour made from NAME.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class StoreServer extends LocalServer {
    public static final int PAGE_SIZE = 10;
    private final JsonObject channels;

    /** Serves the catalogue of the data file on port (0 picks a free one) of this machine. */
    public StoreServer(File data, int port) throws IOException {
        super(port);
        channels = new Gson().fromJson(Files.readString(data.toPath()), JsonObject.class).getAsJsonObject("channels");
        server.createContext("/store/applists", exchange -> answer(exchange, this::appLists));
        server.createContext("/store/apps", exchange -> answer(exchange, this::apps));
        server.createContext("/store/icons/", this::icon);
        server.start();
    }

    private interface Items {
        JsonArray find(Map<String, String> query);
    }

    private JsonArray appLists(Map<String, String> query) {
        JsonArray lists = new JsonArray();
        JsonElement channel = channels.get(query.getOrDefault("channelId", ""));
        for (JsonElement element : channel == null ? new JsonArray() : channel.getAsJsonArray()) {
            JsonObject list = element.getAsJsonObject().deepCopy();
            list.remove("apps");
            list.addProperty("channelId", query.get("channelId"));
            list.addProperty("thumbnail", url() + "store/icons/" + list.get("applistId").getAsString() + ".png");
            lists.add(list);
        }
        return lists;
    }

    private JsonArray apps(Map<String, String> query) {
        JsonArray apps = new JsonArray();
        for (Map.Entry<String, JsonElement> channel : channels.entrySet()) {
            for (JsonElement list : channel.getValue().getAsJsonArray()) {
                String applistId = list.getAsJsonObject().get("applistId").getAsString();
                if (!applistId.equals(query.get("applistId"))) {
                    continue;
                }
                for (JsonElement element : list.getAsJsonObject().getAsJsonArray("apps")) {
                    JsonObject app = element.getAsJsonObject().deepCopy();
                    app.addProperty("applistId", applistId);
                    app.addProperty("icon", url() + "store/icons/" + app.get("packageName").getAsString() + ".png");
                    apps.add(app);
                }
            }
        }
        return apps;
    }

    /** The page the query asks for (page=, from 1) of the items, with its pagination. */
    private void answer(HttpExchange exchange, Items items) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        JsonArray all = items.find(query);
        int page;
        try {
            page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        int lastPage = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JsonArray pageItems = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
            JsonObject item = all.get(i).getAsJsonObject();
            item.addProperty("lang", query.get("lang"));
            pageItems.add(item);
        }
        String self = url() + exchange.getRequestURI().getPath().substring(1) + "?" + String.valueOf(raw).replaceAll("&?page=[^&]*", "");
        JsonObject pagination = new JsonObject();
        pagination.addProperty("last_page_url", self + "&page=" + lastPage);
        pagination.add("next_page_url", page < lastPage ? new JsonPrimitive(self + "&page=" + (page + 1)) : JsonNull.INSTANCE);
        pagination.addProperty("total", all.size());
        pagination.addProperty("page", page);
        JsonObject body = new JsonObject();
        body.add("items", pageItems);
        body.add("pagination", pagination);
        send(exchange, 200, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void icon(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/store/icons/".length());
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (name.hashCode() & 0xBFBFBF);
        for (int y = 8; y < 88; y++) {
            for (int x = 8; x < 88; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }
}
