/*
 * Stand-in for Google Drive's servers (www.googleapis.com), which can't be reached here: a
 * replacement on loopback speaking the Drive v2 REST wire format (JSON resources with int64 as
 * strings, resumable media upload, alt=media download, thumbnails, 401 for a refused token, 404
 * for an unknown id) for the requests the app makes. Each account's files are a folder under the
 * server's folder; ids are handed out per file as it is first seen, and trashed files are set
 * aside under a hidden name, marked as trashed. The SDK is pointed at it by the "drive.root.url" system property (read where
 * DriveFile builds its Drive service), which start() sets.
 */
package loopback;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer extends LoopbackServer {

    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    /** Each account's quota (a free account's 15 GB). */
    public static final long QUOTA = 15L * 1024 * 1024 * 1024;

    private static final Pattern IN_PARENTS = Pattern.compile("'([^']+)' in parents");
    private static final Pattern TITLE_CONTAINS = Pattern.compile("title contains '((?:[^'\\\\]|\\\\.)*)'");

    private static final String TIME = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final Set<File> trashed = new HashSet<>();
    private final Set<File> shared = new HashSet<>();
    private final Map<String, JSONObject> uploads = new HashMap<>();

    public DriveServer(File folder) {
        super(folder, "drive.root.url");
    }

    @Override
    protected synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        byte[] body = body(ex);

        // the public ways in: thumbnails and links shared with anyone
        if (path.startsWith("/thumb/")) {
            String[] idSize = path.substring(7).split("=s");
            File file = files.get(idSize[0]);
            int size = idSize.length > 1 ? Integer.parseInt(idSize[1]) : 220;
            byte[] thumb = file != null && file.isFile() ? thumbnail(file, size, size, "png") : null;
            if (thumb == null) send(ex, 404, null, new byte[0]);
            else send(ex, 200, "image/png", thumb);
            return;
        }
        String account = account(ex);
        if (path.equals("/uc")) {
            File file = files.get(query.get("id"));
            if (file == null || !file.isFile() || !(shared.contains(file) || account != null)) send(ex, 404, null, new byte[0]);
            else send(ex, 200, mime(file), Files.readAllBytes(file.toPath()));
            return;
        }
        if (account == null) {
            error(ex, 401, "authError", "Invalid Credentials");
            return;
        }
        File root = accountFolder(account);
        id(root);

        if (path.equals("/drive/v2/about")) {
            long used = used(root);
            sendJson(ex, 200, new JSONObject().put("kind", "drive#about").put("name", account)
                    .put("rootFolderId", id(root))
                    .put("quotaBytesTotal", String.valueOf(QUOTA)).put("quotaBytesUsed", String.valueOf(used))
                    .put("quotaBytesUsedAggregate", String.valueOf(used)));
            return;
        }
        if (path.startsWith("/upload/drive/v2/files")) {
            upload(ex, root, query, body);
            return;
        }
        if (!path.startsWith("/drive/v2/files")) {
            error(ex, 404, "notFound", "Not Found");
            return;
        }
        String[] parts = path.substring("/drive/v2/files".length()).split("/");
        // parts: "", id, sub-collection
        if (parts.length < 2) {
            if ("POST".equals(method)) {
                JSONObject meta = new JSONObject(new String(body, StandardCharsets.UTF_8));
                File file = create(root, meta);
                if (file == null) return404(ex, meta.optString("title"));
                else sendJson(ex, 200, resource(root, file));
            } else {
                list(ex, root, query.get("q"));
            }
            return;
        }
        File file = "root".equals(parts[1]) ? root : files.get(parts[1]);
        if (file == null || !file.exists() || !file.getAbsolutePath().startsWith(root.getAbsolutePath())) {
            return404(ex, parts[1]);
            return;
        }
        String sub = parts.length > 2 ? parts[2] : "";
        if (sub.equals("children")) {
            JSONArray items = new JSONArray();
            for (File child : children(file)) {
                items.put(new JSONObject().put("kind", "drive#childReference").put("id", id(child)));
            }
            sendJson(ex, 200, new JSONObject().put("kind", "drive#childList").put("items", items));
        } else if (sub.equals("trash")) {
            // set aside under a hidden name, keeping its id, so its title is free again as on Drive
            File aside = new File(file.getParentFile(), ".trashed-" + id(file));
            if (!file.renameTo(aside)) throw new IOException("trash failed: " + file);
            moved(file, aside);
            trashed.add(aside);
            sendJson(ex, 200, resource(root, aside));
        } else if (sub.equals("permissions")) {
            JSONObject permission = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if ("anyone".equals(permission.optString("type"))) shared.add(file);
            sendJson(ex, 200, permission.put("kind", "drive#permission").put("id", "anyoneWithLink"));
        } else if (sub.equals("copy")) {
            JSONObject meta = new JSONObject(new String(body, StandardCharsets.UTF_8));
            File copy = create(root, meta);
            if (copy == null) {
                return404(ex, meta.toString());
                return;
            }
            Files.copy(file.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            sendJson(ex, 200, resource(root, copy));
        } else if ("PUT".equals(method) || "PATCH".equals(method)) {
            JSONObject meta = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // Only a new title is applied; other fields such as parents, description or
            // modifiedDate are ignored here, where Drive would update them.
            if (meta.has("title") && file != root) {
                File renamed = free(file.getParentFile(), meta.getString("title"));
                if (!file.renameTo(renamed)) throw new IOException("rename failed: " + file);
                moved(file, renamed);
                file = renamed;
            }
            sendJson(ex, 200, resource(root, file));
        } else if ("media".equals(query.get("alt")) && file.isFile()) {
            send(ex, 200, mime(file), Files.readAllBytes(file.toPath()));
        } else {
            sendJson(ex, 200, resource(root, file));
        }
    }

    /** files.list: the q forms the app sends ("'<id>' in parents", "title contains '<text>'"), without trashed files. */
    private void list(HttpExchange ex, File root, String q) throws Exception {
        Matcher parent = IN_PARENTS.matcher(q == null ? "" : q);
        Matcher title = TITLE_CONTAINS.matcher(q == null ? "" : q);
        JSONArray items = new JSONArray();
        // Only one form counts: with both in q the parent test wins and the title is not checked,
        // and any other clause is ignored, whereas Drive applies every clause.
        if (parent.find()) {
            File dir = "root".equals(parent.group(1)) ? root : files.get(parent.group(1));
            if (dir != null) for (File child : children(dir)) items.put(resource(root, child));
        } else if (title.find()) {
            String text = title.group(1).replaceAll("\\\\(.)", "$1").toLowerCase(Locale.ROOT);
            search(root, root, text, items);
        }
        // All matches come back in one response with no nextPageToken, whereas Drive pages results
        // by maxResults.
        sendJson(ex, 200, new JSONObject().put("kind", "drive#fileList").put("items", items));
    }

    private void search(File root, File dir, String text, JSONArray items) throws Exception {
        for (File child : children(dir)) {
            if (child.getName().toLowerCase(Locale.ROOT).contains(text)) items.put(resource(root, child));
            if (child.isDirectory()) search(root, child, text, items);
        }
    }

    /**
     * Resumable media upload: a POST with the metadata opens a session (its url in Location), PUTs
     * with Content-Range carry the bytes; 308 asks for more, 200 gives the new file.
     */
    private void upload(HttpExchange ex, File root, Map<String, String> query, byte[] body) throws Exception {
        String session = query.get("upload_id");
        if (session == null) {
            session = UUID.randomUUID().toString();
            JSONObject meta = new JSONObject(new String(body, StandardCharsets.UTF_8));
            uploads.put(session, meta);
            File part = new File(folder, "upload-" + session);
            part.createNewFile();
            ex.getResponseHeaders().set("Location", getRootUrl() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + session);
            send(ex, 200, null, new byte[0]);
            return;
        }
        JSONObject meta = uploads.get(session);
        File part = new File(folder, "upload-" + session);
        if (meta == null) {
            return404(ex, session);
            return;
        }
        try (FileOutputStream out = new FileOutputStream(part, true)) {
            out.write(body);
        }
        // "bytes 0-262143/*" while the length is unknown, "bytes 262144-300000/300001" at the end
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? String.valueOf(part.length()) : range.substring(range.indexOf('/') + 1);
        if (!"*".equals(total) && part.length() >= Long.parseLong(total)) {
            uploads.remove(session);
            File file = create(root, meta);
            if (file == null) {
                return404(ex, meta.toString());
                return;
            }
            Files.move(part.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            if (meta.has("modifiedDate")) file.setLastModified(parseTime(meta.getString("modifiedDate"), TIME));
            sendJson(ex, 200, resource(root, file));
        } else {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
            send(ex, 308, null, new byte[0]);
        }
    }

    /** files.insert / copy: a new file (or folder) titled and placed as the metadata says, or null if its parent is unknown. */
    private File create(File root, JSONObject meta) throws Exception {
        File parent = root;
        JSONArray parents = meta.optJSONArray("parents");
        if (parents != null && parents.length() > 0) {
            String id = parents.getJSONObject(0).getString("id");
            parent = "root".equals(id) ? root : files.get(id);
        }
        if (parent == null || !parent.isDirectory()) return null;
        File file = free(parent, meta.optString("title", "Untitled"));
        // Fields other than title, parents and a folder mimeType are not stored, so a description
        // and the like do not come back in the resource, as they would from Drive.
        if (FOLDER_MIME.equals(meta.optString("mimeType"))) file.mkdirs();
        else file.createNewFile();
        return file;
    }

    /** Drive lets titles repeat; on disk a repeated title gets a number. */
    private static File free(File dir, String title) {
        File file = new File(dir, title);
        for (int i = 1; file.exists(); i++) file = new File(dir, title + " (" + i + ")");
        return file;
    }

    private File[] children(File dir) {
        File[] all = dir.listFiles();
        if (all == null) return new File[0];
        return java.util.Arrays.stream(all).filter(f -> !trashed.contains(f)).toArray(File[]::new);
    }

    private String id(File file) {
        String id = ids.get(file);
        if (id == null) {
            id = "0B" + UUID.randomUUID().toString().replace("-", "").substring(0, 26);
            ids.put(file, id);
            files.put(id, file);
        }
        return id;
    }

    private JSONObject resource(File root, File file) throws Exception {
        String id = id(file);
        boolean isTrashed = trashed.contains(file);
        JSONObject res = new JSONObject()
                .put("kind", "drive#file")
                .put("id", id)
                .put("title", file == root ? "My Drive" : file.getName())
                .put("mimeType", file.isDirectory() ? FOLDER_MIME : mime(file))
                .put("modifiedDate", formatTime(file.lastModified(), TIME))
                .put("explicitlyTrashed", isTrashed)
                .put("labels", new JSONObject().put("trashed", isTrashed))
                .put("parents", new JSONArray());
        if (file != root) {
            File parent = file.getParentFile();
            res.getJSONArray("parents").put(new JSONObject().put("kind", "drive#parentReference")
                    .put("id", id(parent)).put("isRoot", parent.equals(root)));
        }
        if (file.isFile()) {
            res.put("fileSize", String.valueOf(file.length()))
                    .put("md5Checksum", md5(file))
                    .put("downloadUrl", getRootUrl() + "drive/v2/files/" + id + "?alt=media")
                    .put("webContentLink", getRootUrl() + "uc?id=" + id + "&export=download");
            // Only images get a thumbnailLink here; Drive also gives one for other kinds such as
            // PDFs and videos.
            if (mime(file).startsWith("image/")) res.put("thumbnailLink", getRootUrl() + "thumb/" + id + "=s220");
        }
        return res;
    }

    private static String mime(File file) {
        // Guesses from the file name, so a mimeType sent with the metadata is not kept, unlike
        // Drive, which stores the one given.
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        return mime != null ? mime : "application/octet-stream";
    }

    private static String md5(File file) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
    }



    private static void return404(HttpExchange ex, String what) throws Exception {
        error(ex, 404, "notFound", "File not found: " + what);
    }

    /** Google's JSON error body. */
    private static void error(HttpExchange ex, int code, String reason, String message) throws Exception {
        JSONObject error = new JSONObject().put("code", code).put("message", message)
                .put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("reason", reason).put("message", message)));
        sendJson(ex, code, new JSONObject().put("error", error));
    }



}
