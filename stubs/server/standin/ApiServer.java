/*
 * Stand-in for the app's API server (AndroidApi: mobileapp/android/...), for the tests and the
 * start command. It listens on 127.0.0.1 only, keeps its state in memory (Accounts: device
 * accounts and sessions) and reads its data (ad inventory, splash entries, their images, the
 * whitelist) from stubs/server/data. Answers are JSON in the app's form: snake_case names,
 * success/message, dates yyyy-MM-dd'T'HH:mm:ss.
 *
 * Tests: ApiServer server = ApiServer.start(); point the app's host setting at server.baseUrl();
 * server.stop() at the end. Start command: java ... standin.ApiServer PORT [DATA_DIR].
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {
    public static final String API = "/mobileapp/android/";
    public static final String IMAGES = "/images/";
    public static final String SESSION_COOKIE = "sessionid";
    public static final String CSRF_COOKIE = "csrftoken";
    /** The form fields of v1/device/info that are stored. */
    static final List<String> DEVICE_INFO = List.of("carrierName", "mobileCountryCode", "mobileNetworkCode",
            "isoCountryCode", "systemVersion", "deviceModel", "platform", "fcm_token_id", "advertise_id");

    interface Route {
        JsonObject answer(Call call) throws IOException;
    }

    /** A route ("POST v2/device/auth") the server refuses with 503 while set: a start step failing. */
    public volatile String refused;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Route> routes = new HashMap<>();
    private final Accounts accounts = new Accounts();
    private PaymentRoutes payment;
    private LoginRoutes login;
    private final RewardRoutes reward = new RewardRoutes(this);
    private final LogRoutes log = new LogRoutes();
    private BookRoutes books;
    private final Path data;
    private final HttpServer http;
    private final ExecutorService executor;

    private ApiServer(int port, Path data) throws IOException {
        this.data = data;
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-api");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server with fresh state on a free port of 127.0.0.1. */
    public static ApiServer start() throws IOException {
        return start(0);
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port, dataDir());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ApiServer server = args.length > 1 ? new ApiServer(port, Paths.get(args[1])) : start(port);
        System.out.println("stand-in API server at " + server.baseUrl());
    }

    /** The base URL the app's API paths go below, e.g. http://127.0.0.1:41234/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public Accounts accounts() {
        return accounts;
    }

    public PaymentRoutes payment() {
        return payment;
    }

    public LoginRoutes login() {
        return login;
    }

    public RewardRoutes reward() {
        return reward;
    }

    public BookRoutes books() {
        return books;
    }

    public LogRoutes log() {
        return log;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void routes() {
        routes.put("POST v2/device/auth", this::deviceAuth);
        routes.put("POST v2/device/login", this::deviceLogin);
        routes.put("POST v1/device/info", this::deviceInfo);
        routes.put("GET v1/status", this::status);
        login = new LoginRoutes(this);
        routes.put("GET v1/logout", login::logout);
        routes.put("GET v2/ai", call -> ok(read(data, "ad_inventory.json").getAsJsonObject()));
        routes.put("GET v2/splash", this::splash);
        payment = new PaymentRoutes(this, data);
        routes.put("POST v1/iap/purchase", payment::items);
        routes.put("POST v1/iap/purchase/order", payment::order);
        routes.put("POST v1/iap/purchase/token", payment::token);
        routes.put("POST v1/iap/purchase/receipt/record", payment::receiptRecord);
        routes.put("POST v1/coin/consume/*", payment::consumeCoin);
        routes.put("GET v1/search/tags", call -> SearchRoutes.tags(data));
        routes.put("GET v1/search/suggest", call -> SearchRoutes.suggest(data, call));
        routes.put("POST v2/login/email", login::emailLogin);
        routes.put("POST v2/oauth/*", login::oauth);
        routes.put("POST google/oauth2/v4/token", login::googleToken);
        routes.put("POST v1/transfer/from_user_code", login::transfer);
        routes.put("POST login/web/", login::webLogin);
        routes.put("POST v1/report/log", log::log);
        routes.put("POST v1/reward/done", reward::done);
        books = new BookRoutes(this, data);
        routes.put("GET v1/books/*", books::book);
        routes.put("GET api/viewer/pageload/", books::pageLoad);
        routes.put("GET api/free/viewer/pageload/", books::pageLoad);
    }

    // --- device accounts and sessions

    private JsonObject deviceAuth(Call call) {
        String did = call.form.get("did");
        if (did == null || did.isBlank()) {
            JsonObject refused = fail("did is required");
            refused.addProperty("reason", "did is required");
            return refused;
        }
        Accounts.Account a = accounts.forDevice(did);
        JsonObject answer = ok(new JsonObject());
        answer.addProperty("uid", a.uid);
        answer.addProperty("password", a.password);
        return answer;
    }

    private JsonObject deviceLogin(Call call) {
        Accounts.Account a = accounts.byUid(call.form.get("uid"));
        String did = call.form.get("did");
        if (a == null || did == null || !Accounts.sentDeviceIdMatches(did, a)) {
            throw new Refused(401, "unknown device");
        }
        return openSession(call, a);
    }

    /** Closes the request's session, signs [a] in on a new one (its cookies set) and answers its s and c. */
    JsonObject openSession(Call call, Accounts.Account a) {
        accounts.close(call.cookies.get(SESSION_COOKIE));
        Accounts.Session s = accounts.open(a);
        call.setCookie(SESSION_COOKIE, s.id);
        call.setCookie(CSRF_COOKIE, s.csrfToken);
        JsonObject answer = ok(new JsonObject());
        answer.addProperty("s", s.id);
        answer.addProperty("c", s.csrfToken);
        return answer;
    }

    private JsonObject deviceInfo(Call call) {
        Accounts.Account a = signedIn(call);
        Map<String, String> info = new LinkedHashMap<>();
        for (String field : DEVICE_INFO) {
            if (call.form.containsKey(field)) {
                info.put(field, call.form.get(field));
            }
        }
        accounts.storeDeviceInfo(a, info);
        return ok(new JsonObject());
    }

    private JsonObject status(Call call) throws IOException {
        Accounts.Session s = accounts.session(call.cookies.get(SESSION_COOKIE));
        JsonObject answer = ok(new JsonObject());
        answer.addProperty("has_login", s != null && s.account.member);
        JsonObject whitelist = new JsonObject();
        JsonArray hosts = new JsonArray();
        hosts.add("127.0.0.1");
        hosts.addAll(read(data, "whitelist.json").getAsJsonArray());
        whitelist.add("host", hosts);
        answer.add("whitelist", whitelist);
        if (s != null) {
            answer.addProperty("uid", s.account.uid);
            JsonObject account = new JsonObject();
            account.addProperty("premium", s.account.premium);
            account.addProperty("mail", s.account.mail);
            account.addProperty("display_name", s.account.displayName);
            answer.add("account", account);
        }
        return answer;
    }

    /** The account of the request's session; refused with 401 without one. */
    Accounts.Account signedIn(Call call) {
        Accounts.Session s = accounts.session(call.cookies.get(SESSION_COOKIE));
        if (s == null) {
            throw new Refused(401, "not logged in");
        }
        return s.account;
    }

    // --- data

    /** The splash entries, each image (a file of data/images) as a URL on this server. */
    private JsonObject splash(Call call) throws IOException {
        JsonArray entries = new JsonArray();
        for (JsonElement e : read(data, "splash.json").getAsJsonArray()) {
            JsonObject entry = e.getAsJsonObject().deepCopy();
            entry.addProperty("image", baseUrl() + IMAGES.substring(1) + entry.get("image").getAsString());
            entries.add(entry);
        }
        JsonObject answer = ok(new JsonObject());
        answer.add("data", entries);
        return answer;
    }

    private void image(HttpExchange exchange, String name) throws IOException {
        Path file = data.resolve("images").resolve(name);
        if (!name.matches("[A-Za-z0-9_.-]+") || name.startsWith(".") || !Files.isRegularFile(file)) {
            new Call(exchange, name).send(404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        new Call(exchange, name).send(200, name.endsWith(".png") ? "image/png" : "application/octet-stream",
                Files.readAllBytes(file));
    }

    /** The JSON file [name] of the data folder. */
    static JsonElement read(Path data, String name) throws IOException {
        try (Reader r = Files.newBufferedReader(data.resolve(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    // --- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(IMAGES) && "GET".equals(exchange.getRequestMethod())) {
                image(exchange, path.substring(IMAGES.length()));
                return;
            }
            if ("GET".equals(exchange.getRequestMethod()) && books.image(exchange, path)) return;
            String below = path.startsWith(API) ? path.substring(API.length()) : null;
            Call call = new Call(exchange, below);
            Route route = below == null ? null : routes.get(call.method + " " + below);
            // a key ending in * takes the paths below it (path parameters)
            route = route != null || below == null ? route : routes.entrySet().stream().filter(e -> e.getKey().endsWith("*")
                    && (call.method + " " + below).startsWith(e.getKey().replace("*", ""))).map(Map.Entry::getValue).findFirst().orElse(null);
            if (refused != null && refused.equals(call.method + " " + below)) {
                reply(call, 503, fail("refused: " + refused));
                return;
            }
            if (route == null) {
                reply(call, 404, fail("no such endpoint: " + call.method + " " + path));
                return;
            }
            try {
                reply(call, 200, route.answer(call));
            } catch (Refused r) {
                reply(call, r.status, fail(r.getMessage()));
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private void reply(Call call, int status, JsonObject body) throws IOException {
        call.send(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject ok(JsonObject answer) {
        answer.addProperty("success", true);
        return answer;
    }

    static JsonObject fail(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer;
    }

    /** Ends a request with an HTTP error status and a success=false answer. */
    static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** stubs/server/data: the system property standin.data, else found from the working or class directory. */
    static Path dataDir() {
        String set = System.getProperty("standin.data");
        if (set != null) {
            return Paths.get(set);
        }
        Path rel = Paths.get("stubs", "server", "data");
        if (Files.isDirectory(rel)) {
            return rel.toAbsolutePath();
        }
        try {
            // target/test-classes -> the project directory
            Path dir = Paths.get(ApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (Path p = dir; p != null; p = p.getParent()) {
                if (Files.isDirectory(p.resolve(rel))) {
                    return p.resolve(rel);
                }
            }
        } catch (URISyntaxException | RuntimeException e) {
            // fall through
        }
        throw new IllegalStateException("stubs/server/data not found: set -Dstandin.data");
    }
}
