// Stand-in for the app's catalog server, which can't be had here: a small HTTP server on this machine
// that computes every answer of stubs/README.md from its own data (stubs/data/catalog.json).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class CatalogStubServer {
    /** One chapter of a reading book or one episode of an audio book; ids are bookId * 100 + position. */
    private record Item(int id, JsonObject book, String title, String text, boolean audio) {}

    private record Reply(int status, String type, byte[] body) {}

    private static HttpServer running;

    private final String base;
    private final Path dataDir;
    private final JsonObject data;
    private final List<JsonObject> books = new ArrayList<>();
    private final Map<Integer, Item> items = new LinkedHashMap<>();

    private CatalogStubServer(String base, Path dataDir) throws IOException {
        this.base = base;
        this.dataDir = dataDir;
        data = JsonParser.parseString(Files.readString(dataDir.resolve("catalog.json"))).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject();
            books.add(b);
            boolean audio = "audio".equals(str(b, "type"));
            JsonArray list = b.getAsJsonArray(audio ? "episodes" : "chapters");
            for (int i = 0; i < list.size(); i++) {
                int id = b.get("id").getAsInt() * 100 + i + 1;
                if (audio) {
                    items.put(id, new Item(id, b, list.get(i).getAsString(), "", true));
                } else {
                    JsonObject c = list.get(i).getAsJsonObject();
                    List<String> paragraphs = new ArrayList<>();
                    c.getAsJsonArray("paragraphs").forEach(p -> paragraphs.add(p.getAsString()));
                    items.put(id, new Item(id, b, str(c, "title"), String.join("\n", paragraphs), false));
                }
            }
        }
    }

    /** Starts the server once per JVM (a later call does nothing) and returns its base URL; throws BindException while the port is taken. */
    public static synchronized String start(int port, String dataDir) throws IOException {
        String base = "http://localhost:" + port;
        if (running == null) {
            CatalogStubServer catalog = new CatalogStubServer(base, Paths.get(dataDir));
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/", catalog::handle);
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "catalog-stub");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            running = server;
        }
        return base;
    }

    /** By hand: {@code java -cp ... stubs.CatalogStubServer [port] [dataDir]}. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        System.out.println("Catalog stub server at " + start(port, args.length > 1 ? args[1] : "stubs/data"));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), form(ex.getRequestURI().getRawQuery()), form(body));
            if (reply == null) reply = new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** The answer to one request, or null for 404. */
    private Reply answer(String method, String path, Map<String, String> query, Map<String, String> form) throws IOException {
        Matcher m;
        if (path.equals("/api/home")) return json(home());
        if ((m = at(path, "/api/rankings/([\\w-]+)")) != null) {
            List<JsonObject> ranked = withKey(m.group(1));
            ranked.sort(Comparator.comparingInt((JsonObject b) -> b.get("hot").getAsInt()).reversed());
            return json(bookList(ranked));
        }
        if (path.equals("/api/books")) return json(bookList(query.get("key") == null ? books : withKey(query.get("key"))));
        if (path.equals("/api/search")) return json(bookList(search(query.getOrDefault("q", ""))));
        if ((m = at(path, "/api/books/(-?\\d+)(/episodes|/cover)?")) != null) {
            int id = Integer.parseInt(m.group(1));
            JsonObject b = books.stream().filter(x -> publicId(x) == id).findFirst().orElse(null);
            if (b == null) return null;
            if (m.group(2) == null) {
                JsonObject detail = new JsonObject();
                detail.add("book", bookJson(b));
                detail.add("chapters", episodes(b));
                return json(detail);
            }
            return m.group(2).equals("/cover") ? png(str(b, "title").hashCode(), 240, 320) : json(episodes(b));
        }
        if ((m = at(path, "/api/books/(-?\\d+)/chapters/(\\d+)")) != null) {
            Item item = items.get(Integer.parseInt(m.group(2)));
            if (item == null || item.audio || publicId(item.book) != Integer.parseInt(m.group(1))) return null;
            JsonObject chapter = new JsonObject();
            chapter.addProperty("title", item.title);
            chapter.addProperty("text", item.text);
            return json(chapter);
        }
        if ((m = at(path, "/api/episodes/(\\d+)/media")) != null) {
            Item item = items.get(Integer.parseInt(m.group(1)));
            if (item == null || !item.audio) return null;
            JsonObject media = new JsonObject();
            media.addProperty("url", base + "/media/" + item.id + ".wav");
            media.add("headers", new JsonObject());
            return json(media);
        }
        if (path.equals("/api/episodes/resolve")) {
            Matcher page = Pattern.compile("/pages/episode-(\\d+)\\.html$").matcher(query.getOrDefault("url", ""));
            Item item = page.find() ? items.get(Integer.parseInt(page.group(1))) : null;
            if (item == null || !item.audio) return null;
            JsonObject episode = new JsonObject();
            episode.addProperty("id", item.id);
            episode.addProperty("title", item.title);
            episode.addProperty("sourcePageUrl", query.get("url"));
            return json(episode);
        }
        if ((m = at(path, "/media/(\\d+)\\.wav")) != null) {
            Item item = items.get(Integer.parseInt(m.group(1)));
            return item == null || !item.audio ? null : new Reply(200, "audio/wav", wav(item.id));
        }
        if ((m = at(path, "/images/([\\w-]+)\\.png")) != null) return png(m.group(1).hashCode(), 720, 360);
        if (at(path, "/api/source/[\\w-]+") != null) return source(path);
        if (path.equals("/api/discover")) {
            JsonArray links = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("discover")) {
                JsonObject link = new JsonObject();
                link.addProperty("title", str(e.getAsJsonObject(), "title"));
                link.addProperty("url", base + "/pages/" + str(e.getAsJsonObject(), "page") + ".html");
                links.add(link);
            }
            return json(links);
        }
        if ((m = at(path, "/pages/([\\w-]+)\\.html")) != null) return page(m.group(1));
        if ((m = at(path, "/api/config/([\\w-]+)")) != null) {
            Path file = dataDir.resolve("config").resolve(m.group(1) + ".json");
            if (!Files.isRegularFile(file)) return null;
            byte[] text = Files.readString(file).replace("${base}", base).getBytes(StandardCharsets.UTF_8);
            return new Reply(200, "application/json; charset=utf-8", text);
        }
        if (path.equals("/api/welfare/submit") && method.equals("POST")) return welfareSubmit(form);
        return null;
    }

    private JsonObject home() {
        JsonObject home = data.getAsJsonObject("home");
        List<JsonObject> banners = new ArrayList<>();
        home.getAsJsonArray("banners").forEach(id -> banners.add(book(id.getAsInt())));
        JsonArray sections = new JsonArray();
        for (JsonElement e : home.getAsJsonArray("sections")) {
            JsonObject section = e.getAsJsonObject().deepCopy();
            section.add("books", bookList(withKey(str(section, "key"))));
            sections.add(section);
        }
        JsonObject answer = new JsonObject();
        answer.add("banners", bookList(banners));
        answer.add("sections", sections);
        return answer;
    }

    /** Books listed under a category id, a ranking id or a home section key. */
    private List<JsonObject> withKey(String key) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject b : books) {
            if (b.getAsJsonArray("keys").contains(new JsonPrimitive(key))) found.add(b);
        }
        return found;
    }

    /** Books whose title or author holds every word of the query; a blank query finds none. */
    private List<JsonObject> search(String q) {
        List<JsonObject> found = new ArrayList<>();
        if (q.isBlank()) return found;
        for (JsonObject b : books) {
            String hay = (str(b, "title") + " " + str(b, "author")).toLowerCase(Locale.ROOT);
            if (Arrays.stream(q.trim().toLowerCase(Locale.ROOT).split("\\s+")).allMatch(hay::contains)) found.add(b);
        }
        return found;
    }

    private JsonObject book(int id) {
        return books.stream().filter(b -> b.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    /** The id the app knows a book by: a welfare book's is the hash of its absolute source URL (the app's rule). */
    private int publicId(JsonObject b) {
        String source = str(b, "sourceUrl");
        return "welfare".equals(str(b, "source")) && source != null ? absolute(source).hashCode() : b.get("id").getAsInt();
    }

    private JsonArray bookList(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(b -> array.add(bookJson(b)));
        return array;
    }

    private JsonObject bookJson(JsonObject b) {
        JsonObject json = new JsonObject();
        json.addProperty("id", publicId(b));
        for (String name : List.of("title", "author", "type", "coverUrl", "sourceUrl", "sourceId", "source", "category", "intro")) {
            String value = str(b, name);
            if (value != null) json.addProperty(name, absolute(value));
        }
        return json;
    }

    /** A path of this server as a whole URL; other values as they are. */
    private String absolute(String value) {
        return value.startsWith("/") ? base + value : value;
    }

    /** A book's chapters or episodes; a playlist book (audio with a source URL) gives id 0 and the episode's page. */
    private JsonArray episodes(JsonObject b) {
        boolean playlist = b.has("sourceUrl") && "audio".equals(str(b, "type"));
        JsonArray array = new JsonArray();
        for (Item item : items.values()) {
            if (item.book != b) continue;
            JsonObject episode = new JsonObject();
            episode.addProperty("id", playlist ? 0 : item.id);
            episode.addProperty("title", item.title);
            if (playlist) episode.addProperty("sourcePageUrl", base + "/pages/episode-" + item.id + ".html");
            array.add(episode);
        }
        return array;
    }

    private Reply source(String path) {
        JsonObject b = books.stream().filter(x -> path.equals(str(x, "sourceUrl"))).findFirst().orElse(null);
        if (b == null) return null;
        JsonObject answer = new JsonObject();
        if ("audio".equals(str(b, "type"))) {
            answer.add("episodes", episodes(b));
        } else {
            JsonArray chapters = new JsonArray();
            for (Item item : items.values()) {
                if (item.book != b) continue;
                JsonObject chapter = new JsonObject();
                chapter.addProperty("title", item.title);
                chapter.addProperty("text", item.text);
                chapters.add(chapter);
            }
            answer.add("chapters", chapters);
        }
        return json(answer);
    }

    private Reply page(String name) {
        Matcher m = Pattern.compile("episode-(\\d+)").matcher(name);
        String title;
        StringBuilder body = new StringBuilder();
        if (m.matches()) {
            Item item = items.get(Integer.parseInt(m.group(1)));
            if (item == null || !item.audio) return null;
            title = str(item.book, "title") + " " + item.title;
            body.append("<audio controls src=\"").append(base).append("/media/").append(item.id).append(".wav\"></audio>");
        } else {
            JsonObject page = data.getAsJsonObject("pages").getAsJsonObject(name);
            if (page == null) return null;
            title = str(page, "title");
            page.getAsJsonArray("paragraphs").forEach(p -> body.append("<p>").append(p.getAsString()).append("</p>"));
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
            + "<title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private Reply welfareSubmit(Map<String, String> form) {
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("nickname", "昵称");
        labels.put("phone", "手机号");
        labels.put("address", "收货地址");
        for (Map.Entry<String, String> field : labels.entrySet()) {
            if (form.getOrDefault(field.getKey(), "").isBlank()) {
                JsonObject error = new JsonObject();
                error.addProperty("error", "请填写" + field.getValue());
                return json(400, error);
            }
        }
        String phone = form.get("phone").trim();
        JsonObject result = new JsonObject();
        result.addProperty("title", "领取成功");
        result.addProperty("desc", "奖品将寄往" + form.get("address").trim() + "，收件人" + form.get("nickname").trim()
            + "（尾号" + phone.substring(Math.max(0, phone.length() - 4)) + "）");
        result.addProperty("tag", String.format("NO.%06d", Math.floorMod((form.get("nickname") + phone).hashCode(), 1000000)));
        return json(result);
    }

    /** A short mono tone (1.5 s, 8 kHz, 16 bit) whose pitch depends on the episode. */
    private static byte[] wav(int id) {
        int rate = 8000, n = rate * 3 / 2;
        double freq = 330 + (id % 12) * 40;
        ByteBuffer buf = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) {
            double fade = Math.min(1.0, Math.min(i, n - i) / 400.0);
            buf.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 8000 * fade));
        }
        return buf.array();
    }

    /** A placeholder image: one solid colour chosen by the seed. */
    private static Reply png(int seed, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, Color.HSBtoRGB(Math.floorMod(seed, 360) / 360f, 0.45f, 0.8f));
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private static Reply json(JsonElement body) {
        return json(200, body);
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Matcher at(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Decodes a query string or a urlencoded form body. */
    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
