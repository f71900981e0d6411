// Stand-in for the ad SDK's ad engine (see README, stubs/): a small local HTTP server serving
// provisioning, ads, tracking, click and file requests from stubs/engine/data.
package stubs.engine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Routes: /map/provisioning, /map/engine/sdk?sid=..., /map/engine/tracking, /files/&lt;name&gt;,
 * /click/... Every request is recorded, in arrival order, whatever the route.
 */
public class AdEngine {
    private static final String NO_AD = "{\"status\":\"noAd\"}";
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");
    private static final Pattern ENCRYPT = Pattern.compile("\\$\\{encrypt:([^}]*)\\}");
    private static final Pattern SESSION_KEY = Pattern.compile("\"key\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final File dataDir;
    private final List<String> requests = new ArrayList<>();

    private AdEngine(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /** Starts the engine on 127.0.0.1; port 0 picks any free port. */
    public static AdEngine start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ad-engine");
            t.setDaemon(true);
            return t;
        });
        AdEngine engine = new AdEngine(server, dataDir);
        server.createContext("/", engine::handle);
        server.setExecutor(executor);
        server.start();
        return engine;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A copy of every request so far: raw path, plus "?" and the raw query when there is one. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/engine/data");
        System.out.println(start(port, dir).baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        synchronized (requests) {
            requests.add(query == null ? path : path + "?" + query);
        }
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
        }
        try {
            if (path.equals("/map/provisioning")) {
                send(ex, 200, "application/json", read(new File(dataDir, "provisioning.json")));
            } else if (path.equals("/map/engine/sdk")) {
                String sid = query(query).get("sid");
                File ad = safe(sid) ? new File(dataDir, "ads/" + sid + ".json") : null;
                String body = ad != null && ad.isFile() ? fill(new String(read(ad), StandardCharsets.UTF_8)) : NO_AD;
                send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/map/engine/tracking")) {
                send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                File file = safe(name) ? new File(dataDir, "files/" + name) : null;
                if (file != null && file.isFile()) {
                    send(ex, 200, contentType(name), read(file));
                } else {
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/click/")) {
                send(ex, 200, "text/plain", new byte[0]);
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Fills ${engine} with the base URL and ${encrypt:TEXT} with TEXT encrypted by the session key. */
    private String fill(String text) throws Exception {
        text = text.replace("${engine}", baseUrl());
        Matcher m = ENCRYPT.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(encrypt(m.group(1), sessionKey())));
        }
        m.appendTail(out);
        return out.toString();
    }

    private String sessionKey() throws IOException {
        String json = new String(read(new File(dataDir, "provisioning.json")), StandardCharsets.UTF_8);
        Matcher m = SESSION_KEY.matcher(json);
        if (!m.find()) {
            throw new IOException("provisioning.json has no sessionInfo key");
        }
        return m.group(1);
    }

    /** DES/ECB/PKCS5Padding with the first 8 UTF-8 bytes of the key; lower-case hex output. */
    static String encrypt(String text, String key) throws Exception {
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8);
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static boolean safe(String name) {
        return name != null && SAFE_NAME.matcher(name).matches() && !name.contains("..");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8),
                        URLDecoder.decode(v, StandardCharsets.UTF_8).trim());
            }
        }
        return params;
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "json": return "application/json";
            case "ics": return "text/calendar";
            case "png": return "image/png";
            case "mp4": return "video/mp4";
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "js": return "application/javascript";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        boolean text = type.startsWith("text/") || type.endsWith("json") || type.endsWith("javascript");
        ex.getResponseHeaders().set("Content-Type", text ? type + "; charset=utf-8" : type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
