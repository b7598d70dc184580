/*
 * Streams PCM audio over a WebSocket to the speech recognition endpoint and delivers the final
 * transcript through a future. connect() fetches a voice token and opens the socket on a single
 * daemon sender thread, which then runs pump() to pack offered chunks into fixed-size binary
 * packets after the start frame. Callers push audio with offer() and call finish(), which requests
 * the end and waits. Partial messages go to the caption callback, and a final message completes
 * the result. Errors, buffer overflow or an early server close all go through fail(), which
 * cancels the socket; the object's monitor guards the queue and flags.
 */
package top.fenmetor.justsay;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

final class DirectAsrStream implements AutoCloseable {
    /**
     * Bytes per binary packet; with the session's 16 kHz mono 16-bit audio (32,000 bytes per
     * second) that is 100 ms.
     */
    static final int PACKET = 3_200;
    /**
     * Limit on audio held locally plus in OkHttp's send queue: 640,000 bytes is 20 seconds at that
     * rate.
     */
    static final int MAX_BUFFER = 640_000;
    /**
     * Shared by every stream. A zero read timeout keeps a quiet stream open, while 20-second pings
     * keep the connection alive.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build();
    private final ApiClient api;
    private final String owner;
    private final long generation;
    private final JSONObject startFrame;
    private final Consumer<String> caption;
    private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
    private final CompletableFuture<String> result = new CompletableFuture<>();
    private final ExecutorService sender =
            Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "JustSay-AsrSend");
                thread.setDaemon(true);
                return thread;
            });
    private WebSocket socket;
    /**
     * Bytes sitting in chunks that pump has not taken yet.
     */
    private int queued;
    private boolean opened;
    private boolean ending;
    private boolean endSent;
    private boolean closed;
    /**
     * The token that opened the socket, kept so a revoked-session message is reported against it;
     * it is volatile because the sender thread writes it and OkHttp's thread reads it.
     */
    private volatile String startAccessToken = "";

    DirectAsrStream(ApiClient api, String owner, long generation, JSONObject startFrame,
                    Consumer<String> caption) {
        this.api = api;
        this.owner = owner;
        this.generation = generation;
        this.startFrame = startFrame;
        this.caption = caption;
    }

