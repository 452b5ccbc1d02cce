// Stands in for danikula videocache's HttpProxyCacheServer: a small HTTP proxy on 127.0.0.1 that streams
// a remote media file to the player and keeps a full copy in the cache directory for later plays.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;

import okio.ByteString;

public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private static final long MAX_CACHE_BYTES = 512L * 1024 * 1024;
    private final File cacheRoot;
    private ServerSocket serverSocket;

    private HttpProxyCacheServer(File cacheRoot) {
        this.cacheRoot = cacheRoot;
        cacheRoot.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(this::acceptLoop, TAG);
            accept.setDaemon(true);
            accept.start();
        } catch (IOException e) {
            Log.w(TAG, "proxy not started, urls pass through", e);
            serverSocket = null;
        }
    }

    /** A local URL that serves url through the cache, a file URI when it is cached, or url itself. */
    public String getProxyUrl(String url) {
        if (url == null || !url.toLowerCase(Locale.US).startsWith("http")) return url;
        File file = cacheFile(url);
        // The videocache library also touches the cached file here so its LRU trim keeps recently
        // played media; this stub leaves lastModified alone, so trim drops the files written
        // longest ago.
        if (file.exists()) return Uri.fromFile(file).toString();
        if (serverSocket == null || serverSocket.isClosed()) return url;
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            return url;
        }
    }

    public boolean isCached(String url) {
        return url != null && cacheFile(url).exists();
    }

    public void shutdown() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private File cacheFile(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        String ext = dot >= 0 && path.length() - dot <= 5 ? path.substring(dot) : "";
        return new File(cacheRoot, ByteString.encodeUtf8(url).md5().hex() + ext);
    }

    private void acceptLoop() {
        while (serverSocket != null && !serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), TAG + "-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String requestLine = in.readLine();
            if (requestLine == null) return;
            String range = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) range = line.substring(6).trim();
            }
            String[] parts = requestLine.split(" ");
            String url = URLDecoder.decode(parts[1].substring(1), "UTF-8");
            long from = 0;
            if (range != null && range.startsWith("bytes=")) {
                String start = range.substring(6, range.indexOf('-'));
                from = start.isEmpty() ? 0 : Long.parseLong(start);
            }
            File file = cacheFile(url);
            OutputStream out = s.getOutputStream();
            if (file.exists()) serveFile(file, from, range != null, out);
            else fetch(url, from, range, file, out);
        } catch (Exception e) {
            Log.w(TAG, "proxy request failed", e);
        }
    }

    private static void serveFile(File file, long from, boolean partial, OutputStream out) throws IOException {
        long length = file.length();
        StringBuilder head = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n")
                .append("Accept-Ranges: bytes\r\nContent-Length: ").append(length - from).append("\r\n");
        if (partial) head.append("Content-Range: bytes ").append(from).append('-').append(length - 1).append('/').append(length).append("\r\n");
        out.write(head.append("Connection: close\r\n\r\n").toString().getBytes("UTF-8"));
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(from);
            byte[] buf = new byte[8192];
            for (int n; (n = raf.read(buf)) != -1; ) out.write(buf, 0, n);
        }
        out.flush();
    }

    /** Streams from the origin; a whole-file answer (from byte 0) is written to the cache as well. */
    private void fetch(String url, long from, String range, File file, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (from > 0) conn.setRequestProperty("Range", range);
        int code = conn.getResponseCode();
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(conn.getResponseMessage()).append("\r\n");
        for (String name : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
            String value = conn.getHeaderField(name);
            if (value != null) head.append(name).append(": ").append(value).append("\r\n");
        }
        out.write(head.append("Connection: close\r\n\r\n").toString().getBytes("UTF-8"));
        // Only a 200 answer is copied, and the temp file is deleted when the stream breaks, so a
        // play stopped midway caches nothing; the videocache library keeps the partial .download
        // file and fills it further on later requests.
        boolean cache = code == 200;
        File temp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".download");
        InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (body == null) return;
        try (InputStream src = body; FileOutputStream copy = cache ? new FileOutputStream(temp) : null) {
            byte[] buf = new byte[8192];
            for (int n; (n = src.read(buf)) != -1; ) {
                if (copy != null) copy.write(buf, 0, n);
                out.write(buf, 0, n);
            }
            out.flush();
        } catch (IOException e) {
            temp.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
        if (cache && temp.renameTo(file)) trim();
    }

    /** Keeps the cache under MAX_CACHE_BYTES by dropping the oldest files. */
    private synchronized void trim() {
        File[] files = cacheRoot.listFiles();
        if (files == null) return;
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        long total = 0;
        for (File f : files) {
            total += f.length();
            if (total > MAX_CACHE_BYTES && !f.getName().endsWith(".download")) f.delete();
        }
    }

    public static final class Builder {
        private File cacheRoot;

        public Builder(Context context) {
            // The videocache library places video-cache under external cache storage when it is
            // mounted; this stub always uses the internal cache directory.
            cacheRoot = new File(context.getApplicationContext().getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File file) {
            cacheRoot = file;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheRoot);
        }
    }
}
