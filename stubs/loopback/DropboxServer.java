/*
 * Stand-in for Dropbox's servers (api.dropboxapi.com and content.dropboxapi.com), which can't be
 * reached here: a replacement on loopback, over https as the SDK requires, speaking the API v2
 * wire format (JSON bodies, Dropbox-API-Arg / Dropbox-API-Result headers on the content routes,
 * 409 route errors, 401 for a refused token) for the routes the app calls. Each account's files
 * are a folder under the server's folder; paths match without regard to case, as Dropbox's do.
 * The SDK is pointed at it by the "dropbox.host" system property (DropboxClientFactory.getHost),
 * which start() sets, and reaches it through a tunnel on loopback.
 */
package loopback;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class DropboxServer extends LoopbackServer {

    /** Each account's allocation (a basic account's 2 GB). */
    public static final long ALLOCATED = 2L * 1024 * 1024 * 1024;

    private final Map<String, File> sharedLinks = new ConcurrentHashMap<>();

    /** The account that signs in through the web pages (the /1/connect page). */
    public String webAccount = "Dropbox User";

    private ServerSocket tunnel;
    private ProxySelector others;

    private static final String TIME = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public DropboxServer(File folder) {
        super(folder);
    }

    /** The name the SDK is given for Dropbox's api, content and web hosts. */
    public static final String HOST = "localhost";

    /**
     * Starts the server and points the SDK's hosts at it. The SDK reaches its hosts by https on
     * port 443, so they are named HOST, and the JVM's proxy selector sends connections to
     * HOST:443 through a tunnel (an HTTP CONNECT proxy) to this server's port.
     */
    @Override
    public void start() throws Exception {
        start("127.0.0.1", true);
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!tunnel.isClosed()) {
                Socket client = tunnel.accept();
                daemon(() -> connect(client));
            }
            return null;
        });
        others = ProxySelector.getDefault();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, tunnel.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443)) {
                    return Collections.singletonList(proxy);
                }
                return others != null ? others.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        System.setProperty("dropbox.host", HOST);
    }

    /** One tunnelled connection: answers the CONNECT request, then copies bytes both ways. */
    private Void connect(Socket client) throws Exception {
        try (Socket server = new Socket(InetAddress.getLoopbackAddress(), getPort())) {
            InputStream in = client.getInputStream();
            // the request line and headers end with an empty line
            for (int state = 0, c; state < 4 && (c = in.read()) >= 0; ) {
                state = (c == '\r' || c == '\n') && state % 2 == (c == '\r' ? 0 : 1) ? state + 1 : c == '\r' ? 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // the server's end closed (as when it stops) closes the client's, which would wait on
            daemon(() -> {
                pipe(server.getInputStream(), client.getOutputStream());
                client.close();
                return null;
            });
            pipe(in, server.getOutputStream());
        } finally {
            client.close();
        }
        return null;
    }

    private static Void pipe(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            out.flush();
        } catch (IOException ignored) {
        }
        return null;
    }

    private static void daemon(Callable<Void> task) {
        Thread t = new Thread(() -> {
            try {
                task.call();
            } catch (Exception ignored) {
            }
        }, "DropboxServer tunnel");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void stop() {
        super.stop();
        ProxySelector.setDefault(others);
        try {
            if (tunnel != null) tunnel.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String route = ex.getRequestURI().getPath();
        if (route.startsWith("/s/")) {
            File file = sharedLinks.get(route.substring(3, route.indexOf('/', 3)));
            if (file == null || !file.isFile()) send(ex, 404, null, new byte[0]);
            else send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            return;
        }
        if (route.equals("/1/connect")) {
            // the web sign-in: the browser comes back to the app's db-<app key> scheme with a token
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            // The token for webAccount is handed out at once, with no sign-in or consent page,
            // unlike Dropbox, whose web flow has the user sign in and allow the app before it
            // redirects back.
            String token = signIn(webAccount);
            ex.getResponseHeaders().set("Location", "db-" + query.get("k") + "://1/connect?oauth_token=oauth2:&oauth_token_secret="
                    + token + "&uid=" + accountId(webAccount) + "&state=" + URLEncoder.encode(query.get("state"), "UTF-8"));
            send(ex, 302, null, new byte[0]);
            return;
        }
        String account = account(ex);
        if (account == null) {
            sendJson(ex, 401, new JSONObject().put("error_summary", "invalid_access_token/..")
                    .put("error", new JSONObject().put(".tag", "invalid_access_token")));
            return;
        }
        File root = accountFolder(account);
        String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        byte[] body = body(ex);
        JSONObject arg = argHeader != null ? new JSONObject(argHeader)
                : body.length > 0 && body[0] == '{' ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        File file = resolve(root, arg.optString("path", arg.optString("from_path")));

        switch (route) {
            case "/2/users/get_current_account":
                sendJson(ex, 200, currentAccount(account));
                return;
            case "/2/users/get_space_usage":
                sendJson(ex, 200, new JSONObject().put("used", used(root))
                        .put("allocation", new JSONObject().put(".tag", "individual").put("allocated", ALLOCATED)));
                return;
            case "/2/files/list_folder": {
                if (!file.isDirectory()) break;
                JSONArray entries = new JSONArray();
                File[] children = file.listFiles();
                for (File child : children) entries.put(metadata(root, child));
                // Only the folder's direct children are listed, all in one answer with has_more
                // false, and any recursive argument is ignored; there is no list_folder/continue
                // route for the cursor. Dropbox can list recursively and pages large folders
                // through the cursor.
                sendJson(ex, 200, new JSONObject().put("entries", entries).put("cursor", "c" + children.length).put("has_more", false));
                return;
            }
            case "/2/files/get_metadata":
                if (!file.exists()) break;
                sendJson(ex, 200, metadata(root, file));
                return;
            case "/2/files/create_folder_v2":
                // A folder conflict is reported whatever already stands at the path, and
                // autorename is ignored, unlike Dropbox, which renames the new folder instead when
                // autorename is set.
                if (file.exists() || !file.mkdirs()) {
                    routeError(ex, "path", new JSONObject().put(".tag", "conflict").put("conflict", new JSONObject().put(".tag", "folder")));
                    return;
                }
                sendJson(ex, 200, new JSONObject().put("metadata", metadata(root, file)));
                return;
            case "/2/files/delete_v2": {
                if (!file.exists()) {
                    routeError(ex, "path_lookup", notFound());
                    return;
                }
                JSONObject meta = metadata(root, file);
                delete(file);
                sendJson(ex, 200, new JSONObject().put("metadata", meta));
                return;
            }
            case "/2/files/move_v2":
            case "/2/files/copy_v2": {
                if (!file.exists()) {
                    routeError(ex, "from_lookup", notFound());
                    return;
                }
                File to = resolve(root, arg.getString("to_path"));
                if (to.exists() && !to.getCanonicalPath().equals(file.getCanonicalPath())) {
                    routeError(ex, "to", new JSONObject().put(".tag", "conflict").put("conflict", new JSONObject().put(".tag", "file")));
                    return;
                }
                to.getParentFile().mkdirs();
                if (route.endsWith("move_v2")) Files.move(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                else copy(file, to);
                sendJson(ex, 200, new JSONObject().put("metadata", metadata(root, to)));
                return;
            }
            case "/2/files/search": {
                if (!file.isDirectory()) break;
                JSONArray matches = new JSONArray();
                // Every file or folder below the folder whose name contains the query is matched,
                // and all matches come back at once. Any start, max_results or mode argument is
                // ignored, so file contents are never searched, unlike Dropbox, which limits a
                // page to max_results.
                search(root, file, arg.getString("query").toLowerCase(Locale.ROOT), matches);
                sendJson(ex, 200, new JSONObject().put("matches", matches).put("more", false).put("start", matches.length()));
                return;
            }
            case "/2/sharing/create_shared_link_with_settings": {
                if (!file.exists()) break;
                for (File shared : sharedLinks.values()) {
                    if (shared.equals(file)) {
                        routeError(ex, "shared_link_already_exists", null);
                        return;
                    }
                }
                String key = Long.toHexString(System.nanoTime());
                sharedLinks.put(key, file);
                JSONObject link = metadata(root, file).put("url", "https://" + HOST + "/s/" + key + "/" + file.getName())
                        .put("link_permissions", new JSONObject().put("can_revoke", true));
                sendJson(ex, 200, link);
                return;
            }
            case "/2/files/download":
                if (!file.isFile()) break;
                sendContent(ex, metadata(root, file), Files.readAllBytes(file.toPath()));
                return;
            case "/2/files/get_thumbnail": {
                if (!file.isFile()) break;
                String format = tag(arg.opt("format"), "jpeg");
                String[] size = tag(arg.opt("size"), "w64h64").substring(1).split("h");
                byte[] thumb = thumbnail(file, Integer.parseInt(size[0]), Integer.parseInt(size[1]), format);
                if (thumb == null) routeError(ex, "unsupported_extension", null);
                else sendContent(ex, metadata(root, file), thumb);
                return;
            }
            case "/2/files/upload": {
                String mode = tag(arg.opt("mode"), "add");
                // Any mode other than overwrite refuses an existing file, update included, and
                // autorename is ignored, unlike Dropbox, whose update mode overwrites the file
                // when the given rev matches. There is also no limit on the body's size, unlike
                // Dropbox's 150 MB for a single upload.
                if (file.exists() && !"overwrite".equals(mode)) {
                    routeError(ex, "path", new JSONObject().put("upload_session_id", "")
                            .put("reason", new JSONObject().put(".tag", "conflict").put("conflict", new JSONObject().put(".tag", "file"))));
                    return;
                }
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                if (arg.has("client_modified")) file.setLastModified(parseTime(arg.getString("client_modified"), TIME));
                sendJson(ex, 200, metadata(root, file));
                return;
            }
            default:
                send(ex, 404, "text/plain", ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8));
                return;
        }
        routeError(ex, route.endsWith("delete_v2") ? "path_lookup" : "path", notFound());
    }

    private JSONObject currentAccount(String account) throws Exception {
        return new JSONObject()
                .put("account_id", accountId(account))
                .put("name", new JSONObject().put("given_name", account).put("surname", "")
                        .put("familiar_name", account).put("display_name", account).put("abbreviated_name", account.substring(0, 1)))
                .put("email", account + "@localhost")
                .put("email_verified", true)
                .put("disabled", false)
                .put("locale", "en")
                .put("referral_link", "https://" + HOST + "/referrals/" + account)
                .put("is_paired", false)
                .put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1"));
    }

    /** The account's id, "dbid:" and 35 characters, as Dropbox gives them. */
    public static String accountId(String account) throws Exception {
        return ("dbid:" + hex(MessageDigest.getInstance("SHA-1").digest(account.getBytes(StandardCharsets.UTF_8)))).substring(0, 40);
    }

    /** A path as the API names it ("" or "/" for the root, "/a/b") to its file, matching names without case. */
    private static File resolve(File root, String path) {
        File file = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            File match = new File(file, name);
            String[] names = file.list();
            if (names != null) {
                for (String n : names) if (n.equalsIgnoreCase(name)) match = new File(file, n);
            }
            file = match;
        }
        return file;
    }

    private static JSONObject metadata(File root, File file) throws Exception {
        String path = relative(root, file);
        JSONObject meta = new JSONObject()
                .put(".tag", file.isDirectory() ? "folder" : "file")
                .put("name", file.getName())
                .put("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()))
                .put("path_lower", path.toLowerCase(Locale.ROOT))
                .put("path_display", path);
        if (file.isFile()) {
            String time = formatTime(file.lastModified(), TIME);
            // server_modified is the same as client_modified: the file's last-modified time, which
            // an upload sets from its client_modified argument. Dropbox instead sets
            // server_modified to the time it stored the file.
            meta.put("client_modified", time)
                    .put("server_modified", time)
                    .put("rev", String.format("%015x", file.lastModified()))
                    .put("size", file.length())
                    .put("content_hash", contentHash(file));
        }
        return meta;
    }

    /** Dropbox's content hash: SHA-256 of the SHA-256 digests of each 4 MB block, in hex. */
    private static String contentHash(File file) throws Exception {
        MessageDigest all = MessageDigest.getInstance("SHA-256");
        byte[] block = new byte[4 * 1024 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            while (true) {
                int n = 0;
                for (int r; n < block.length && (r = in.read(block, n, block.length - n)) > 0; ) n += r;
                if (n == 0) break;
                MessageDigest one = MessageDigest.getInstance("SHA-256");
                one.update(block, 0, n);
                all.update(one.digest());
            }
        }
        return hex(all.digest());
    }

    private static void search(File root, File dir, String query, JSONArray matches) throws Exception {
        for (File child : dir.listFiles()) {
            if (child.getName().toLowerCase(Locale.ROOT).contains(query)) {
                matches.put(new JSONObject().put("match_type", new JSONObject().put(".tag", "filename"))
                        .put("metadata", metadata(root, child)));
            }
            if (child.isDirectory()) search(root, child, query, matches);
        }
    }


    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) copy(child, new File(to, child.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    /** A union value's tag: the API writes a void member as a plain string or as {".tag": ...}. */
    private static String tag(Object value, String fallback) {
        if (value instanceof JSONObject) return ((JSONObject) value).optString(".tag", fallback);
        return value instanceof String ? (String) value : fallback;
    }

    private static JSONObject notFound() throws Exception {
        return new JSONObject().put(".tag", "not_found");
    }

    /** A route's error: 409 with the error union, whose member tag holds the value (if any). */
    private static void routeError(HttpExchange ex, String tag, JSONObject value) throws Exception {
        JSONObject error = new JSONObject().put(".tag", tag);
        if (value != null) error.put(tag, value);
        String summary = tag + "/" + (value != null && value.has(".tag") ? value.getString(".tag") + "/" : "") + ".";
        sendJson(ex, 409, new JSONObject().put("error_summary", summary).put("error", error));
    }

    /** A content route's answer: the result in the Dropbox-API-Result header (ASCII only), the bytes as body. */
    private static void sendContent(HttpExchange ex, JSONObject result, byte[] content) throws IOException {
        StringBuilder ascii = new StringBuilder();
        for (char c : result.toString().toCharArray()) {
            if (c < 128) ascii.append(c);
            else ascii.append(String.format("\\u%04x", (int) c));
        }
        ex.getResponseHeaders().set("Dropbox-API-Result", ascii.toString());
        send(ex, 200, "application/octet-stream", content);
    }



}
