/*
 * Runs one direct voice round. start() checks the allowance, builds the start frame from the
 * current role's replacement document and word list, and routes recorder PCM into a
 * DirectAsrStream. stopCapture() stops recording and requests the end. finish() waits for the
 * streamed text or uploads the WAV instead, then formats it and prepares a usage record that
 * presented() commits. close() cancels the round, deletes pending audio and discards usage that
 * was never committed. Each step calls requireActive, so a cancelled round or a changed account
 * stops it.
 */
package top.fenmetor.justsay;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class DirectVoiceSession implements AutoCloseable {
    /**
     * Random id that keys this round's usage records.
     */
    final String id = UUID.randomUUID().toString();
    final String owner;
    final long authGeneration;
    final long created = SystemClock.elapsedRealtime();
    final AtomicBoolean finishClaimed = new AtomicBoolean();
    final AtomicBoolean outputClaimed = new AtomicBoolean();
    private final Context context;
    private final ApiClient api;
    final String recordingOwner;
    private final VoiceUsageStore usage;
    private final Consumer<String> caption;
    private volatile DirectAsrStream stream;
    private String replacements;
    private File pendingAudio;
    private boolean prepared;
    private volatile boolean cancelled;

    DirectVoiceSession(Context context, ApiClient api, String recordingOwner,
                       Consumer<String> caption) throws Exception {
        this.context = context.getApplicationContext();
        this.api = api;
        this.recordingOwner = recordingOwner;
        // Account and auth generation are captured once; every later requireActive checks against
        // them.
        owner = api.accountUserId();
        authGeneration = api.authGeneration();
        api.requireVoiceOwner(owner, authGeneration);
        this.caption = caption;
        usage = new VoiceUsageStore(context);
        Log.i("JustSayDirect", "created session=" + id);
    }

    void start(RecordingController recorder) throws Exception {
        requireActive();
        try {
            usage.checkAllowance(owner);
        } finally {
            usage.close();
        }
        VoiceUsageWorker.warm(context);
        LocalStore store = new LocalStore(context);
        replacements = store.loadRoleDocument(store.currentRole().id, "违禁词替换.md");
        JSONArray commonWords = new JSONArray();
        for (String word : store.words()) {
            // At most 200 trimmed, non-blank words go into the start frame.
            if (commonWords.length() >= 200) break;
            if (word != null && !word.trim().isEmpty()) commonWords.put(word.trim());
        }
        // 16 kHz mono signed 16-bit little-endian PCM is 32,000 bytes per second, the rate finish
        // uses for duration.
        JSONObject startFrame = new JSONObject()
                .put("type", "start")
                .put("format", "pcm_s16le")
                .put("sampleRate", 16_000)
                .put("channels", 1)
                .put("commonWords", commonWords)
                .put("corrections", new JSONArray());
        // The stream is created under the lock after a fresh check, so close() either sees it or
        // the round has already been cancelled.
        synchronized (this) {
            requireActive();
            stream = new DirectAsrStream(api, owner, authGeneration, startFrame, value -> {
                // Captions stop once the round is cancelled, even if the stream still delivers
                // partials.
                if (!cancelled) caption.accept(value);
            });
        }
        try {
            stream.connect();
            // The sink is set before recording starts, so early audio is not lost.
            recorder.setPcmSink(stream::offer);
            requireActive();
            if (!recorder.start(recordingOwner)) {
                throw new IOException("另一个录音任务正在进行，请稍后再试");
            }
            requireActive();
            Log.i("JustSayDirect", "capture_started session=" + id + " elapsed_ms="
                    + (SystemClock.elapsedRealtime() - created));
        } catch (Exception error) {
            // On any failure the recorder, the sink and the stream are torn down before
            // rethrowing.
            recorder.cancel(recordingOwner);
            recorder.setPcmSink(null);
            stream.close();
            throw error;
        }
    }

    File stopCapture(RecordingController recorder) throws Exception {
        requireActive();
        File wav = recorder.stop(recordingOwner);
        try {
            synchronized (this) {
                requireActive();
                // Storing the file lets close() delete it if cancellation comes before finish.
                pendingAudio = wav;
            }
            stream.end();
            return wav;
        } catch (Exception error) {
            // The recording is deleted when cancellation or an ownership change stops the round
            // here.
            if (wav != null) wav.delete();
            throw error;
        }
    }

    String finish(RecordingController recorder) throws Exception {
        return finish(stopCapture(recorder));
    }

    String finish(File wav) throws Exception {
        try {
            requireActive();
            if (wav == null) throw new IOException("没有识别到有效语音，请重新说一次");
            // Duration comes from the WAV size minus the 44-byte header at 32,000 bytes per
            // second, rounded up with a minimum of 1. For example, 80,044 bytes gives 2.5,
            // recorded as 3 seconds.
            int seconds = Math.max(1, (int) Math.ceil(
                    Math.max(0, wav.length() - 44) / 32_000.0));
            String transcript;
            try {
                transcript = stream.finish(2_500);
            } catch (DirectAsrStream.Denied error) {
                throw error;
            } catch (CancellationException error) {
                throw error;
            } catch (Exception error) {
                requireActive();
                Log.i("JustSayDirect", "wav_fallback session=" + id
                        + " reason=" + error.getClass().getSimpleName());
                transcript = api.asr(wav, true, owner, authGeneration);
            }
            requireActive();
            String output = DirectSayProcessor.format(transcript, replacements);
            if (output.trim().isEmpty()) throw new IOException("没有识别到有效语音，请重试");
            synchronized (this) {
                requireActive();
                // Usage is prepared only for non-empty output and under the lock, so close() can
                // see prepared and discard it.
                usage.prepare(id, owner, seconds);
                prepared = true;
            }
            Log.i("JustSayDirect", "output_ready session=" + id + " seconds=" + seconds);
            return output;
        } finally {
            // Whatever the outcome, the stream is closed, pendingAudio is cleared only if it still
            // names this file, and the WAV is deleted.
            DirectAsrStream closing = stream;
            if (closing != null) closing.close();
            synchronized (this) { if (pendingAudio == wav) pendingAudio = null; }
            if (wav != null) wav.delete();
        }
    }

    /**
     * Commits the prepared usage once the output has been shown; clearing prepared stops close()
     * from discarding it.
     */
    synchronized void presented() {
        requireActive();
        try {
            usage.presented(id, owner);
            prepared = false;
        } finally {
            usage.close();
        }
        VoiceUsageWorker.wake(context);
        Log.i("JustSayDirect", "usage_queued session=" + id);
    }

    /**
     * Throws on a cancelled round, then applies the owner check for the captured account and
     * generation.
     */
    void requireActive() {
        if (cancelled) throw new CancellationException("本轮语音已取消");
        api.requireVoiceOwner(owner, authGeneration);
    }

    @Override
    public synchronized void close() {
        cancelled = true;
        DirectAsrStream active = stream;
        if (active != null) active.close();
        if (pendingAudio != null) {
            pendingAudio.delete();
            pendingAudio = null;
        }
        try {
            if (prepared) {
                usage.discard(id, owner);
                prepared = false;
            }
        } finally {
            usage.close();
        }
    }
}
