/*
 * Fetches the version policy over HTTPS with a request that can be cancelled. fetch puts the
 * client version in the query and passes the same value to read, so parse can check that the
 * server echoes it back. read accepts only a 200 response and buffers at most 128 KiB of body
 * before parsing, and fetch always disconnects afterwards. cancel may run on another thread: it
 * sets a volatile flag that is checked before connecting and between reads, and disconnects the
 * current connection so a blocking read can end early.
 */
package top.fenmetor.justsay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class VersionPolicyClient {
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    VersionPolicy fetch() throws Exception {
        URL url = new URL("https://api.voice-app.example/api/client/version-policy"
                + "?platform=Android&clientVersion="
                + URLEncoder.encode("0.2.131", "UTF-8"));
        // Guards the scheme, so the request is never sent without TLS.
        if (!"https".equals(url.getProtocol())) {
            throw new IOException("版本服务必须使用安全连接");
        }
        if (cancelled) throw new InterruptedIOException("已取消检查");
        HttpURLConnection next = (HttpURLConnection) url.openConnection();
        // Published before it is configured, so a cancel from now on can disconnect this
        // connection.
        connection = next;
        next.setConnectTimeout(5000);
        next.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx response fails the non-200 check.
        next.setInstanceFollowRedirects(false);
        next.setUseCaches(false);
        next.setRequestProperty("Cache-Control", "no-cache, no-store");
        // Asking for an uncompressed body means the size limit applies to the bytes as sent.
        next.setRequestProperty("Accept-Encoding", "identity");
        try {
            return read(next, "0.2.131");
        } finally {
            next.disconnect();
        }
    }

    VersionPolicy read(HttpURLConnection connection, String clientVersion) throws Exception {
        if (cancelled) throw new InterruptedIOException("已取消检查");
        int code = connection.getResponseCode();
        if (code != 200) {
            // A 404 gets its own message, separate from other failures.
            throw new IOException(code == 404
                    ? "暂无有效版本策略，请稍后重试" : "版本服务暂时不可用，请重试");
        }
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (cancelled) throw new InterruptedIOException("已取消检查");
                // Checked before writing: e.g. with 130000 bytes buffered, a 4096-byte read would
                // exceed 131072 and throws.
                if (output.size() + read > 131072) throw new IOException("版本策略信息过大");
                output.write(buffer, 0, read);
            }
            return VersionPolicy.parse(new JSONObject(output.toString(StandardCharsets.UTF_8.name())),
                    clientVersion);
        }
    }

    void cancel() {
        // The flag is never reset, so once cancel has run, every later fetch on this instance
        // throws.
        cancelled = true;
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
    }
}
