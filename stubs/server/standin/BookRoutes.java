/*
 * The comic viewer's endpoints of the stand-in API server (ApiServer), from data/books.json and the
 * page images in data/books: v1/books/{free}t/{title}/v/{vol}/s/{story}/p/{page} answers a book's
 * page metadata (every volume and story of a title has the same pages); GET books/{title}/{num}.png
 * serves a page image with its square tiles shuffled by the page's shuffle map (the tile at grid
 * position i, column by column, is the original tile at map[i]), which the app puts back in order;
 * mobileapp/skip2.png is the placeholder for invalid pages. The read history endpoints
 * (api/[free/]viewer/pageload/) are recorded in loads().
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BookRoutes {
    static final String PAGES = "/books/";
    static final String PLACEHOLDER = "/mobileapp/skip2.png";
    private static final Pattern BOOK = Pattern.compile("v1/books/(s?)t/([^/]+)/v/(\\d+)/s/(\\d+)/p/(\\d+)");
    private static final Pattern PAGE = Pattern.compile("/books/([^/]+)/(\\d+)\\.png");

    private final ApiServer server;
    private final Path data;
    private final List<Map<String, String>> loads = new CopyOnWriteArrayList<>();

    BookRoutes(ApiServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    /** The read history requests in order: their query fields and "endpoint" (free or paid). */
    public List<Map<String, String>> loads() {
        return loads;
    }

    JsonObject book(Call call) throws IOException {
        JsonObject all = books();
        Matcher m = BOOK.matcher(call.path);
        JsonObject book = m.matches() ? all.getAsJsonObject("books").getAsJsonObject(m.group(2)) : null;
        if (book == null) {
            throw new ApiServer.Refused(404, "no such book");
        }
        String title = m.group(2);
        JsonObject answer = ApiServer.ok(new JsonObject());
        answer.addProperty("title_code", title);
        answer.addProperty("infoName", book.get("infoName").getAsString());
        answer.addProperty("genre", book.get("genre").getAsString());
        answer.addProperty("ttb", book.get("ttb").getAsBoolean());
        answer.addProperty("display_advertise", book.get("display_advertise").getAsBoolean());
        answer.addProperty("isFree", m.group(1).isEmpty());
        answer.addProperty("BLOCKLEN", all.get("block_length").getAsInt());
        answer.addProperty("volumeurl", server.baseUrl() + PAGES.substring(1) + title);
        JsonArray pages = book.getAsJsonArray("pages");
        JsonObject pageMap = new JsonObject();
        JsonArray pageList = new JsonArray();
        for (int i = 0; i < pages.size(); i++) {
            JsonObject p = pages.get(i).getAsJsonObject();
            pageMap.addProperty(p.get("num").getAsString(), i + 1);
            JsonObject page = new JsonObject();
            page.addProperty("num", p.get("num").getAsInt());
            page.addProperty("url", p.get("num").getAsInt() + ".png");
            // the API's field naming: Page.shuffleMap is shuffle_map
            page.addProperty("shuffle_map", map(all, p).toString());
            page.addProperty("android_valid", true);
            pageList.add(page);
        }
        answer.addProperty("pagesTotal", pages.size());
        answer.add("pageMap", pageMap);
        answer.add("pageList", pageList);
        return answer;
    }

    JsonObject pageLoad(Call call) {
        Map<String, String> load = new LinkedHashMap<>(call.query);
        load.put("endpoint", call.path.startsWith("api/free/") ? "free" : "paid");
        loads.add(load);
        return ApiServer.ok(new JsonObject());
    }

    /** Serves a page image or the placeholder; false when the path is neither. */
    boolean image(HttpExchange exchange, String path) throws IOException {
        Matcher m = PAGE.matcher(path);
        if (PLACEHOLDER.equals(path)) {
            new Call(exchange, path).send(200, "image/png", Files.readAllBytes(data.resolve("books").resolve("skip2.png")));
            return true;
        }
        if (!m.matches()) {
            return false;
        }
        JsonObject all = books();
        JsonObject book = all.getAsJsonObject("books").getAsJsonObject(m.group(1));
        JsonObject page = null;
        for (JsonElement e : book == null ? new JsonArray() : book.getAsJsonArray("pages")) {
            if (e.getAsJsonObject().get("num").getAsString().equals(m.group(2))) {
                page = e.getAsJsonObject();
            }
        }
        if (page == null) {
            new Call(exchange, path).send(404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        BufferedImage original = ImageIO.read(data.resolve("books").resolve(page.get("image").getAsString()).toFile());
        int block = all.get("block_length").getAsInt();
        BufferedImage served = new BufferedImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_INT_RGB);
        JsonArray map = map(all, page);
        Graphics2D g = served.createGraphics();
        int i = 0;
        for (int x = 0; x < original.getWidth() / block; x++) {
            for (int y = 0; y < original.getHeight() / block; y++) {
                JsonArray to = map.get(i++).getAsJsonArray();
                g.drawImage(original.getSubimage(to.get(0).getAsInt(), to.get(1).getAsInt(), block, block),
                        x * block, y * block, null);
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(served, "png", png);
        new Call(exchange, path).send(200, "image/png", png.toByteArray());
        return true;
    }

    private static JsonArray map(JsonObject all, JsonObject page) {
        return all.getAsJsonArray("shuffle_maps").get(page.get("map").getAsInt()).getAsJsonArray();
    }

    private JsonObject books() throws IOException {
        return ApiServer.read(data, "books.json").getAsJsonObject();
    }
}