    void connect() {
        // All setup runs on the sender thread, so connect returns at once and any failure reaches
        // the caller only through the result future.
        sender.execute(() -> {
            try {
                String token = api.voiceAccessToken(owner, generation);
                startAccessToken = token;
                // Maps http to ws and https to wss.
                String base = api.apiBaseUrl().replaceFirst("^http", "ws");
                Request request = new Request.Builder()
                        .url(base + "/api/client/asr/stream?inputMode=light-format&workflow=direct-v1")
                        .header("Authorization", "Bearer " + token)
                        .header("X-JustSay-Device", api.deviceId())
                        .header("X-JustSay-Platform", "Android")
                        .header("X-JustSay-Version", "0.2.131")
                        .build();
                WebSocket connected = HTTP.newWebSocket(request, new WebSocketListener() {
                    @Override public void onOpen(WebSocket webSocket, Response response) {
                        synchronized (DirectAsrStream.this) {
                            // close() may have run during the handshake; cancelling here keeps a
                            // closed stream from holding a live socket.
                            if (closed) { webSocket.cancel(); return; }
                            socket = webSocket;
                            if (!webSocket.send(startFrame.toString())) {
                                fail(new IOException("实时识别启动失败"));
                                return;
                            }
                            // opened is set only after the start frame is queued, so pump never
                            // sends audio ahead of it.
                            opened = true;
                            DirectAsrStream.this.notifyAll();
                        }
                        Log.i("JustSayStream", "connected=true");
                    }
                    @Override public void onMessage(WebSocket webSocket, String text) {
                        message(text);
                    }
                    @Override public void onFailure(WebSocket webSocket, Throwable throwable,
                                                    Response response) {
                        // Without an HTTP response, as on a network error, code is 0 and the
                        // failure stays a plain IOException.
                        int code = response == null ? 0 : response.code();
                        String message = code == 401 ? "登录已失效，请重新登录" : "语音权限或额度不足";
                        try {
                            if (response != null && response.body() != null) {
                                JSONObject error = new JSONObject(response.body().string());
                                // A body that marks a revoked session swaps in a login prompt; an
                                // unreadable body keeps the default message.
                                if (api.handleSessionError(code, error.optString("code"),
                                        error.optString("message"), token, generation)) {
                                    message = "SESSION_REPLACED".equals(error.optString("code"))
                                            ? "当前账号已在其他手机登录，请重新登录。"
                                            : "当前登录已失效，请重新登录。";
                                }
                            }
                        } catch (Exception ignored) {
                        } finally {
                            if (response != null && response.body() != null) response.close();
                        }
                        // 401, 402 and 403 become Denied, which the session rethrows instead of
                        // falling back to uploading the recording.
                        fail(code == 401 || code == 403 || code == 402
                                ? new Denied(message)
                                : new IOException("实时识别连接失败", throwable));
                    }
                    @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                        // A server close before the final text counts as a failure. OkHttp
                        // reports it here; onClosed follows only once this side closes too.
                        if (!result.isDone()) fail(new IOException("实时识别已中断"));
                    }
                    @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                        if (!result.isDone()) fail(new IOException("实时识别已中断"));
                    }
                });
                // This re-check catches a close() that ran during newWebSocket; onOpen may already
                // have stored the same socket.
                synchronized (this) {
                    if (closed) { connected.cancel(); return; }
                    socket = connected;
                }
                // pump keeps this thread until the end frame is sent or the stream closes.
                pump();
            } catch (Exception error) {
                fail(error);
            }
        });
    }

    /**
     * Copies the first length bytes, since the caller may reuse its buffer. Input is dropped once
     * the stream is closed or done.
     */
    synchronized void offer(byte[] bytes, int length) {
        if (closed || result.isDone() || length <= 0) return;
        // The count includes bytes OkHttp has not yet written, so a stalled network trips the
        // limit. For example, 638,000 queued bytes plus a 3,200-byte read exceeds 640,000 and
        // fails the stream.
        long queuedBytes = queued + (socket == null ? 0 : socket.queueSize());
        if (queuedBytes + length > MAX_BUFFER) {
            fail(new IOException("实时音频缓存已满，将使用完整录音"));
            return;
        }
        chunks.add(Arrays.copyOf(bytes, length));
        queued += length;
        notifyAll();
    }

    private void pump() throws Exception {
        ByteArrayOutputStream packet = new ByteArrayOutputStream(PACKET);
        while (true) {
            byte[] chunk;
            boolean finished;
            synchronized (this) {
                while (!closed && (!opened || chunks.isEmpty() && !ending)) wait(100);
                if (closed) return;
                chunk = chunks.isEmpty() ? null : chunks.remove();
                if (chunk != null) queued -= chunk.length;
                // Finishing is chosen only when the queue is empty, so every offered byte is sent
                // before the end frame.
                finished = chunk == null && ending;
            }
            if (chunk != null) {
                // Chunks are split across packet boundaries: a 5,000-byte chunk into an empty
                // packet sends 3,200 bytes and leaves 1,800 for the next chunk.
                for (int offset = 0; offset < chunk.length;) {
                    int copied = Math.min(PACKET - packet.size(), chunk.length - offset);
                    packet.write(chunk, offset, copied);
                    offset += copied;
                    if (packet.size() == PACKET) {
                        send(packet.toByteArray());
                        packet.reset();
                    }
                }
            }
            if (finished) {
                // The last packet may be shorter than PACKET.
                if (packet.size() > 0) send(packet.toByteArray());
                // endSent is set before the end frame goes out, so a final message arriving right
                // after it is accepted.
                synchronized (this) { endSent = true; }
                if (!socket.send("{\"type\":\"end\"}")) throw new IOException("实时识别结束失败");
                return;
            }
        }
    }

    private void send(byte[] bytes) throws IOException {
        // OkHttp's own queue limit is far larger, so this check keeps the unsent backlog within
        // MAX_BUFFER.
        if (socket.queueSize() + bytes.length > MAX_BUFFER
                || !socket.send(ByteString.of(bytes))) {
            throw new IOException("实时识别发送失败，将使用完整录音");
        }
    }

    /**
     * Runs on OkHttp's reader thread; every exception thrown here, including Denied, ends the
     * stream through fail.
     */
    private void message(String text) {
        if (text.length() > 128_000) { fail(new IOException("实时识别响应过大")); return; }
        try {
            JSONObject response = new JSONObject(text);
            String type = response.optString("type");
            String value = response.optString("text");
            // A revoked-session error is handled before the owner check and reported with the
            // token that opened this socket.
            if ("error".equals(type) && ApiClient.sessionRevoked(
                    401, response.optString("code"))) {
                api.handleSessionError(401, response.optString("code"),
                        response.optString("message"), startAccessToken, generation);
                throw new Denied(api.loginFailureMessage());
            }
            // Any exception from the owner check fails the stream before the text is used.
            api.requireVoiceOwner(owner, generation);
            if (value.length() > 30_000) throw new IOException("实时识别文本过长");
            // Messages that arrive after close or completion are ignored.
            synchronized (this) { if (closed || result.isDone()) return; }
            if ("partial".equals(type)) { caption.accept(value); return; }
            if ("final".equals(type)) {
                synchronized (this) {
                    // A final text before the end frame was sent would miss audio, so it fails and
                    // the caller falls back to the full recording.
                    if (!endSent) throw new IOException("实时识别过早结束，将使用完整录音");
                }
                if (value.trim().isEmpty()) throw new IOException("没有识别到有效语音");
                result.complete(value.trim());
                Log.i("JustSayStream", "final=true");
                return;
            }
            if ("error".equals(type)) {
                String code = response.optString("code");
                String visible = response.optString("message", "实时识别失败");
                // Codes or messages about auth, quota, balance or disabled features become Denied;
                // other errors stay IOException, which the session answers by uploading the WAV.
                if (code.contains("INSUFFICIENT") || code.contains("AUTH")
                        || code.contains("DISABLED") || visible.contains("登录")
                        || visible.contains("额度不足") || visible.contains("积分不足")
                        || visible.contains("时长不足") || visible.contains("未开放")) {
                    throw new Denied(visible);
                }
                throw new IOException(visible);
            }
        } catch (Exception error) {
            fail(error);
        }
    }

    /**
     * Only raises the flag; pump sends the remaining audio and then the end frame.
     */
    synchronized void end() {
        ending = true;
        notifyAll();
    }

    /**
     * Waits up to timeoutMillis and closes the stream whatever the outcome. A timeout throws
     * TimeoutException, and a failed future rethrows its original cause.
     */
    String finish(long timeoutMillis) throws Exception {
        end();
        try {
            return result.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IOException(cause);
        } finally {
            close();
        }
    }

    /**
     * Only the first completion of the future takes effect, but cleanup runs every time; shutdown
     * lets the sender thread end once its task returns.
     */
    private synchronized void fail(Exception error) {
        result.completeExceptionally(error);
        closed = true;
        chunks.clear();
        queued = 0;
        if (socket != null) socket.cancel();
        notifyAll();
        sender.shutdown();
    }

    @Override
    public synchronized void close() {
        closed = true;
        chunks.clear();
        queued = 0;
        if (socket != null) socket.cancel();
        notifyAll();
        sender.shutdown();
        if (!result.isDone()) result.completeExceptionally(new CancellationException("语音任务已取消"));
    }

    /**
     * Marks refusals such as lost login or exhausted quota that must not fall back to uploading
     * the recording.
     */
    static class Denied extends IOException {
        Denied(String message) { super(message); }
    }
}
