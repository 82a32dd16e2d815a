/*
 * A stand-in for the app's web API (the real one can't be had here). The start example and the tests
 * start it in-process with WebApiServer.start(); it serves HTTPS on localhost:8443 from the files in
 * stubs/webapi (override the folder with the system property webapi.dir): data/applications.json, the
 * trigger images data/*.png and the key store server.p12 (clients trust truststore.p12, password changeit).
 * A picture sent to a "find" endpoint matches the trigger image whose mean colour is nearest to its own.
 */
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class WebApiServer {
    public static final int PORT = 8443;
    public static final String BASE_URL = "https://localhost:" + PORT;
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** The largest Euclidean RGB distance between mean colours that still counts as a match. */
    private static final double MAX_DISTANCE = 60;
    private static final Pattern APPLICATION = Pattern.compile("/api/v2/application/([^/]+)/?");
    private static final Pattern TRIGGERS = Pattern.compile("/api/v2/application/([^/]+)/triggers/?");
    private static final Pattern IMAGE = Pattern.compile("/images/([^/]+)");

    private static WebApiServer running;

    /** Each request seen, as "METHOD path" (without the query), in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The decoded form fields of each POST, in order. */
    public final List<Map<String, String>> forms = Collections.synchronizedList(new ArrayList<>());

    private final Path dir;
    private final Map<String, App> apps = new LinkedHashMap<>();
    private final HttpsServer server;
    private final ExecutorService executor;

    private static class App {
        final String id;
        final List<String> flags = new ArrayList<>();
        final List<Trigger> triggers = new ArrayList<>();

        App(String id) {
            this.id = id;
        }
    }

    private static class Trigger {
        final String id;
        final String image;
        final double[] colour;

        Trigger(String id, String image, double[] colour) {
            this.id = id;
            this.image = image;
            this.colour = colour;
        }
    }

    /** Starts the server, or returns the one already running in this JVM. */
    public static synchronized WebApiServer start() {
        if (running == null) {
            Path dir = Paths.get(System.getProperty("webapi.dir", "stubs/webapi"));
            String problem = "the web API stand-in could not start from " + dir.toAbsolutePath()
                    + " (run from the project root or set -Dwebapi.dir): ";
            try {
                running = new WebApiServer(dir);
            } catch (IOException e) {
                throw new UncheckedIOException(problem + e, e);
            } catch (Exception e) {
                throw new IllegalStateException(problem + e, e);
            }
        }
        return running;
    }

    private WebApiServer(Path dir) throws Exception {
        this.dir = dir;
        loadData();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "webapi-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        synchronized (WebApiServer.class) {
            server.stop(0);
            executor.shutdownNow();
            if (running == this) {
                running = null;
            }
        }
    }

    /** Empties requests and forms. */
    public void clear() {
        requests.clear();
        forms.clear();
    }

    private void loadData() throws Exception {
        JSONObject root;
        try (Reader in = Files.newBufferedReader(dir.resolve("data/applications.json"), StandardCharsets.UTF_8)) {
            root = (JSONObject) new JSONParser().parse(in);
        }
        for (Object a : (JSONArray) root.get("applications")) {
            JSONObject json = (JSONObject) a;
            App app = new App((String) json.get("id"));
            for (Object flag : (JSONArray) json.get("feature_flags")) {
                app.flags.add((String) flag);
            }
            for (Object t : (JSONArray) json.get("triggers")) {
                JSONObject trigger = (JSONObject) t;
                String image = (String) trigger.get("image");
                BufferedImage picture = ImageIO.read(dir.resolve("data").resolve(image).toFile());
                if (picture == null) {
                    throw new IOException("not a picture: " + image);
                }
                app.triggers.add(new Trigger((String) trigger.get("id"), image, meanColour(picture)));
            }
            apps.put(app.id, app);
        }
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + path);
            Map<String, String> form = null;
            if (method.equals("POST")) {
                form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                forms.add(form);
            }
            Matcher m;
            if ((m = APPLICATION.matcher(path)).matches() && method.equals("GET")) {
                App app = apps.get(m.group(1));
                if (app == null) {
                    sendError(exchange, 404, "application not found");
                    return;
                }
                JSONObject attributes = new JSONObject();
                attributes.put("feature_flags", JSONArray.toJSONString(app.flags));
                sendJson(exchange, 200, object("data", resource(app.id, attributes)));
            } else if ((m = TRIGGERS.matcher(path)).matches() && method.equals("GET")) {
                App app = apps.get(m.group(1));
                if (app == null) {
                    sendError(exchange, 404, "application not found");
                    return;
                }
                JSONArray data = new JSONArray();
                for (Trigger trigger : app.triggers) {
                    JSONObject attributes = new JSONObject();
                    attributes.put("image", BASE_URL + "/images/" + trigger.image);
                    data.add(resource(trigger.id, attributes));
                }
                sendJson(exchange, 200, object("data", data));
            } else if ((m = IMAGE.matcher(path)).matches() && method.equals("GET")) {
                sendImage(exchange, m.group(1));
            } else if (path.equals("/api/v2/triggersnap/find") && method.equals("POST")) {
                App app = apps.get(form.get("application_id"));
                if (app == null) {
                    sendError(exchange, 404, "application not found");
                    return;
                }
                find(exchange, form, app.triggers);
            } else if (path.equals("/api/v2/triggertext/find") && method.equals("POST")) {
                List<Trigger> all = new ArrayList<>();
                for (App app : apps.values()) {
                    all.addAll(app.triggers);
                }
                find(exchange, form, all);
            } else {
                sendError(exchange, 404, "not found: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            sendError(exchange, 500, "the stand-in failed: " + e);
        } finally {
            exchange.close();
        }
    }

    @SuppressWarnings("unchecked")
    private void find(HttpExchange exchange, Map<String, String> form, List<Trigger> candidates) throws IOException {
        double[] colour = readPicture(form.get("file"));
        if (colour == null) {
            sendError(exchange, 400, "the picture could not be read");
            return;
        }
        Trigger best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Trigger trigger : candidates) {
            double d = Math.sqrt(square(colour[0] - trigger.colour[0]) + square(colour[1] - trigger.colour[1])
                    + square(colour[2] - trigger.colour[2]));
            if (d < bestDistance) {
                best = trigger;
                bestDistance = d;
            }
        }
        if (best == null || bestDistance > MAX_DISTANCE) {
            sendError(exchange, 404, "no trigger matches the picture");
            return;
        }
        JSONObject answer = object("id", best.id);
        answer.put("type", "trigger");
        sendJson(exchange, 200, answer);
    }

    /** The mean colour of a Base64 picture, or null if there is none or it can't be read. */
    private static double[] readPicture(String base64) {
        if (base64 == null) {
            return null;
        }
        // A '+' that was not percent-encoded arrives as a space; accept the URL-safe alphabet too.
        String cleaned = base64.replace(' ', '+').replace('-', '+').replace('_', '/').replaceAll("\\s", "");
        try {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(cleaned)));
            return picture == null ? null : meanColour(picture);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The mean red, green and blue of a picture (sampling at most about 256 x 256 pixels). */
    private static double[] meanColour(BufferedImage picture) {
        int step = Math.max(1, Math.max(picture.getWidth(), picture.getHeight()) / 256);
        double r = 0, g = 0, b = 0;
        long n = 0;
        for (int y = 0; y < picture.getHeight(); y += step) {
            for (int x = 0; x < picture.getWidth(); x += step) {
                int rgb = picture.getRGB(x, y);
                r += (rgb >> 16) & 0xff;
                g += (rgb >> 8) & 0xff;
                b += rgb & 0xff;
                n++;
            }
        }
        return new double[] {r / n, g / n, b / n};
    }

    private static double square(double d) {
        return d * d;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private void sendImage(HttpExchange exchange, String name) throws IOException {
        for (App app : apps.values()) {
            for (Trigger trigger : app.triggers) {
                if (trigger.image.equals(name)) {
                    byte[] bytes = Files.readAllBytes(dir.resolve("data").resolve(name));
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                    return;
                }
            }
        }
        sendError(exchange, 404, "image not found");
    }

    @SuppressWarnings("unchecked")
    private static JSONObject object(String key, Object value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject resource(String id, JSONObject attributes) {
        JSONObject json = object("id", id);
        json.put("attributes", attributes);
        return json;
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        sendJson(exchange, status, object("error", message));
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        // json-simple writes "/" as "\/"; both are valid JSON, the plain one is easier to read.
        byte[] bytes = json.toJSONString().replace("\\/", "/").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
