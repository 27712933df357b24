/*
 * Stand-in for a cloud service's servers, which can't be reached here: the base of the small
 * replacement servers (DropboxServer, DriveServer, BoxServer) that run on loopback, keep each account's
 * files in a folder, and accept the tokens that their sign-in stand-in hands out.
 */
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class LoopbackServer {

    /** The key and certificate of https servers (the test classpath's loopback.p12, for 127.0.0.1). */
    private static final String KEYSTORE = "/loopback.p12";
    private static final char[] KEYSTORE_PASSWORD = "loopback".toCharArray();

    /** The servers started and still running, by class. */
    private static final Map<Class<?>, LoopbackServer> RUNNING = new ConcurrentHashMap<>();

    protected final File folder;
    /** The system property that points the SDK at the server's root url. */
    private final String setting;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private HttpServer server;
    private String scheme;
    /** For the servers that name files by id (Box, Drive): the file of each id, and its id. */
    protected final Map<String, File> files = new HashMap<>();
    protected final Map<File, String> ids = new HashMap<>();

    protected LoopbackServer(File folder, String setting) {
        this.folder = folder;
        this.setting = setting;
    }

    /** A server that no setting points at. */
    protected LoopbackServer(File folder) {
        this(folder, null);
    }

    /** Starts the server on 127.0.0.1 over http and points the SDK at it. */
    public void start() throws Exception {
        // Serves plain http here, unlike the real services, whose APIs answer only over https.
        // start(loopback, true) serves TLS instead, with the loopback.p12 key.
        start("127.0.0.1", false);
        System.setProperty(setting, getRootUrl());
    }

    /** The server of this class last started and still running, whose tokens its sign-in stand-in hands out. */
    public static <T extends LoopbackServer> T running(Class<T> type) {
        return type.cast(RUNNING.get(type));
    }

    public String getRootUrl() {
        return scheme + "://" + server.getAddress().getHostString() + ":" + getPort() + "/";
    }

    /** Starts serving on a free port of the loopback address (such as "127.0.0.1" or "::1"), over TLS when https is true. */
    public void start(String loopback, boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(loopback), 0);
        if (https) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = LoopbackServer.class.getResourceAsStream(KEYSTORE)) {
                keys.load(in, KEYSTORE_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYSTORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(address, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = s;
        } else {
            server = HttpServer.create(address, 0);
        }
        scheme = https ? "https" : "http";
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        }));
        server.start();
        RUNNING.put(getClass(), this);
    }

    public void stop() {
        if (server != null) server.stop(0);
        RUNNING.remove(getClass(), this);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The sign-in: makes the account's folder and hands back a token that the server accepts. */
    public String signIn(String account) {
        accountFolder(account).mkdirs();
        // A token stays accepted until revoke or signOut removes it. The real services' access
        // tokens, by contrast, expire after a time.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    /** Forgets a token: the server refuses it from then on. */
    public void revoke(String token) {
        tokens.remove(token);
    }

    /** Forgets every token of the account, as when it signs out elsewhere: the server refuses them. */
    public void signOut(String account) {
        tokens.values().removeIf(account::equals);
    }

    public File accountFolder(String account) {
        return new File(folder, account);
    }

    /** The account whose bearer token the request carries, or null for none or a refused one. */
    protected String account(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return tokens.get(auth.substring("Bearer ".length()));
    }

    protected abstract void handle(HttpExchange exchange) throws Exception;

    protected static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    protected static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    protected static void sendJson(HttpExchange exchange, int code, Object json) throws IOException {
        send(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The image scaled to fit in width x height, encoded as format ("png" or "jpeg"); null if not an image. */
    protected static byte[] thumbnail(File image, int width, int height, String format) throws IOException {
        BufferedImage source = ImageIO.read(image);
        if (source == null) return null;
        double scale = Math.min(1.0, Math.min((double) width / source.getWidth(), (double) height / source.getHeight()));
        int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(source.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, format, out);
        return out.toByteArray();
    }

    protected static long used(File dir) {
        long used = 0;
        for (File child : dir.listFiles()) used += child.isDirectory() ? used(child) : child.length();
        return used;
    }

    protected static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** A UTC time as the pattern writes it. */
    protected static String formatTime(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    protected static long parseTime(String time, String pattern) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time).getTime();
    }

    protected static Map<String, String> query(String raw) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /** The file's path under root, "/"-separated and starting with "/"; "" for root itself. */
    protected static String relative(File root, File file) {
        return file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    /** A renamed file (and all below it) keeps its id. */
    protected void moved(File from, File to) {
        for (Map.Entry<String, File> entry : new HashMap<>(files).entrySet()) {
            String path = entry.getValue().getAbsolutePath();
            if (path.equals(from.getAbsolutePath()) || path.startsWith(from.getAbsolutePath() + File.separator)) {
                File now = new File(to.getAbsolutePath() + path.substring(from.getAbsolutePath().length()));
                ids.remove(entry.getValue());
                ids.put(now, entry.getKey());
                files.put(entry.getKey(), now);
            }
        }
    }
}
