// Stand-in for Firebase's com.google.firebase.storage.StorageReference (part of the stand-in that
// talks to the replacement server in stubs/server: PUT/GET <base>/firebase/storage/<path>).
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A file location in the bucket, identified by a slash-separated path ("" is the root). */
public class StorageReference {
    static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "firebase-storage-stand-in");
        t.setDaemon(true);
        return t;
    });
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** Download URLs the server gave for uploads made by this process. */
    private static final Map<String, String> UPLOADED = new ConcurrentHashMap<>();

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String seg : pathString.split("/")) {
            if (seg.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(seg);
        }
        return new StorageReference(sb.toString());
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Uploads the file (file:// or content://) to this location. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, uri);
    }

    /** The URL the file is served at; fails with ERROR_OBJECT_NOT_FOUND when nothing is stored. */
    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        IO.execute(() -> {
            try {
                HttpURLConnection c = open("GET");
                int code;
                try {
                    code = c.getResponseCode();
                } finally {
                    c.disconnect();
                }
                if (code == 404) throw new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, code,
                        "Object does not exist at location.", null);
                if (code < 200 || code >= 300) throw new StorageException(StorageException.ERROR_UNKNOWN, code,
                        "HTTP " + code + " from " + url(), null);
                String known = UPLOADED.get(path);
                // For a path not uploaded by this process, the result is the bare server URL with
                // no access token. Firebase always asks the server for a download URL that carries
                // a token.
                final Uri uri = Uri.parse(known != null ? known : url());
                onMain(() -> source.setResult(uri));
            } catch (final Exception e) {
                onMain(() -> source.setException(e instanceof StorageException ? e : new StorageException(
                        StorageException.ERROR_UNKNOWN, 0, "Could not reach the storage server", e)));
            }
        });
        return source.getTask();
    }

    interface Progress {
        void sent(long bytes);
    }

    /** PUTs the bytes (background thread), reporting progress as they go out. */
    void upload(byte[] bytes, Progress progress) throws StorageException {
        int code = 0;
        try {
            HttpURLConnection c = open("PUT");
            try {
                c.setDoOutput(true);
                String type = java.net.URLConnection.guessContentTypeFromName(getName());
                c.setRequestProperty("Content-Type", type != null ? type : "application/octet-stream");
                c.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = c.getOutputStream();
                long lastReport = 0;
                for (int off = 0; off < bytes.length; off += 16384) {
                    int n = Math.min(16384, bytes.length - off);
                    out.write(bytes, off, n);
                    if (off + n - lastReport >= 65536 && off + n < bytes.length) {
                        lastReport = off + n;
                        progress.sent(lastReport);
                    }
                }
                out.close();
                code = c.getResponseCode();
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                String body = in == null ? "" : new String(readAll(in), UTF8);
                if (in != null) in.close();
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code + ": " + body);
                progress.sent(bytes.length);
                String url = downloadUrlOf(body);
                if (url != null) UPLOADED.put(path, url);
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new StorageException(StorageException.ERROR_UNKNOWN, code, "Upload to " + url() + " failed: " + e.getMessage(), e);
        }
    }

    private static String downloadUrlOf(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            if (e.isJsonObject() && e.getAsJsonObject().has("downloadUrl")) {
                return e.getAsJsonObject().get("downloadUrl").getAsString();
            }
        } catch (RuntimeException ignored) {
            // no usable body: the plain URL is used instead
        }
        return null;
    }

    private String url() {
        StringBuilder sb = new StringBuilder(System.getProperty("elbebex.server", "http://203.0.113.10"))
                .append("/firebase/storage/");
        for (byte b : path.getBytes(UTF8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || c == '/') {
                sb.append((char) c);
            } else {
                sb.append(String.format("%%%02X", c));
            }
        }
        return sb.toString();
    }

    private HttpURLConnection open(String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url()).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        c.setUseCaches(false);
        c.setRequestMethod(method);
        return c;
    }

    /** file:// (or a bare path) is read directly; other schemes through the app's ContentResolver. */
    static InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) return new FileInputStream(uri.getPath());
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IOException("No application context to open " + uri, e);
        }
        if (context == null) throw new IOException("No application context to open " + uri);
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        return in;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[16384];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && ((StorageReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return url();
    }
}
