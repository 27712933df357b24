/*
 * Each request turns ids into files under the folder of the account that the stored token belongs
 * to, and turns failures into CloudDriveException. Each answer's Node is built again from the file
 * on disk, so its name, kind, parent, MD5, size and modified time always match the folder as it is
 * now.
 */
package com.amazon.clouddrive;

import com.amazon.clouddrive.configuration.AccountConfiguration;
import com.amazon.clouddrive.configuration.ClientConfiguration;
import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.handlers.AsyncHandler;
import com.amazon.clouddrive.handlers.ProgressListener;
import com.amazon.clouddrive.model.ContentProperties;
import com.amazon.clouddrive.model.CreateNodeRequest;
import com.amazon.clouddrive.model.DownloadFileRequest;
import com.amazon.clouddrive.model.GetNodeRequest;
import com.amazon.clouddrive.model.GetQuotaRequest;
import com.amazon.clouddrive.model.GetQuotaResponse;
import com.amazon.clouddrive.model.ListChildrenRequest;
import com.amazon.clouddrive.model.ListChildrenResponse;
import com.amazon.clouddrive.model.ListNodesRequest;
import com.amazon.clouddrive.model.ListNodesResponse;
import com.amazon.clouddrive.model.MoveNodeToTrashRequest;
import com.amazon.clouddrive.model.Node;
import com.amazon.clouddrive.model.UpdateNodeRequest;
import com.amazon.clouddrive.model.UploadFileRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;

import cloud.LocalCloud;

/**
 * Stand-in for the Amazon Cloud Drive SDK's client. The drive is the local folder of the account
 * that Login with Amazon signed in (cloud.LocalCloud); each request is sent with the token Login
 * with Amazon holds, and a refused token, a missing node or a name already taken fails with a
 * CloudDriveException. Trashed nodes are deleted. The root node's id is "root". The quota is
 * QUOTA, less the size of the account's folder.
 */
public class AmazonCloudDriveClient implements AmazonCloudDrive {

    /** Each account's quota (a free account's 5 GB). */
    public static final long QUOTA = 5L * 1024 * 1024 * 1024;

    private final LocalCloud cloud = LocalCloud.of("amazon");
    private final AccountConfiguration account;

    /**
     * The client configuration is dropped here, while the SDK's client uses it, for example for
     * the user agent its requests send.
     */
    public AmazonCloudDriveClient(AccountConfiguration account, ClientConfiguration client) {
        this.account = account;
    }

    private File root() throws CloudDriveException {
        try {
            return cloud.root(account.getAuthorizationConnectionFactory().getToken());
        } catch (IOException e) {
            throw new CloudDriveException(e.getMessage(), e);
        }
    }

    private File file(String id) throws CloudDriveException {
        try {
            return LocalCloud.file(root(), id);
        } catch (IOException e) {
            throw new CloudDriveException(e.getMessage(), e);
        }
    }

    private File child(List<String> parents, String name) throws CloudDriveException {
        try {
            File file = LocalCloud.child(file(parents.get(0)), name);
            if (file.exists()) {
                throw new IOException("409 Conflict: " + name + " already exists");
            }
            return file;
        } catch (IOException e) {
            throw new CloudDriveException(e.getMessage(), e);
        }
    }

    private Node node(File file) throws CloudDriveException {
        File root = root();
        boolean folder = file.isDirectory();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> parents = file.equals(root) ? Collections.<String>emptyList()
                : Collections.singletonList(LocalCloud.id(root, file.getParentFile()));
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return new Node(LocalCloud.id(root, file), file.equals(root) ? null : file.getName(), parents,
                folder ? "FOLDER" : "FILE", iso.format(new Date(file.lastModified())),
                new ContentProperties(folder ? null : md5(file),
                        folder ? null : type != null ? type : "application/octet-stream",
                        folder ? 0 : file.length()));
    }

    private static String md5(File file) throws CloudDriveException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new CloudDriveException(e.getMessage(), e);
        }
    }

    /**
     * Only the "isRoot:true" filter is known; the handler is answered on a thread of its own, as
     * the SDK's executor answers it.
     */
    @Override
    public void listNodesAsync(final ListNodesRequest request, final AsyncHandler<ListNodesRequest, ListNodesResponse> handler) {
        new Thread(() -> {
            try {
                if (!"isRoot:true".equals(request.getFilters())) {
                    throw new CloudDriveException("400 Bad Request: filter " + request.getFilters(), null);
                }
                handler.onSuccess(request, new ListNodesResponse(Collections.singletonList(node(root()))));
            } catch (CloudDriveException e) {
                handler.onError(request, e);
            }
        }).start();
    }

    /** The whole folder comes as one page. */
    @Override
    public ListChildrenResponse listChildren(ListChildrenRequest request) throws CloudDriveException {
        File folder = file(request.getId());
        List<Node> nodes = new ArrayList<>();
        File[] children = folder.listFiles();
        for (File child : children != null ? children : new File[0]) {
            nodes.add(node(child));
        }
        return new ListChildrenResponse(nodes, null);
    }

    @Override
    public Node getNode(GetNodeRequest request) throws CloudDriveException {
        return node(file(request.getId()));
    }

    @Override
    public GetQuotaResponse getQuota(GetQuotaRequest request) throws CloudDriveException {
        return new GetQuotaResponse(QUOTA, QUOTA - FileUtils.sizeOfDirectory(root()));
    }

    @Override
    public Node createNode(CreateNodeRequest request) throws CloudDriveException {
        File folder = child(request.getParents(), request.getName());
        if (!"FOLDER".equals(request.getKind()) || !folder.mkdir()) {
            throw new CloudDriveException("400 Bad Request: cannot create " + request.getName(), null);
        }
        return node(folder);
    }

    @Override
    public Node updateNode(UpdateNodeRequest request) throws CloudDriveException {
        File file = file(request.getId());
        if (request.getName() != null) {
            File renamed = child(Collections.singletonList(LocalCloud.id(root(), file.getParentFile())),
                    request.getName());
            if (!file.renameTo(renamed)) {
                throw new CloudDriveException("500: cannot rename " + file.getName(), null);
            }
            file = renamed;
        }
        return node(file);
    }

    @Override
    public void moveNodeToTrash(MoveNodeToTrashRequest request) throws CloudDriveException {
        try {
            FileUtils.forceDelete(file(request.getId()));
        } catch (IOException e) {
            throw new CloudDriveException(e.getMessage(), e);
        }
    }

    @Override
    public void downloadFile(DownloadFileRequest request, ProgressListener listener) throws CloudDriveException {
        File file = file(request.getId());
        try {
            if (request.getViewBox() > 0) {
                byte[] image = LocalCloud.thumbnail(file, request.getViewBox());
                if (image == null) {
                    throw new IOException("400 Bad Request: " + file.getName() + " is no image");
                }
                request.getOutputStream().write(image);
            } else {
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, request.getOutputStream(), file.length(), listener);
                }
            }
        } catch (IOException e) {
            throw new CloudDriveException(e.getMessage(), e);
        }
    }

    @Override
    public Node uploadFile(UploadFileRequest request, ProgressListener listener) throws CloudDriveException {
        File file = child(request.getParents(), request.getName());
        try (OutputStream out = new FileOutputStream(file)) {
            copy(request.getInputStream(), out, request.getContentLength(), listener);
        } catch (IOException e) {
            FileUtils.deleteQuietly(file);
            throw new CloudDriveException(e.getMessage(), e);
        }
        return node(file);
    }

    private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener)
            throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            done += n;
            if (listener != null) {
                listener.onProgress(done, total);
            }
        }
    }
}
