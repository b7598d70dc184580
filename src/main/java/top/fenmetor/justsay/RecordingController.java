/*
 * Records 16 kHz mono 16-bit PCM from the microphone into a WAV file in the app cache, with one
 * recording at a time tagged by an owner string. start opens the AudioRecord and launches a writer
 * thread that writes a 44-byte placeholder and then raw PCM, passing each chunk to an optional
 * PcmSink and updating a level and a speech flag. stop, cancel and isRecording act only for the
 * matching owner. stop halts the recorder, waits for the writer, patches the header, and returns
 * the file only if it is long enough and held speech. Otherwise it deletes the file and returns
 * null.
 */
package top.fenmetor.justsay;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

final class RecordingController {
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    private static final String TAG = "JustSayVoice";
    private final Context context;
    private AudioRecord recorder;
    private File output;
    /**
     * Read once by start and handed to the writer, so a sink set after start does not reach the
     * recording already running.
     */
    private volatile PcmSink pcmSink;
    private Thread writerThread;
    /**
     * The writer loop runs while this is true, so clearing it before stopping the recorder ends
     * the loop after the pending read returns.
     */
    private volatile boolean recording;
    private volatile boolean speechDetected;
    private volatile long dataBytes;
    private volatile float audioLevel;
    private volatile Exception writerError;
    /**
     * Net count of loud chunks, moved only by the writer thread and reset by start, stop and
     * cancel.
     */
    private int speechFrames;

    private String owner;
    private long startedAt;

    interface PcmSink {
        void accept(byte[] data, int size);
    }

    void setPcmSink(PcmSink sink) { this.pcmSink = sink; }

    long pcmBytes() { return dataBytes; }

    RecordingController(Context context) { this.context = context.getApplicationContext(); }

