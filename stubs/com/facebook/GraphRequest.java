package com.facebook;

import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cloud.LocalCloud;

/**
 * Stand-in for the Facebook SDK's GraphRequest. The Graph is the signed-in user's local folder
 * (cloud.LocalCloud): its subfolders are the albums and their images the photos, each image its
 * own only size, with its address on LocalCloud's file server as its source. It answers GET
 * /me/albums, /{album}/photos and /{id}, a page of "limit" items (25 by default) at a time, and
 * refuses a token it did not hand out with an error.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Answers the request; the callback hears of it before this returns. */
    public GraphResponse executeAndWait() {
        GraphResponse response;
        try {
            response = answer();
        } catch (IOException | JSONException e) {
            response = new GraphResponse(null, new FacebookRequestError(e.getMessage()), null);
        }
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    private GraphResponse answer() throws IOException, JSONException {
        LocalCloud cloud = LocalCloud.of("facebook");
        File root = cloud.root(accessToken != null ? accessToken.getToken() : null);
        String[] path = graphPath.replaceFirst("^/", "").split("/");
        // Only GET is answered in this stub; POST or DELETE, which the SDK sends on to the Graph,
        // come back here as an error response.
        if (httpMethod != HttpMethod.GET || path.length > 2) {
            throw new IOException("(#100) Unsupported request: " + httpMethod + " " + graphPath);
        }
        if (path.length == 1) {
            return new GraphResponse(node(cloud, root, LocalCloud.file(root, path[0])), null, null);
        }
        File folder = "me".equals(path[0]) ? root : LocalCloud.file(root, path[0]);
        List<File> items = new ArrayList<>();
        File[] children = folder.listFiles();
        Arrays.sort(children != null ? children : new File[0]);
        for (File child : children != null ? children : new File[0]) {
            if ("albums".equals(path[1]) && folder == root ? child.isDirectory()
                    : "photos".equals(path[1]) && folder != root && LocalCloud.isImage(child)) {
                items.add(child);
            }
        }
        // The after value here is a plain item offset into the sorted list, unlike the opaque
        // cursor strings the Graph API hands out.
        int after = Integer.parseInt(parameters.getString("after", "0"));
        int limit = Integer.parseInt(parameters.getString("limit", "25"));
        JSONArray data = new JSONArray();
        for (int i = after; i < Math.min(items.size(), after + limit); i++) {
            data.put(node(cloud, root, items.get(i)));
        }
        GraphRequest next = null;
        if (after + limit < items.size()) {
            Bundle nextParameters = new Bundle(parameters);
            nextParameters.putString("after", String.valueOf(after + limit));
            next = new GraphRequest(accessToken, graphPath, nextParameters, httpMethod, null);
        }
        return new GraphResponse(new JSONObject().put("data", data), null, next);
    }

    /** An album or photo with all the fields the stand-in knows. */
    private JSONObject node(LocalCloud cloud, File root, File file) throws IOException, JSONException {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject node = new JSONObject()
                .put("id", LocalCloud.id(root, file))
                .put("created_time", iso.format(new Date(file.lastModified())));
        boolean photo = LocalCloud.isImage(file);
        if (!photo && (file.equals(root) || !file.getParentFile().equals(root))) {
            throw new IOException("(#803) Some of the aliases you requested do not exist: " + graphPath);
        }
        if (photo) {
            File album = file.getParentFile();
            node.put("album", new JSONObject().put("id", LocalCloud.id(root, album)).put("name", album.getName()));
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            node.put("images", new JSONArray().put(new JSONObject()
                    .put("source", cloud.url(file))
                    .put("width", bounds.outWidth)
                    .put("height", bounds.outHeight)));
        } else {
            int count = 0;
            File[] children = file.listFiles();
            for (File child : children != null ? children : new File[0]) {
                count += LocalCloud.isImage(child) ? 1 : 0;
            }
            node.put("name", file.getName()).put("count", count);
        }
        // Only the node's type is given under metadata in this stub; the Graph API also lists the
        // node's fields and connections there.
        if ("1".equals(parameters.getString("metadata"))) {
            node.put("metadata", new JSONObject().put("type", photo ? "photo" : "album"));
        }
        return node;
    }
}
