package cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import loopback.LoopbackServer;

/**
 * Stand-in for the servers behind the OneDrive, Amazon Cloud Drive and Facebook Graph stand-ins:
 * each account's cloud is a local folder. The setting {@code cloud.<service>.dir} (a system
 * property) names the folder that holds one subfolder per account (default
 * {@code <java.io.tmpdir>/cloud/<service>}); {@code cloud.<service>.account} names the account
 * that signs in (default "user"). The tokens handed out at sign-in are kept in {@code .tokens}
 * there; any other token is refused. An item's id is "root" for the account's folder, else the
 * hex of its path below it. A file's public address (Facebook's photo sources) is an http URL of
 * a small server that LocalCloud starts on loopback when one is first asked for, as a CDN serves
 * the service's files to anyone holding the address.
 */
public final class LocalCloud {

    public static final String ROOT_ID = "root";

    private static FileServer server;

    public final String service;

    private LocalCloud(String service) {
        this.service = service;
    }

    /** The folder the setting names now. */
    private File dir() {
        File tmp = new File(System.getProperty("java.io.tmpdir"), "cloud/" + service);
        return new File(System.getProperty("cloud." + service + ".dir", tmp.getPath()));
    }

    public static LocalCloud of(String service) {
        return new LocalCloud(service);
    }

    /** The account that signs in, as the setting names it. */
    public String account() {
        return System.getProperty("cloud." + service + ".account", "user");
    }

    /** Signs the account in: a new token the cloud accepts from now on. */
    public synchronized String signIn(String account) throws IOException {
        // Tokens here never expire, unlike the services' access tokens, which lapse after a while.
        String token = UUID.randomUUID().toString();
        Properties tokens = tokens();
        tokens.setProperty(token, account);
        storeTokens(tokens);
        new File(dir(), account).mkdirs();
        return token;
    }

    /** A token the cloud holds for the account (the one a device kept from its sign-in), or null. */
    public synchronized String tokenOf(String account) throws IOException {
        Properties tokens = tokens();
        for (String token : tokens.stringPropertyNames()) {
            if (account.equals(tokens.getProperty(token))) {
                return token;
            }
        }
        return null;
    }

    public synchronized void signOut(String token) throws IOException {
        Properties tokens = tokens();
        if (token != null && tokens.remove(token) != null) {
            storeTokens(tokens);
        }
    }

    /** The account a token belongs to; a token the cloud did not hand out is refused. */
    public synchronized String accountOf(String token) throws IOException {
        String account = token == null ? null : tokens().getProperty(token);
        if (account == null) {
            throw new IOException("401 Unauthorized: the " + service + " token was refused");
        }
        return account;
    }

    /** The folder of the account that a token belongs to. */
    public File root(String token) throws IOException {
        File root = new File(dir(), accountOf(token));
        root.mkdirs();
        return root;
    }

    private Properties tokens() throws IOException {
        Properties tokens = new Properties();
        File file = new File(dir(), ".tokens");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                tokens.load(in);
            }
        }
        return tokens;
    }

    private void storeTokens(Properties tokens) throws IOException {
        dir().mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir(), ".tokens"))) {
            tokens.store(out, null);
        }
    }

    /** The address that serves the file, an http URL on loopback that asks for no token. */
    public String url(File file) throws IOException {
        synchronized (LocalCloud.class) {
            if (server == null) {
                FileServer started = new FileServer();
                try {
                    started.start(InetAddress.getLoopbackAddress().getHostAddress(), false);
                } catch (Exception e) {
                    throw new IOException(e);
                }
                server = started;
            }
        }
        return server.getRootUrl() + service + "/" + id(dir(), file);
    }

    /** Serves GET /{service}/{id}: the file with this id below the service's folder. */
    private static final class FileServer extends LoopbackServer {

        FileServer() {
            super(null);
        }

        @Override
        protected void handle(HttpExchange exchange) throws Exception {
            String[] path = exchange.getRequestURI().getPath().split("/");
            File file;
            try {
                file = file(of(path[1]).dir(), path[2]);
            } catch (IOException | IndexOutOfBoundsException e) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            send(exchange, 200, URLConnection.guessContentTypeFromName(file.getName()), Files.readAllBytes(file.toPath()));
        }
    }

    public static String id(File root, File file) {
        String path = root.toURI().relativize(file.toURI()).getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.isEmpty()) {
            return ROOT_ID;
        }
        StringBuilder id = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }

    /** The existing file or folder with this id. */
    public static File file(File root, String id) throws IOException {
        File file = root;
        if (!ROOT_ID.equals(id)) {
            byte[] path = new byte[id.length() / 2];
            try {
                for (int i = 0; i < path.length; i++) {
                    path[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
                }
            } catch (NumberFormatException e) {
                path = new byte[0];
            }
            file = path.length == 0 ? null : new File(root, new String(path, StandardCharsets.UTF_8));
        }
        if (file == null || !file.exists()) {
            throw new IOException("404 Not Found: item " + id);
        }
        return file;
    }

    /** A child's file, refusing names that would leave the folder. */
    public static File child(File folder, String name) throws IOException {
        File file = new File(folder, name);
        if (name.isEmpty() || !folder.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
            throw new IOException("400 Bad Request: invalid name " + name);
        }
        return file;
    }

    /** Whether the file is an image, by its name's type. */
    public static boolean isImage(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return file.isFile() && type != null && type.startsWith("image/");
    }

    /** An image scaled down to fit a box of this size, as JPEG; null if the file is no image. */
    public static byte[] thumbnail(File file, int box) {
        if (!isImage(file)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, (float) box / Math.max(options.outWidth, options.outHeight));
        bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(options.outWidth * scale)),
                Math.max(1, Math.round(options.outHeight * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