    synchronized boolean start(String speechOwner) throws Exception {
        // A second start from the same owner reports success without opening a new recorder. Any
        // other owner gets false while a recording is running.
        if (recorder != null) return speechOwner.equals(owner);
        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("请先授予麦克风权限");
        }
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBuffer <= 0) throw new IOException("当前设备不支持 16kHz 麦克风录音");
        // 16000 × 2 / 5 = 6400 bytes, which is 0.2 s of 16-bit mono audio at 32000 bytes per
        // second.
        int bufferSize = Math.max(minBuffer, SAMPLE_RATE * 2 / 5);
        File file = new File(context.getCacheDir(), "voice-" + System.currentTimeMillis() + ".wav");
        AudioRecord next = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize);
        if (next.getState() != AudioRecord.STATE_INITIALIZED) {
            next.release();
            throw new IOException("无法初始化麦克风，请检查系统权限或其他应用占用情况");
        }
        try {
            next.startRecording();
            if (next.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                next.release();
                throw new IOException("麦克风未进入录音状态");
            }
            // Shared state is assigned only once the microphone is confirmed recording, so a
            // failed start leaves recorder null and a later start can retry.
            output = file;
            recorder = next;
            owner = speechOwner;
            startedAt = System.currentTimeMillis();
            dataBytes = 0L;
            audioLevel = 0f;
            speechDetected = false;
            speechFrames = 0;
            writerError = null;
            recording = true;
            PcmSink sink = pcmSink;
            // The writer gets the recorder, file and sink as arguments, so stop can null the
            // fields while the thread drains.
            writerThread = new Thread(() -> writeLoop(next, file, sink), "JustSay-AudioWriter");
            writerThread.start();
            return true;
        } catch (Exception e) {
            // Any failure after startRecording stops and releases the microphone before
            // rethrowing.
            try { next.stop(); } catch (RuntimeException ignored) {}
            next.release();
            throw e;
        }
    }

    synchronized File stop(String speechOwner) {
        if (recorder == null || !speechOwner.equals(owner)) return null;
        AudioRecord current = recorder;
        Thread writer = writerThread;
        File file = output;
        // Measured before teardown, so the join wait below is not counted.
        long duration = System.currentTimeMillis() - startedAt;
        recording = false;
        pcmSink = null;
        recorder = null;
        writerThread = null;
        output = null;
        owner = null;
        startedAt = 0L;
        audioLevel = 0f;
        try { current.stop(); } catch (RuntimeException ignored) {}
        current.release();
        // Waits at most 1.5 s for the writer, so dataBytes and writerError are read after it has
        // finished in the normal case.
        waitForWriter(writer);
        boolean validSpeech = speechDetected;
        speechDetected = false;
        speechFrames = 0;
        // Fewer than 2 data bytes means not even one 16-bit sample was captured.
        if (writerError != null || file == null || !file.isFile() || dataBytes < 2) {
            if (file != null) file.delete();
            return null;
        }
        try {
            // The header is patched before the size check below, which counts the 44 header bytes
            // plus at least one sample.
            patchWavHeader(file, dataBytes);
        } catch (IOException error) {
            file.delete();
            return null;
        }
        // Recordings shorter than 220 ms are dropped as accidental taps.
        if (duration < 220 || file.length() < 44L + 2L) {
            file.delete();
            return null;
        }
        // speechDetected is only set by the writer's loudness check, so a recording that never
        // crossed it is logged and discarded.
        if (!validSpeech) {
            Log.i(TAG, "recording_silent=true duration_ms=" + duration + " bytes=" + dataBytes);
            file.delete();
            return null;
        }
        Log.i(TAG, "recording_silent=false duration_ms=" + duration + " bytes=" + dataBytes);
        return file;
    }

    /**
     * Same teardown as stop, but the file is always deleted and nothing is returned.
     */
    synchronized void cancel(String speechOwner) {
        if (recorder == null || !speechOwner.equals(owner)) return;
        AudioRecord current = recorder;
        Thread writer = writerThread;
        File file = output;
        recording = false;
        pcmSink = null;
        recorder = null;
        writerThread = null;
        output = null;
        owner = null;
        startedAt = 0L;
        audioLevel = 0f;
        speechDetected = false;
        speechFrames = 0;
        try { current.stop(); } catch (RuntimeException ignored) {}
        current.release();
        waitForWriter(writer);
        if (file != null) file.delete();
    }

    /**
     * Passes the current owner so the owner check in cancel always matches. The nested
     * synchronized call is reentrant on the same monitor.
     */
    synchronized void cancelAny() { if (recorder != null) cancel(owner); }

    synchronized boolean isRecording(String speechOwner) {
        return recorder != null && speechOwner.equals(owner);
    }

    /**
     * Read without the lock, so it gives the level of the writer's latest chunk, in the range 0 to
     * 1.
     */
    float audioLevel() { return audioLevel; }

    private void writeLoop(AudioRecord current, File file, PcmSink sink) {
        // 1280 bytes is 640 samples, 40 ms of audio per read.
        byte[] buffer = new byte[1280];
        try (FileOutputStream stream = new FileOutputStream(file, false)) {
            // Reserve space for the WAV header, patched once recording stops.
            stream.write(new byte[44]);
            while (recording) {
                int read = current.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                // These two errors mean the recorder is unusable and end the loop. Zero or other
                // negative results are retried.
                if (read == AudioRecord.ERROR_INVALID_OPERATION
                        || read == AudioRecord.ERROR_DEAD_OBJECT) break;
                if (read <= 0) continue;
                stream.write(buffer, 0, read);
                // A failing sink is only logged, so streaming errors never stop the file
                // recording.
                if (sink != null) {
                    try { sink.accept(buffer, read); }
                    catch (RuntimeException error) {
                        Log.w(TAG, "pcm_stream_failed=" + error.getClass().getSimpleName());
                    }
                }
                audioLevel = pcmLevel(buffer, read);
                // Hysteresis: loud chunks raise the count up to 12 and quiet ones lower it. For
                // loud, quiet, loud the count goes 1, 0, 1, so no speech is flagged. Two loud
                // chunks in a row reach 2 and set the flag, which stays set until reset.
                if (audioLevel >= 0.018f) speechFrames = Math.min(12, speechFrames + 1);
                else speechFrames = Math.max(0, speechFrames - 1);
                if (speechFrames >= 2) speechDetected = true;
                // Counts PCM bytes only, excluding the 44-byte header.
                dataBytes += read;
            }
            stream.flush();
        } catch (Exception error) {
            // Any I/O or read exception is kept here, and stop then discards the file.
            writerError = error;
        }
    }
    /**
     * Computes the RMS of little-endian signed 16-bit samples and maps it linearly, so RMS 180
     * gives 0 and 5380 gives 1. For example, RMS 1000 gives 820 / 5200 ≈ 0.158. A trailing odd
     * byte is ignored.
     */
    private static float pcmLevel(byte[] buffer, int size) {
        if (size < 2) return 0f;
        double sum = 0.0;
        int samples = 0;
        for (int i = 0; i + 1 < size; i += 2) {
            int sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            sum += sample * sample;
            samples++;
        }
        double rms = Math.sqrt(sum / Math.max(1, samples));
        return (float) Math.max(0, Math.min(1, (rms - 180) / 5200));
    }

    private static void patchWavHeader(File file, long dataLength) throws IOException {
        // The RIFF and data size fields are 32-bit, so larger payloads cannot be described.
        if (dataLength > 0xFFFFFFFFL) throw new IOException("录音文件过大");
        try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
            // 16000 × 1 × 16 / 8 = 32000 bytes per second. The block align below is 1 × 16 / 8 =
            // 2.
            long byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
            wav.seek(0L);
            wav.writeBytes("RIFF");
            // The RIFF size covers everything after its own field: 36 header bytes plus the data.
            writeIntLE(wav, 36L + dataLength);
            wav.writeBytes("WAVE");
            wav.writeBytes("fmt ");
            writeIntLE(wav, 16L);
            // The fmt chunk is 16 bytes long and uses format tag 1, which is uncompressed PCM.
            writeShortLE(wav, 1);
            writeShortLE(wav, CHANNELS);
            writeIntLE(wav, SAMPLE_RATE);
            writeIntLE(wav, byteRate);
            writeShortLE(wav, CHANNELS * BITS_PER_SAMPLE / 8);
            writeShortLE(wav, BITS_PER_SAMPLE);
            wav.writeBytes("data");
            writeIntLE(wav, dataLength);
        }
    }

    /**
     * Writes the low 32 bits, least significant byte first, as WAV requires.
     */
    private static void writeIntLE(RandomAccessFile file, long value) throws IOException {
        file.write((int) value & 255);
        file.write((int) (value >> 8) & 255);
        file.write((int) (value >> 16) & 255);
        file.write((int) (value >> 24) & 255);
    }

    private static void writeShortLE(RandomAccessFile file, int value) throws IOException {
        file.write(value & 255);
        file.write((value >> 8) & 255);
    }

    private static void waitForWriter(Thread writer) {
        // Skipping the current thread avoids a self-join. Interruption restores the interrupt flag
        // instead of swallowing it.
        if (writer == null || writer == Thread.currentThread()) return;
        try { writer.join(1500L); }
        catch (InterruptedException error) { Thread.currentThread().interrupt(); }
    }

}
