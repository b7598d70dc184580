/*
 * Coordinates voice capture and reply work through one lazily created instance per process. Owners
 * ending in "_direct" get a direct session whose capture start, stop and recording cancels are
 * queued on one single-thread executor, so a stop runs after its start; other owners record
 * through the recording controller directly. Transcription and AI work run on a cached pool, and
 * results are posted to the main thread. A shared generation counter is bumped by each start and
 * cancel, and the deferred callbacks shown here compare it with the value captured when their work
 * began and drop their result if it has moved.
 */
package top.fenmetor.justsay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/** 语音会话编排中心；录音、直接说会话与 AI 回复任务在此调度。 */
final class VoiceEngine {
  private static final String TAG = "JustSayVoice";
  /**
   * Volatile so the double-checked locking in get publishes a fully constructed engine.
   */
  private static volatile VoiceEngine instance;
  private final Context context;
  private final ApiClient api;
  private final RecordingController recording;
  private final AiReplyProcessor ai;
  /**
   * Serial queue that keeps a direct session's start, stop and recording cancels in submission
   * order.
   */
  private final ExecutorService capture = Executors.newSingleThreadExecutor();
  private final ExecutorService work = Executors.newCachedThreadPool();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Epoch stamp: work captures the current value, and a later start or cancel makes that work's
   * pending deliveries stale.
   */
  private final AtomicLong generation = new AtomicLong();
  /**
   * Non-null while a direct session holds the engine; start refuses new work until it is cleared.
   */
  private volatile DirectVoiceSession directSession;
  private volatile Consumer<String> directStartError;
  private volatile Consumer<String> directCaption;
  /**
   * Future of the queued session start, which finishDirect waits on before stopping capture.
   */
  private volatile Future<?> directStart;
  /**
   * Latest pool task; start treats an unfinished one as busy, and cancels interrupt it.
   */
  private volatile Future<?> currentTask;

  /**
   * Cancels through the existing instance only, without creating the engine.
   */
  static void cancelIfCreated() {
    VoiceEngine engine = instance;
    if (engine != null) engine.cancelAll();
  }

  static VoiceEngine get(Context context) {
    if (instance == null) {
      synchronized (VoiceEngine.class) {
        // Only the application context is kept, so the process-wide engine does not hold the
        // caller's Context.
        if (instance == null) instance = new VoiceEngine(context.getApplicationContext());
      }
    }
    return instance;
  }

  private VoiceEngine(Context applicationContext) {
    context = applicationContext;
    api = new ApiClient(applicationContext);
    recording = new RecordingController(applicationContext);
    ai = new AiReplyProcessor(applicationContext);
  }

  void setDirectStartError(Consumer<String> consumer) { directStartError = consumer; }

  void setDirectCaption(Consumer<String> consumer) { directCaption = consumer; }

  /**
   * Returns false when busy, true once a direct session is queued, otherwise the recording
   * controller's answer. Synchronized so two callers cannot both pass the busy check.
   */
  synchronized boolean start(String owner) throws Exception {
    RoleContentSync.get(context).request();
    if (!JustSayApplication.versionAllowed()) {
      throw new IOException("请先打开直接说完成版本检查");
    }
    boolean busy = directSession != null || (currentTask != null && !currentTask.isDone());
    if (busy) return false;
    long id;
    // A direct start is also refused while any of these three recording owners is capturing.
    if (owner.endsWith("_direct")) {
      if (recording.isRecording("overlay_ai")
          || recording.isRecording("overlay_direct")
          || recording.isRecording("app_direct")) return false;
      id = generation.incrementAndGet();
      // Callbacks are read once here, so setters called later do not affect this session.
      Consumer<String> pushCaption = directCaption;
      Consumer<String> pushError = directStartError;
      DirectVoiceSession session = new DirectVoiceSession(
          context,
          api,
          owner,
          text ->
              main.post(
                  () -> {
                    // Captions reach the UI only while the generation is unchanged and the session
                    // is still active; if requireActive throws IllegalStateException, the caption
                    // is dropped.
                    if (generation.get() == id && directSession != null && pushCaption != null) {
                      try {
                        directSession.requireActive();
                        pushCaption.accept(text);
                      } catch (IllegalStateException ignored) {
                      }
                    }
                  }));
      // Published before the start is queued, so a concurrent start sees the engine busy and
      // finishDirect can find the session at once.
      directSession = session;
      TextInjector.cancelPending();
      directStart =
          capture.submit(
              () -> {
                try {
                  // On failure the session is closed and detached, the error is posted, and the
                  // rethrow makes the directStart future fail so a waiting finishDirect stops too.
                  session.start(recording);
                } catch (Exception startError) {
                  session.close();
                  if (directSession == session) directSession = null;
                  main.post(
                      () -> {
                        if (generation.get() == id && pushError != null) {
                          pushError.accept(message(startError));
                        }
                      });
                  throw new RuntimeException(startError);
                }
              });
      return true;
    }
    // Advancing the generation discards any delivery still pending from earlier work.
    generation.incrementAndGet();
    return recording.start(owner);
  }

  boolean isRecording(String owner) {
    DirectVoiceSession direct = directSession;
    // A direct session's owner counts as recording as soon as it is published, before capture has
    // started.
    return (direct != null && direct.recordingOwner.equals(owner)) || recording.isRecording(owner);
  }

  float audioLevel() {
    return recording.audioLevel();
  }

  void cancel(String owner) {
    DirectVoiceSession direct = directSession;
    if (direct != null && direct.recordingOwner.equals(owner)) {
      generation.incrementAndGet();
      directSession = null;
      direct.close();
      if (currentTask != null) currentTask.cancel(true);
      // Queued on the capture thread so the cancel runs after any pending start or stop for this
      // session.
      capture.execute(() -> recording.cancel(owner));
      return;
    }
    recording.cancel(owner);
  }

