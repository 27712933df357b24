/*
 * Stand-in for Box's servers (api.box.com, upload.box.com), which can't be reached here: a
 * replacement on loopback speaking the Box API v2 wire format (file, folder and user objects,
 * item collections with offset paging, multipart upload, content download, copy, rename, shared
 * links, search, token revoke; a refused token gets 401, an unknown id 404, a taken name 409) for
 * the requests BoxFile's SDK calls make. Each account's files are a folder under the server's
 * folder, its root is folder "0"; ids are handed out per file as it is first seen. The SDK is
 * pointed at it by the "box.api.url" system property (read where BoxFile builds its client), which
 * start() sets.
 */
package loopback;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class BoxServer extends LoopbackServer {

    /** Each account's space (a free account's 10 GB). */
    public static final long SPACE = 10L * 1024 * 1024 * 1024;
    private static final String TIME = "yyyy-MM-dd'T'HH:mm:ssXXX";

    private final Map<String, File> links = new HashMap<>();
    private long nextId = 1000;

    public BoxServer(File folder) {
        super(folder, "box.api.url");
    }

    @Override
    protected synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        byte[] body = body(ex);

        // the public way in: links shared with anyone
        if (path.startsWith("/s/")) {
            File file = links.get(path.substring(3));
            if (file == null || !file.isFile()) send(ex, 404, null, new byte[0]);
            else send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            return;
        }
        String account = account(ex);
        if (path.equals("/oauth2/revoke")) {
            String token = query(new String(body, StandardCharsets.UTF_8)).get("token");
            if (token != null) revoke(token);
            send(ex, 200, null, new byte[0]);
            return;
        }
        if (account == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"Service\", error=\"invalid_token\", "
                    + "error_description=\"The access token provided is invalid.\"");
            send(ex, 401, null, new byte[0]);
            return;
        }
        File root = accountFolder(account);
        String[] parts = path.split("/");
        // parts: "", "2.0", collection, id, sub-collection (uploads: "", "api", "2.0", "files", "content")
        if (path.equals("/api/2.0/files/content") && "POST".equals(method)) {
            upload(ex, root, body);
            return;
        }
        if (parts.length < 3 || !"2.0".equals(parts[1])) {
            error(ex, 404, "not_found", "Not Found");
            return;
        }
        String collection = parts[2];
        // Any path under users answers with the signed-in account, whatever id follows, whereas
        // Box looks up the named user and keeps users/me for the caller.
        if (collection.equals("users")) {
            long used = used(root);
            sendJson(ex, 200, new JSONObject().put("type", "user").put("id", userId(account))
                    .put("name", account).put("login", account).put("status", "active")
                    .put("space_amount", SPACE).put("space_used", used));
            return;
        }
        if (collection.equals("search")) {
            // Only names are matched, as a case-insensitive substring under the first ancestor
            // folder id given, whereas Box also searches file content and descriptions and reads
            // its own query syntax.
            File dir = item(root, query.get("ancestor_folder_ids") == null ? "0" : query.get("ancestor_folder_ids").split(",")[0]);
            List<File> found = new ArrayList<>();
            if (dir != null) search(dir, query.get("query").toLowerCase(Locale.ROOT), found);
            sendJson(ex, 200, page(root, found, query));
            return;
        }
        if (collection.equals("folders") && parts.length == 3 && "POST".equals(method)) {
            JSONObject meta = new JSONObject(new String(body, StandardCharsets.UTF_8));
            File parent = item(root, meta.getJSONObject("parent").getString("id"));
            File dir = parent == null ? null : new File(parent, meta.getString("name"));
            if (dir == null || !parent.isDirectory()) error(ex, 404, "not_found", "Not Found");
            else if (dir.exists()) conflict(ex, root, dir);
            else if (!dir.mkdir()) throw new IOException("mkdir failed: " + dir);
            else sendJson(ex, 201, item(root, dir, true));
            return;
        }
        File file = parts.length > 3 ? item(root, parts[3]) : null;
        boolean folders = collection.equals("folders");
        if (file == null || (folders ? !file.isDirectory() : !(collection.equals("files") && file.isFile()))) {
            error(ex, 404, "not_found", "Not Found");
            return;
        }
        String sub = parts.length > 4 ? parts[4] : "";
        if (sub.equals("items")) {
            sendJson(ex, 200, page(root, children(file), query));
        } else if (sub.equals("content")) {
            // Serves the bytes with 200 straight away, whereas Box answers content requests with a
            // 302 redirect to a download URL.
            send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else if (sub.equals("copy")) {
            JSONObject meta = new JSONObject(new String(body, StandardCharsets.UTF_8));
            File parent = item(root, meta.getJSONObject("parent").getString("id"));
            File copy = parent == null ? null : new File(parent, meta.optString("name", file.getName()));
            if (copy == null || !parent.isDirectory()) error(ex, 404, "not_found", "Not Found");
            else if (copy.exists()) conflict(ex, root, copy);
            else {
                Files.copy(file.toPath(), copy.toPath());
                sendJson(ex, 201, item(root, copy, true));
            }
        } else if ("DELETE".equals(method)) {
            if (file == root) error(ex, 403, "access_denied_insufficient_permissions", "Access denied");
            else if (file.isDirectory() && children(file).size() > 0 && !"true".equals(query.get("recursive")))
                error(ex, 400, "folder_not_empty", "Folder is not empty");
            else {
                FileUtils.forceDelete(file);
                send(ex, 204, null, new byte[0]);
            }
        } else if ("PUT".equals(method)) {
            // Only a new name is applied; a parent in the body is ignored, where Box would move
            // the item.
            JSONObject meta = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (meta.has("name") && file != root && !meta.getString("name").equals(file.getName())) {
                File renamed = new File(file.getParentFile(), meta.getString("name"));
                if (renamed.exists()) {
                    conflict(ex, root, renamed);
                    return;
                }
                if (!file.renameTo(renamed)) throw new IOException("rename failed: " + file);
                moved(file, renamed);
                file = renamed;
            }
            // Any shared_link field, null included, adds an open link here; Box removes the link
            // when it is null and honours the access asked for.
            if (meta.has("shared_link") && !links.containsValue(file)) {
                links.put(UUID.randomUUID().toString().replace("-", ""), file);
            }
            sendJson(ex, 200, item(root, file, true));
        } else {
            sendJson(ex, 200, item(root, file, true));
        }
    }

    /** Upload: a multipart form with the "attributes" JSON (name, parent id) and the "file" bytes. */
    private void upload(HttpExchange ex, File root, byte[] body) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 keeps each byte as one char, so the file part's bytes survive the split
        String form = new String(body, StandardCharsets.ISO_8859_1);
        JSONObject attributes = null;
        byte[] content = null;
        for (String part : form.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            String data = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (head.contains("name=\"attributes\"")) attributes = new JSONObject(data);
            else if (head.contains("name=\"file\"")) content = data.getBytes(StandardCharsets.ISO_8859_1);
        }
        if (attributes == null || content == null) {
            error(ex, 400, "bad_request", "Missing attributes or file");
            return;
        }
        File parent = item(root, attributes.getJSONObject("parent").getString("id"));
        File file = parent == null ? null : new File(parent, attributes.getString("name"));
        if (file == null || !parent.isDirectory()) error(ex, 404, "not_found", "Not Found");
        else if (file.exists()) conflict(ex, root, file);
        else {
            Files.write(file.toPath(), content);
            sendJson(ex, 201, new JSONObject().put("total_count", 1).put("entries", new JSONArray().put(item(root, file, true))));
        }
    }

    /** An item collection page as offset and limit ask; entries are mini items unless fields are asked for. */
    private JSONObject page(File root, List<File> all, Map<String, String> query) throws Exception {
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 100;
        JSONArray entries = new JSONArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) {
            entries.put(item(root, all.get(i), query.containsKey("fields")));
        }
        return new JSONObject().put("total_count", all.size()).put("entries", entries)
                .put("offset", offset).put("limit", limit);
    }

    private void search(File dir, String text, List<File> found) {
        for (File child : children(dir)) {
            if (child.getName().toLowerCase(Locale.ROOT).contains(text)) found.add(child);
            if (child.isDirectory()) search(child, text, found);
        }
    }

    private static List<File> children(File dir) {
        File[] all = dir.listFiles();
        if (all == null) return new ArrayList<>();
        Arrays.sort(all);
        return new ArrayList<>(Arrays.asList(all));
    }

    /** The account's file or folder with the id, or null. */
    private File item(File root, String id) {
        if ("0".equals(id)) return root;
        File file = files.get(id);
        if (file == null || !file.exists() || !file.getAbsolutePath().startsWith(root.getAbsolutePath() + File.separator)) return null;
        return file;
    }

    private String id(File root, File file) {
        if (file.equals(root)) return "0";
        String id = ids.get(file);
        if (id == null) {
            id = String.valueOf(nextId++);
            ids.put(file, id);
            files.put(id, file);
        }
        return id;
    }

    private String userId(String account) {
        return id(folder, accountFolder(account));
    }

    /** A file or folder object: the mini form (type, id, name, etag, sequence_id) or the full one. */
    private JSONObject item(File root, File file, boolean full) throws Exception {
        JSONObject item = new JSONObject()
                .put("type", file.isDirectory() ? "folder" : "file")
                .put("id", id(root, file))
                .put("sequence_id", file.equals(root) ? JSONObject.NULL : "0")
                .put("etag", file.equals(root) ? JSONObject.NULL : "0")
                .put("name", file.equals(root) ? "All Files" : file.getName());
        if (!full) return item;
        String time = formatTime(file.lastModified(), TIME);
        // Creation, modification and content-modification times all come from the file's
        // last-modified time, whereas Box keeps the creation time apart.
        item.put("created_at", time).put("modified_at", time).put("content_modified_at", time)
                .put("size", file.isDirectory() ? used(file) : file.length())
                .put("item_status", "active");
        JSONArray path = new JSONArray();
        for (File dir = file.getParentFile(); !file.equals(root) && dir != null; dir = dir.getParentFile()) {
            path.put(0, item(root, dir, false));
            if (dir.equals(root)) break;
        }
        item.put("path_collection", new JSONObject().put("total_count", path.length()).put("entries", path));
        item.put("parent", file.equals(root) ? JSONObject.NULL : item(root, file.getParentFile(), false));
        if (file.isFile()) item.put("sha1", hex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))));
        String link = null;
        for (Map.Entry<String, File> entry : links.entrySet()) if (entry.getValue().equals(file)) link = entry.getKey();
        // Every link is open, with no password and counts fixed at 0, whereas Box counts downloads
        // and previews.
        item.put("shared_link", link == null ? JSONObject.NULL : new JSONObject().put("url", getRootUrl() + "s/" + link)
                .put("download_url", getRootUrl() + "s/" + link).put("access", "open").put("effective_access", "open")
                .put("is_password_enabled", false).put("download_count", 0).put("preview_count", 0));
        return item;
    }

    private void conflict(HttpExchange ex, File root, File taken) throws Exception {
        JSONObject error = new JSONObject().put("type", "error").put("status", 409).put("code", "item_name_in_use")
                .put("message", "Item with the same name already exists").put("request_id", UUID.randomUUID().toString())
                .put("context_info", new JSONObject().put("conflicts", new JSONArray().put(item(root, taken, false))));
        sendJson(ex, 409, error);
    }

    /** Box's JSON error body. */
    private static void error(HttpExchange ex, int status, String code, String message) throws Exception {
        sendJson(ex, status, new JSONObject().put("type", "error").put("status", status).put("code", code)
                .put("message", message).put("request_id", UUID.randomUUID().toString()));
    }
}
