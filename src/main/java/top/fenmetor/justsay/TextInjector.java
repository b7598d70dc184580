/*
 * Writes recognized text into the focused field through the accessibility service, falling back to
 * the clipboard. injectOrCopy strips terminal punctuation, optionally refreshes the target, and
 * then tries an InputConnection commit, ACTION_SET_TEXT and ACTION_PASTE in turn. The set-text and
 * paste results are confirmed by verifyInserted, and a non-direct target gets one more pass on a
 * freshly captured target. A finished path ends in finish, which closes the handle, records usage
 * and copies the text to the clipboard when nothing succeeded. A shared generation counter lets
 * cancelPending abandon chains still in flight; an abandoned chain closes its handle and never
 * calls back.
 */
package top.fenmetor.justsay;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

final class TextInjector {
    interface Callback {
        void done(boolean success);
    }

    private static final String TAG = "JustSayTextInjector";
    /**
     * Each injection snapshots this value, and any later mismatch means cancelPending ran, so that
     * chain stops.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    private TextInjector() {}

    static void cancelPending() { GENERATION.incrementAndGet(); }

    static void injectOrCopy(Context context, JustSayAccessibilityService.TargetHandle handle,
            String raw, Callback callback) {
        String text = OutputTextNormalizer.removeTerminalPunctuationExceptQuestion(raw);
        // Snapshot taken before any asynchronous step, so a cancel during any of them is detected.
        long generation = GENERATION.get();
        JustSayAccessibilityService service = JustSayAccessibilityService.active();
        // A directOnly handle may only be written while the service confirms the same target;
        // otherwise the text goes straight to the clipboard, with no refresh attempted.
        if (handle != null && handle.directOnly && (service == null
                || !service.directTargetUnchanged(handle))) {
            finish(context, handle, text, false, false, callback);
            return;
        }
        if (service != null && (handle == null || !handle.directOnly)) {
            try {
                // Re-capture the target right before writing to it.
                JustSayAccessibilityService.TargetHandle fresh = service.captureTargetOnly();
                // The refresh is rejected when nothing is captured or the fresh target is in
                // another package than the original handle; the original is then kept. A missing
                // handle or an empty package name accepts any fresh target.
                if (fresh == null || (handle != null
                        && handle.packageName != null && !handle.packageName.isEmpty()
                        && !handle.packageName.equals(fresh.packageName))) {
                    if (fresh != null) fresh.close();
                    Log.i(TAG, "write_target_refresh_unavailable=" + (fresh == null));
                } else {
                    // The old handle is closed before being replaced, so only the fresh one stays
                    // open.
                    if (handle != null) handle.close();
                    handle = fresh;
                    Log.i(TAG, "write_target_refreshed=true package=" + handle.packageName);
                }
            } catch (RuntimeException error) {
                // A failed refresh keeps the original handle and continues with it.
                Log.w(TAG, "write_target_refresh_failed", error);
            }
        }
        if (service == null || handle == null) {
            Log.w(TAG, "No accessibility service or editable target; using clipboard");
            finish(context, handle, text, false, false, callback);
            return;
        }
        Log.i(TAG, "Starting verified injection for package=" + handle.packageName
                + " id=" + handle.viewId + " bounds=" + handle.bounds.toShortString());
        // Try the InputConnection first, then fall back to ACTION_SET_TEXT.
        JustSayAccessibilityService.TargetHandle target = handle;
        // handle is reassigned above and so cannot be captured by the lambda, which is why the
        // final target copy is used.
        service.commitThroughInputConnection(handle, text, inputCommitted -> {
            Log.i(TAG, "InputConnection commit=" + inputCommitted);
            // A cancel during the commit closes the target and stops, and the callback is never
            // called.
            if (GENERATION.get() != generation) {
                target.close();
                return;
            }
            // An InputConnection commit counts as success without calling verifyInserted.
            if (inputCommitted) {
                finish(context, target, text, true, false, callback);
                return;
            }
            attemptSetText(context, service, target, text, generation, callback);
        });
    }

    private static void attemptSetText(Context context, JustSayAccessibilityService service,
            JustSayAccessibilityService.TargetHandle handle, String text,
            long generation, Callback callback) {
        // The direct-target check is repeated because time has passed during the asynchronous
        // commit.
        if (handle.directOnly && !service.directTargetUnchanged(handle)) {
            finish(context, handle, text, false, false, callback);
            return;
        }
        boolean requested;
        try {
            // The returned flag is only logged; success depends solely on the verification that
            // follows.
            requested = service.inject(handle, text);
        } catch (RuntimeException error) {
            Log.w(TAG, "ACTION_SET_TEXT failed", error);
            requested = false;
        }
        Log.i(TAG, "ACTION_SET_TEXT requested=" + requested);
        verify(service, handle, text, generation, verified -> {
            if (verified) {
                finish(context, handle, text, true, false, callback);
            } else {
                attemptPaste(context, service, handle, text, generation, callback);
            }
        });
    }

    private static void attemptPaste(Context context, JustSayAccessibilityService service,
            JustSayAccessibilityService.TargetHandle handle, String text,
            long generation, Callback callback) {
        if (handle.directOnly && !service.directTargetUnchanged(handle)) {
            finish(context, handle, text, false, false, callback);
            return;
        }
        boolean requested;
        // The ACTION_PASTE result is verified the same way as ACTION_SET_TEXT.
        try {
            requested = service.paste(handle, text);
        } catch (RuntimeException error) {
            Log.w(TAG, "ACTION_PASTE failed", error);
            requested = false;
        }
        Log.i(TAG, "ACTION_PASTE requested=" + requested);
        verify(service, handle, text, generation, verified -> {
            if (verified) {
                finish(context, handle, text, true, true, callback);
            } else {
                // After set-text and paste both fail verification, the last resort is a pass on a
                // freshly captured target.
                retryWithFreshTarget(context, service, handle, text, generation, callback);
            }
        });
    }

    private static void retryWithFreshTarget(Context context, JustSayAccessibilityService service,
            JustSayAccessibilityService.TargetHandle previous, String text,
            long generation, Callback callback) {
        // Direct handles are not retried on another target; their text goes to the clipboard.
        if (previous.directOnly) {
            finish(context, previous, text, false, true, callback);
            return;
        }
        // The previous handle is closed even when the generation has changed, so a cancelled chain
        // still releases it.
        previous.close();
        if (GENERATION.get() != generation) {
            return;
        }
        JustSayAccessibilityService.TargetHandle fresh;
        try {
            fresh = service.captureTargetOnly();
        } catch (RuntimeException error) {
            Log.w(TAG, "fresh_target_capture_failed", error);
            // finish gets null because the previous handle is already closed and must not be
            // closed again.
            finish(context, null, text, false, true, callback);
            return;
        }
        Log.i(TAG, "fresh_target_retry=" + (fresh != null));
        if (fresh == null) {
            finish(context, null, text, false, true, callback);
            return;
        }
        // As in injectOrCopy, a field in another app is not used; the text goes to the clipboard.
        if (previous.packageName != null && !previous.packageName.isEmpty()
                && !previous.packageName.equals(fresh.packageName)) {
            fresh.close();
            finish(context, null, text, false, true, callback);
            return;
        }
        // Same order as the first pass, but with no further retry: the result of the final paste
        // verification goes straight to finish.
        service.commitThroughInputConnection(fresh, text, inputCommitted -> {
            if (GENERATION.get() != generation) {
                fresh.close();
                return;
            }
            if (inputCommitted) {
                finish(context, fresh, text, true, false, callback);
                return;
            }
            boolean setRequested;
            try {
                setRequested = service.inject(fresh, text);
            } catch (RuntimeException error) {
                Log.w(TAG, "fresh_ACTION_SET_TEXT_failed", error);
                setRequested = false;
            }
            Log.i(TAG, "fresh_ACTION_SET_TEXT requested=" + setRequested);
            verify(service, fresh, text, generation, setOk -> {
                if (setOk) {
                    finish(context, fresh, text, true, false, callback);
                    return;
                }
                boolean pasteRequested;
                try {
                    pasteRequested = service.paste(fresh, text);
                } catch (RuntimeException error) {
                    Log.w(TAG, "fresh_ACTION_PASTE_failed", error);
                    pasteRequested = false;
                }
                Log.i(TAG, "fresh_ACTION_PASTE requested=" + pasteRequested);
                verify(service, fresh, text, generation, pasteOk ->
                        finish(context, fresh, text, pasteOk, true, callback));
            });
        });
    }

    private static void verify(JustSayAccessibilityService service,
            JustSayAccessibilityService.TargetHandle handle, String text, long generation,
            Consumer<Boolean> consumer) {
        // The generation is checked both before and after the asynchronous verification, and a
        // stale chain closes the handle instead of continuing.
        if (GENERATION.get() != generation) {
            handle.close();
            return;
        }
        service.verifyInserted(handle, text, verified -> {
            if (GENERATION.get() != generation) {
                handle.close();
                return;
            }
            Log.i(TAG, "write verification=" + verified);
            consumer.accept(verified);
        });
    }

    private static void finish(Context context, JustSayAccessibilityService.TargetHandle handle,
            String text, boolean success, boolean pasted, Callback callback) {
        // Any handle still open when a chain finishes is closed here.
        if (handle != null) handle.close();
        // Usage is recorded whether or not the write succeeded.
        UsageStats.record(context, text);
        if (!success) {
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("JustSay", text));
        }
        callback.done(success);
    }
}
