/*
 * Sends GET and JSON POST requests and blocking file downloads over HttpURLConnection. It turns
 * every outcome into a ResponseResult, and any I/O or runtime error becomes code -1 with the
 * exception text. Downloads register their target in DownloadFileContext, which allows one
 * download per file. They write to a .part file through copy(), which polls the shared
 * DownloadState for pause and cancel, throttles to the bandwidth limit and publishes progress and
 * speed. The .part file is moved onto the target only when the download is complete.
 */
package com.dortavel.ipcbutlercommon.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dortavel.ipcbutlercommon.http.DownloadFileContext.DownloadState;

/**
 * Plain HTTP calls (JDK {@link HttpURLConnection}, redirects followed) and file downloads with
 * progress, speed, pause, cancel and bandwidth limit (see {@link DownloadFileContext}).
 */
public final class HttpService {

    private static final Logger log = LoggerFactory.getLogger(HttpService.class);

    /**
     * The result text of a cancelled download.
     */
    public static final String CANCEL_SUCCESS = "CancelSuccess";

    private static final int CONNECT_TIMEOUT_MS = 10_000;

    private static final int READ_TIMEOUT_MS = 60_000;

    private static final int BUFFER_SIZE = 8192;

    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    private static final long PAUSE_POLL_MS = 200L;

    private HttpService() {
    }

    /**
     * GETs the url with the given request headers (may be null).
     *
     * @return success = 2xx; result = the body text (charset from Content-Type, else UTF-8), or
     * the error text when no answer came (code -1)
     */
    public static ResponseResult doHttpGet(String url, Map<String, String> headers) {
        return call(url, "GET", headers, null);
    }

    /**
     * POSTs {@code body} as JSON (Content-Type application/json;charset=UTF-8 unless the headers
     * set one) with the given request headers (may be null).
     *
     * @return as {@link #doHttpGet(String, Map)}
     */
    public static ResponseResult doHttpPost(String url, Map<String, String> headers, String body) {
        return call(url, "POST", headers, body == null ? "" : body);
    }