  void cancelAll() {
    generation.incrementAndGet();
    DirectVoiceSession direct = directSession;
    directSession = null;
    if (direct != null) {
      direct.close();
      capture.execute(recording::cancelAny);
    } else {
      // With no direct session, nothing is queued on the capture thread, so the cancel runs
      // inline.
      recording.cancelAny();
    }
    if (currentTask != null) currentTask.cancel(true);
    ai.discardPendingTrace();
  }

  void finishDirect(String owner, Callback callback) {
    DirectVoiceSession session = directSession;
    // Generation and start future are read before the checks, so the result is tied to the epoch
    // seen here.
    long id = generation.get();
    Future<?> startBarrier = directStart;
    if (session == null || !session.recordingOwner.equals(owner)) return;
    // Only the first finish for a session proceeds; repeated calls return without effect.
    if (!session.finishClaimed.compareAndSet(false, true)) return;
    Future<File> stopBarrier =
        capture.submit(
            () -> {
              try {
                if (startBarrier != null) {
                  startBarrier.get();
                }
                return session.stopCapture(recording);
              } catch (Exception failure) {
                // Recording is cancelled only if this session is still current; a newer session's
                // capture is left alone.
                if (directSession == session) recording.cancel(owner);
                session.close();
                throw failure;
              }
            });
    currentTask =
        work.submit(
            () -> {
              try {
                String reply = session.finish(stopBarrier.get());
                main.post(
                    () -> {
                      // Results for a cancelled or replaced session are dropped without calling
                      // back.
                      if (generation.get() != id || directSession != session) return;
                      try {
                        session.requireActive();
                      } catch (IllegalStateException error) {
                        session.close();
                        if (directSession == session) directSession = null;
                        callback.error(message(error));
                        return;
                      }
                      callback.success(reply);
                    });
              } catch (Exception error) {
                session.close();
                if (directSession == session) directSession = null;
                // Failures from stopBarrier come wrapped in ExecutionException; a failed start adds
                // a second one and the start task's RuntimeException. The cause is unwrapped so
                // the user sees its message.
                Throwable cause = error;
                // Unwrapping stops at RuntimeException subclasses such as IllegalStateException,
                // since the class must equal RuntimeException exactly. Example:
                // ExecutionException(ExecutionException(RuntimeException(IOException))) unwraps to
                // the IOException.
                while ((cause instanceof ExecutionException || cause.getClass() == RuntimeException.class)
                    && cause.getCause() != null) {
                  cause = cause.getCause();
                }
                deliverError(
                    callback, message(cause instanceof Exception ? (Exception) cause : new Exception(cause)), id);
              }
            });
  }

  /**
   * Runs success at once when no matching direct session exists. Otherwise it records the output
   * as presented off the main thread and then detaches the session.
   */
  void completeDirectOutput(String owner, Runnable success, Consumer<String> error) {
    DirectVoiceSession session = directSession;
    if (session == null || !session.recordingOwner.equals(owner)) {
      success.run();
      return;
    }
    // The claim keeps concurrent calls from recording output twice; on failure it is released so
    // the caller can retry.
    if (!session.outputClaimed.compareAndSet(false, true)) return;
    long id = generation.get();
    work.execute(
        () -> {
          try {
            session.presented();
            if (directSession == session) directSession = null;
            main.post(
                () -> {
                  if (generation.get() == id) success.run();
                });
          } catch (Exception failure) {
            session.outputClaimed.set(false);
            main.post(
                () -> {
                  if (generation.get() == id) {
                    error.accept("文字已输出，但本地用量记录未完成，请重试：" + message(failure));
                  }
                });
          }
        });
  }

  /**
   * Stops recording on the calling thread, so audio may be null; the log records only counts and
   * flags, never the context or audio.
   */
  void finishAi(String owner, String context, CompletableFuture<byte[]> screenshot, Callback callback) {
    File audio = recording.stop(owner);
    Log.i(
        TAG,
        "ai_finish audio_present="
            + (audio != null)
            + " context_chars="
            + (context == null ? 0 : context.length())
            + " screenshot_pending="
            + (screenshot != null && !screenshot.isDone()));
    long id = generation.get();
    currentTask =
        work.submit(
            () -> {
              try {
                deliverSuccess(
                    callback,
                    ai.process(context, audio, screenshot),
                    id);
              } catch (Exception error) {
                deliverError(callback, message(error), id);
              }
            });
  }

  void generateAi(String provider, String payload, Callback callback) {
    long id = generation.get();
    currentTask =
        work.submit(
            () -> {
              try {
                deliverSuccess(callback, ai.processText(provider, payload), id);
              } catch (Exception error) {
                deliverError(callback, message(error), id);
              }
            });
  }

  void reportAiWriteResult(boolean delivered) {
    ai.reportWriteResult(delivered);
  }

  /**
   * Checked before posting to skip needless work, and again on the main thread because a cancel
   * can land in between.
   */
  private void deliverSuccess(Callback callback, String value, long id) {
    if (generation.get() != id) return;
    main.post(
        () -> {
          if (generation.get() == id) callback.success(value);
        });
  }

  private void deliverError(Callback callback, String value, long id) {
    if (generation.get() != id) return;
    main.post(
        () -> {
          if (generation.get() == id) callback.error(value);
        });
  }

  private static String message(Exception error) {
    // A null exception message falls back to a generic retry prompt.
    return error.getMessage() == null ? "处理失败，请重试。" : error.getMessage();
  }

  interface Callback {
    void success(String value);

    void error(String message);
  }
}