    /**
     * Downloads the url to {@code target} (folders are created; an existing file is replaced only
     * when the whole new content has arrived; data is written to {@code <target>.part} first).
     * Blocks until the download ends. Meanwhile {@link DownloadFileContext} reports its progress
     * and speed, and can pause, resume or cancel it; the bandwidth limit applies.
     *
     * @return success = the server answered 2xx and the whole file was saved; result = the saved
     * file's absolute path, {@link #CANCEL_SUCCESS} when cancelled (partial data deleted), or the
     * error text; headers = the response headers, including "ETag" when the server sent one.
     * When the file is already being downloaded, success is false at once.
     */
    public static ResponseResult downloadFile(String url, Map<String, String> headers, File target) {
        // begin() returns null when another call already holds this target. The state of that
        // other download is left untouched.
        DownloadState state = DownloadFileContext.begin(target);
        if (state == null) {
            return failure(-1, "the file is already being downloaded: " + target, new TreeMap<>());
        }
        // The .part file sits in the same folder as the target, so the final move is a move within
        // one folder.
        File part = new File(target.getAbsoluteFile().getParentFile(), target.getName() + ".part");
        // The headers start as an empty map, so an error thrown before the response is read still
        // returns a headers map.
        Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        HttpURLConnection connection = null;
        try {
            connection = open(url, "GET", headers);
            int code = connection.getResponseCode();
            responseHeaders = headersOf(connection);
            // For a non-2xx status, the server's error body becomes the result text and nothing is
            // written to disk.
            if (code / 100 != 2) {
                return failure(code, readBody(connection, true), responseHeaders);
            }
            // This is -1 when the server sends no length. Progress then reads 0 and the
            // completeness check below is skipped.
            state.total = connection.getContentLengthLong();
            File parent = part.getParentFile();
            // The second exists() check covers the folder being created by another thread between
            // the two calls.
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
                throw new IOException("cannot create folder " + parent);
            }
            boolean completed;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = Files.newOutputStream(part.toPath())) {
                completed = copy(in, out, state);
            }
            // copy() returns false only when the download was cancelled. The partial .part file is
            // deleted and the code of the 2xx response is kept.
            if (!completed) {
                Files.deleteIfExists(part.toPath());
                log.info("download of {} cancelled", target);
                return ResponseResult.builder().success(false).code(code)
                        .result(CANCEL_SUCCESS).headers(responseHeaders).build();
            }
            // For example, when 1,000,000 bytes are announced and the stream ends after 999,000,
            // this throws. The catch block then deletes the .part file and keeps the old target.
            if (state.total >= 0 && state.downloaded != state.total) {
                throw new IOException("incomplete download: " + state.downloaded + " of " + state.total + " bytes");
            }
            // The replace happens only here, after every byte has arrived. Until then an earlier
            // target file stays intact.
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log.info("downloaded {} to {} ({} bytes)", url, target, state.downloaded);
            return ResponseResult.builder().success(true).code(code)
                    .result(target.getAbsolutePath()).headers(responseHeaders).build();
        } catch (IOException | RuntimeException e) {
            log.error("download {} to {} failed: {}", url, target, e.toString());
            try {
                Files.deleteIfExists(part.toPath());
            } catch (IOException ignored) {
                // nothing more to do
            }
            return failure(-1, e.toString(), responseHeaders);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // end() removes the entry only if it still maps to this state, so a later download of
            // the same file is not unregistered.
            DownloadFileContext.end(target, state);
        }
    }

    /**
     * Copies the body, honouring pause, cancel and bandwidth limit, and records progress and speed.
     *
     * @return false when cancelled
     */
    private static boolean copy(InputStream in, OutputStream out, DownloadState state) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        // Two windows are kept. The limit window measures bytes against the bandwidth limit and
        // the speed window measures the reported speed.
        long limitWindowStart = System.nanoTime();
        long limitWindowBytes = 0L;
        long speedWindowStart = limitWindowStart;
        long speedWindowBytes = 0L;
        while (true) {
            // While paused, the loop polls every 200 ms and still sees a cancel. Afterwards both
            // windows restart, so the paused time does not lower the speed or allow a burst.
            if (state.paused && !state.canceled) {
                state.speed = 0.0D;
                while (state.paused && !state.canceled) {
                    sleepMillis(PAUSE_POLL_MS);
                }
                limitWindowStart = System.nanoTime();
                limitWindowBytes = 0L;
                speedWindowStart = limitWindowStart;
                speedWindowBytes = 0L;
            }
            if (state.canceled) {
                return false;
            }
            int read = in.read(buffer);
            if (read < 0) {
                return true;
            }
            out.write(buffer, 0, read);
            state.downloaded += read;
            limitWindowBytes += read;
            speedWindowBytes += read;

            long now = System.nanoTime();
            // The speed is recomputed at most every half second. For example, 65,536 bytes in 0.5
            // s gives 64 KB over 0.5 s, which is 128 KB/s.
            if (now - speedWindowStart >= NANOS_PER_SECOND / 2) {
                state.speed = speedWindowBytes / 1024.0D * NANOS_PER_SECOND / (now - speedWindowStart);
                speedWindowStart = now;
                speedWindowBytes = 0L;
            }
            // The limit is read on every buffer, so a new value set through DownloadFileContext
            // applies at once.
            int limit = DownloadFileContext.getBandwidthLimit();
            if (limit > 0) {
                // The time these bytes may take at the limit. For example, at a limit of 100 KB/s,
                // 51,200 bytes are allowed 0.5 s. If only 0.1 s has passed, the loop sleeps 400
                // ms.
                long allowedNanos = limitWindowBytes * NANOS_PER_SECOND / (limit * 1024L);
                long elapsed = now - limitWindowStart;
                if (allowedNanos > elapsed) {
                    sleepMillis((allowedNanos - elapsed) / 1_000_000L);
                }
                // The window restarts about every second, so a slow start cannot be made up later
                // with a burst.
                if (System.nanoTime() - limitWindowStart >= NANOS_PER_SECOND) {
                    limitWindowStart = System.nanoTime();
                    limitWindowBytes = 0L;
                }
            }
        }
    }

    private static void sleepMillis(long millis) throws IOException {
        if (millis <= 0) {
            return;
        }
        try {
            // An interrupt restores the thread's flag and surfaces as an IOException. downloadFile
            // treats that as a failure and deletes the .part file.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("download interrupted", e);
        }
    }

    private static ResponseResult call(String url, String method, Map<String, String> headers, String body) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, method, headers);
            // GET passes a null body, so no output stream is opened. POST always writes a body, at
            // least an empty one.
            if (body != null) {
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                }
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // For a non-2xx status the error stream is read, so the server's error text becomes
            // the result.
            boolean success = code / 100 == 2;
            return ResponseResult.builder().success(success).code(code)
                    .result(readBody(connection, !success)).headers(headersOf(connection)).build();
        } catch (IOException | RuntimeException e) {
            log.warn("{} {} failed: {}", method, url, e.toString());
            return failure(-1, e.toString(), new TreeMap<>());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url, String method, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        if (headers != null) {
            headers.forEach((name, value) -> {
                // Entries with a null name or value are skipped instead of being sent.
                if (name != null && value != null) {
                    connection.setRequestProperty(name, value);
                }
            });
        }
        return connection;
    }

    private static String readBody(HttpURLConnection connection, boolean error) throws IOException {
        InputStream stream;
        try {
            // getInputStream() throws on an error status, so the error stream is read instead.
            // With no stream at all, for example an empty body, the result is "".
            stream = error ? connection.getErrorStream() : connection.getInputStream();
        } catch (IOException e) {
            stream = connection.getErrorStream();
        }
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            return out.toString(charsetOf(connection.getContentType()));
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String item = part.trim();
                // For example, text/html; charset="ISO-8859-1" yields ISO-8859-1. A missing
                // parameter, or a name the JVM does not know, falls back to UTF-8.
                if (item.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    try {
                        return Charset.forName(item.substring("charset=".length()).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static Map<String, String> headersOf(HttpURLConnection connection) {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key, which is skipped. Only the
            // first value of a repeated header is kept.
            if (header.getKey() != null && header.getValue() != null && !header.getValue().isEmpty()) {
                headers.put(header.getKey(), header.getValue().get(0));
            }
        }
        return headers;
    }

    private static ResponseResult failure(int code, String text, Map<String, String> headers) {
        return ResponseResult.builder().success(false).code(code).result(text).headers(headers).build();
    }
}
