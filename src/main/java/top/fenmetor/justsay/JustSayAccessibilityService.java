/*
 * Finds the text field the user is working in inside another app, writes dictated text into it,
 * and checks afterwards that the text arrived. captureTargetOnly, captureDirectTarget and
 * captureForAi build a TargetHandle from the active window, from other application windows or from
 * the accessibility input connection. inject, paste and commitThroughInputConnection later re-find
 * that editor through resolve, which matches by package, view id, input focus and screen bounds.
 * For direct targets, onAccessibilityEvent and directTargetUnchanged share an epoch counter and a
 * text/selection snapshot, and a write is refused once either shows that the editor moved or
 * changed. captureForAi also returns the visible text from ChatContextExtractor and a compressed
 * JPEG screenshot delivered through a future.
 */
package top.fenmetor.justsay;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.InputMethod;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.SurroundingText;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public final class JustSayAccessibilityService extends AccessibilityService {
    private static final String TAG = "JustSayA11y";
    /**
     * The connected instance, handed to other components through active(). It is set in
     * onServiceConnected and cleared in onDestroy only while it still points at this instance;
     * volatile lets other threads see it without locking.
     */
    private static volatile JustSayAccessibilityService active;

    private final ChatContextExtractor extractor = new ChatContextExtractor();
    /**
     * Incremented by onAccessibilityEvent whenever the observed editor's window, focus, text or
     * selection diverges from its snapshot. captureDirectTarget copies it into the handle, and
     * directTargetUnchanged refuses a write when the two values differ.
     */
    private volatile long directInputEpoch;
    /**
     * The most recent target from captureDirectTarget; accessibility events are judged only
     * against this handle.
     */
    private volatile TargetHandle observedDirectTarget;

    /**
     * Returns null while no service instance is connected.
     */
    static JustSayAccessibilityService active() {
        return active;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        active = this;
        // On Android 13 and later this flag is what makes getInputMethod() usable, and every
        // InputConnection path below depends on that call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AccessibilityServiceInfo info = getServiceInfo();
            if (info != null) {
                info.flags |= AccessibilityServiceInfo.FLAG_INPUT_METHOD_EDITOR;
                setServiceInfo(info);
            }
        }
        // The overlay starts only when it is both wanted and permitted.
        if (PermissionManager.overlayDesired(this) && PermissionManager.canOverlay(this)) {
            PermissionManager.startOverlay(this);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events with no package, and events from this app's own windows, never affect the epoch.
        if (event == null || event.getPackageName() == null
                || getPackageName().contentEquals(event.getPackageName())) return;
        int type = event.getEventType();
        TargetHandle observed = observedDirectTarget;
        // With no live direct target there is no snapshot to compare against, so nothing is
        // tracked.
        if (observed == null || observed.released) return;
        // Events from an installed keyboard's package are skipped unless that package is the
        // target's own, so typing on the soft keyboard does not invalidate the target. Events from
        // any other non-keyboard package still fall through to the checks below.
        if (!observed.packageName.contentEquals(event.getPackageName())
                && isKeyboardPackage(event.getPackageName().toString())) {
            // Keyboard windows are not part of the target editor state.
            return;
        }
        // Any window state change that reaches this point invalidates the direct target.
        if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            directInputEpoch++;
            return;
        }
        // Focus landing on a different editor, or an event with no source node, counts as a
        // change.
        if (type == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            AccessibilityNodeInfo source = event.getSource();
            try {
                if (source == null || !sameDirectEditor(observed, source)) {
                    directInputEpoch++;
                }
            } finally {
                if (source != null) source.recycle();
            }
            return;
        }
        // For text or selection changes, a target that has a connection snapshot but no node
        // snapshot is compared through the connection. Every other target must match both the
        // editor identity and the stored text and selection. For example, the user typing one
        // character makes the text differ, the epoch rises, and a later direct write is refused.
        if (type == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
                || type == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
            AccessibilityNodeInfo source = event.getSource();
            if (source == null) return;
            try {
                // Changes in non-editable nodes, such as labels updating elsewhere, are ignored.
                if (!isEditable(source)) return;
                boolean match;
                if (observed.connection != null && observed.originalText == null) {
                    match = connectionSnapshotMatches(observed);
                } else {
                    match = sameDirectEditor(observed, source) && sameOriginalNodeValue(observed, source);
                }
                if (!match) directInputEpoch++;
            } finally {
                source.recycle();
            }
        }
    }

    /**
     * Queries the installed input method list on every call and compares package names exactly.
     */
    private boolean isKeyboardPackage(String packageName) {
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) {
            List<InputMethodInfo> keyboards = imm.getInputMethodList();
            for (InputMethodInfo keyboard : keyboards) {
                if (packageName.equals(keyboard.getPackageName())) return true;
            }
        }
        return false;
    }

    /**
     * Builds a target for a direct write. It marks the handle directOnly, records the current
     * epoch, and stores the node's text, selection and window id. On Android 13 and later it may
     * also store a surrounding-text snapshot from the input connection. The handle is published as
     * observedDirectTarget only at the end, so events arriving before then are judged against the
     * previous target.
     */
    TargetHandle captureDirectTarget() {
        TargetHandle target = captureTargetOnly();
        if (target == null) return null;
        target.directOnly = true;
        target.directEpoch = directInputEpoch;
        AccessibilityNodeInfo node = target.snapshot();
        if (node != null) {
            try {
                // actualText turns hint text into "", so a placeholder is never stored as the
                // editor's original content.
                target.originalText = actualText(node);
                target.originalStart = node.getTextSelectionStart();
                target.originalEnd = node.getTextSelectionEnd();
                // windowId stays 0 and originalText stays null when the handle has no node
                // snapshot; sameDirectEditor and resolveDirect then compare against those values.
                target.windowId = node.getWindowId();
            } finally {
                node.recycle();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                InputMethod inputMethod = getInputMethod();
                EditorInfo editorInfo = inputMethod == null ? null : inputMethod.getCurrentInputEditorInfo();
                InputMethod.AccessibilityInputConnection connection = inputMethod == null
                        ? null : inputMethod.getCurrentInputConnection();
                // Reads up to 2048 characters on each side of the selection, with no flags. The
                // snapshot is kept only for a real text editor whose package is the target's.
                SurroundingText surrounding = connection == null ? null
                        : connection.getSurroundingText(2048, 2048, 0);
                // An inputType of TYPE_NULL means no text editor. The package check stops a
                // connection belonging to another app's editor from being attached to this target.
                if (editorInfo != null && editorInfo.inputType != InputType.TYPE_NULL
                        && target.packageName.equals(editorInfo.packageName)
                        && surrounding != null && surrounding.getText() != null) {
                    // From here the connection check in directTargetUnchanged takes precedence
                    // over the node check.
                    target.connection = connection;
                    target.connectionText = surrounding.getText().toString();
                    target.connectionStart = surrounding.getSelectionStart();
                    target.connectionEnd = surrounding.getSelectionEnd();
                    // The offset is where the returned slice starts within the whole editor text.
                    // Comparing it later means the same slice must come back, not just
                    // equal-looking text.
                    target.connectionOffset = surrounding.getOffset();
                    target.editorFieldId = editorInfo.fieldId;
                    target.editorInputType = editorInfo.inputType;
                }
            } catch (RuntimeException ignored) {
                // The connection snapshot is optional; the node snapshot remains.
            }
        }
        // Later events and validations compare against this handle until another capture replaces
        // it.
        observedDirectTarget = target;
        return target;
    }

    /**
     * Non-direct targets always pass. Direct targets are checked in a fixed order: released handle
     * or moved epoch first, then the connection snapshot when one was taken on Android 13 and
     * later, otherwise the node snapshot. A handle with neither snapshot is refused. Each refusal
     * logs its reason through directValidation.
     */
    boolean directTargetUnchanged(TargetHandle target) {
        if (!target.directOnly) return true;
        if (target.released || target.directEpoch != directInputEpoch) {
            return directValidation(false, "editor_event_changed");
        }
        if (target.connection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return directValidation(connectionSnapshotMatches(target),
                    "connection_snapshot_changed");
        }
        if (target.originalText == null) {
            return directValidation(false, "no_editor_snapshot");
        }
        // resolve takes the strict resolveDirect path here because the target is directOnly.
        AccessibilityNodeInfo node = resolve(target);
        if (node == null) return directValidation(false, "editor_unavailable");
        try {
            return directValidation(sameOriginalNodeValue(target, node), "node_value_changed");
        } finally {
            node.recycle();
        }
    }

    /**
     * Logs refusals only; the result passes through unchanged.
     */
    private static boolean directValidation(boolean allowed, String reason) {
        if (!allowed) Log.i(TAG, "direct_write_allowed=false reason=" + reason);
        return allowed;
    }

    /**
     * Re-reads the same 2048/2048 window and requires the same editor identity, identical text,
     * selection start and end, and offset. Any runtime exception counts as a mismatch, so a failed
     * read blocks the write rather than allowing it.
     */
    private boolean connectionSnapshotMatches(TargetHandle target) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        try {
            InputMethod method = getInputMethod();
            InputMethod.AccessibilityInputConnection connection = method == null ? null
                    : method.getCurrentInputConnection();
            EditorInfo editor = method == null ? null : method.getCurrentInputEditorInfo();
            SurroundingText current = connection == null ? null
                    : connection.getSurroundingText(2048, 2048, 0);
            return sameConnectionEditor(target, editor) && current != null && current.getText() != null
                    && target.connectionText.contentEquals(current.getText())
                    && target.connectionStart == current.getSelectionStart()
                    && target.connectionEnd == current.getSelectionEnd()
                    && target.connectionOffset == current.getOffset();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Identifies the connected editor by package, fieldId and inputType together; all three must
     * match.
     */
    private static boolean sameConnectionEditor(TargetHandle target, EditorInfo editor) {
        return editor != null
                && target.packageName.equals(editor.packageName)
                && target.editorFieldId == editor.fieldId
                && target.editorInputType == editor.inputType;
    }

    /**
     * Needs a stored original text, and then equal visible text and an identical selection range.
     */
    private static boolean sameOriginalNodeValue(TargetHandle target, AccessibilityNodeInfo node) {
        return target.originalText != null
                && target.originalText.equals(actualText(node))
                && target.originalStart == node.getTextSelectionStart()
                && target.originalEnd == node.getTextSelectionEnd();
    }

    /**
     * Rejects nodes that are not editable or that sit in another package or window. A stored view
     * id then decides the match on its own. Without one, the node must equal the handle's stored
     * node, or else be focused with bounds exactly equal to the captured ones; one pixel of
     * movement fails the bounds test.
     */
    private static boolean sameDirectEditor(TargetHandle target, AccessibilityNodeInfo node) {
        if (!isEditable(node) || node.getPackageName() == null
                || !target.packageName.contentEquals(node.getPackageName())
                || node.getWindowId() != target.windowId) return false;
        String viewId = node.getViewIdResourceName();
        if (!target.viewId.isEmpty()) return target.viewId.equals(viewId);
        AccessibilityNodeInfo incumbent = target.snapshot();
        if (incumbent != null) {
            try {
                if (incumbent.equals(node)) return true;
            } finally {
                incumbent.recycle();
            }
        }
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        return node.isFocused() && bounds.equals(target.bounds);
    }

    /**
     * Nothing to stop; interruptions are ignored.
     */
    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced this one, so only clear the reference while
        // it still points here.
        if (active == this) active = null;
        super.onDestroy();
    }

    /**
     * Searches in order: the active window if it belongs to another app, then each other
     * application window, then the input connection with no window root. Within each window the
     * node search comes before the connection-only handle. Returns null when every step fails.
     */
    TargetHandle captureTargetOnly() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (isExternalApplicationRoot(root)) {
            try {
                TargetHandle target = locateTarget(root);
                if (target != null) return target;
                TargetHandle connectionTarget = inputConnectionHandle(root);
                if (connectionTarget != null) return connectionTarget;
            } finally {
                // The root is recycled even when a target is returned, because handle() keeps its
                // own copy of the node.
                root.recycle();
            }
        } else if (root != null) {
            root.recycle();
        }
        // Fall back to any other external application window.
        for (AccessibilityWindowInfo window : getWindows()) {
            if (window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
            AccessibilityNodeInfo windowRoot = window.getRoot();
            if (windowRoot == null) continue;
            try {
                if (!isExternalApplicationRoot(windowRoot)) continue;
                TargetHandle target = locateTarget(windowRoot);
                if (target != null) return target;
                TargetHandle connectionTarget = inputConnectionHandle(windowRoot);
                if (connectionTarget != null) return connectionTarget;
            } finally {
                windowRoot.recycle();
            }
        }
        // With no root, the editor package must come from EditorInfo, and the handle's bounds stay
        // empty.
        TargetHandle connectionTarget = inputConnectionHandle(null);
        if (connectionTarget != null) return connectionTarget;
        Log.d(TAG, "No editable target in foreground windows");
        return null;
    }

    /**
     * Uses the same window order as captureTargetOnly, but stops at the first external application
     * root even if it holds no editor, so the text context always comes from that window. Every
     * path starts a screenshot. When no external window exists, the context is empty and only the
     * input connection can supply a target.
     */
    AiCapture captureForAi() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (isExternalApplicationRoot(root)) {
            try {
                TargetHandle target = locateTarget(root);
                if (target == null) target = inputConnectionHandle(root);
                // Context is extracted before the root is recycled in the finally block.
                String context = extractor.extract(root);
                Log.i(TAG, "capture_package=" + root.getPackageName()
                        + " context_chars=" + context.length()
                        + " target_found=" + (target != null));
                return new AiCapture(target, context, captureScreenshotAsync());
            } finally {
                root.recycle();
            }
        }
        if (root != null) root.recycle();

        for (AccessibilityWindowInfo window : getWindows()) {
            if (window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
            AccessibilityNodeInfo windowRoot = window.getRoot();
            if (windowRoot == null) continue;
            try {
                if (!isExternalApplicationRoot(windowRoot)) continue;
                TargetHandle target = locateTarget(windowRoot);
                if (target == null) target = inputConnectionHandle(windowRoot);
                String context = extractor.extract(windowRoot);
                Log.i(TAG, "capture_package=" + windowRoot.getPackageName()
                        + " context_chars=" + context.length()
                        + " target_found=" + (target != null));
                return new AiCapture(target, context, captureScreenshotAsync());
            } finally {
                windowRoot.recycle();
            }
        }
        TargetHandle target = inputConnectionHandle(null);
        Log.w(TAG, "capture_package=none context_chars=0 target_found=" + (target != null));
        return new AiCapture(target, "", captureScreenshotAsync());
    }

    /**
     * The returned future completes with JPEG bytes or with null, and no shown path completes it
     * exceptionally. Below API 30 it completes immediately, otherwise it completes in the
     * callback, which runs on the main executor.
     */
    private CompletableFuture<byte[]> captureScreenshotAsync() {
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // takeScreenshot requires API 30.
            Log.i(TAG, "screenshot_capture_skipped=true reason=api_below_30");
            future.complete(null);
            return future;
        }
        try {
            takeScreenshot(Display.DEFAULT_DISPLAY, getMainExecutor(),
                    new AccessibilityService.TakeScreenshotCallback() {
                        @Override public void onSuccess(AccessibilityService.ScreenshotResult shot) {
                            HardwareBuffer hardwareBuffer = null;
                            Bitmap wrapped = null;
                            Bitmap copy = null;
                            try {
                                hardwareBuffer = shot.getHardwareBuffer();
                                if (hardwareBuffer == null) {
                                    Log.w(TAG, "screenshot_capture_success=false reason=empty_buffer");
                                    future.complete(null);
                                    return;
                                }
                                // Wraps the hardware buffer as a bitmap and then copies it into a
                                // software ARGB_8888 bitmap for compression. Every failure,
                                // whether an empty buffer, a failed wrap or a runtime exception,
                                // completes the future with null instead of leaving it pending.
                                wrapped = Bitmap.wrapHardwareBuffer(hardwareBuffer, shot.getColorSpace());
                                if (wrapped == null) {
                                    Log.w(TAG, "screenshot_capture_success=false reason=wrap_failed");
                                    future.complete(null);
                                    return;
                                }
                                copy = wrapped.copy(Bitmap.Config.ARGB_8888, false);
                                byte[] compressed = compressScreenshot(copy);
                                Log.i(TAG, "screenshot_capture_success=" + (compressed != null)
                                        + " bytes=" + (compressed == null ? 0 : compressed.length)
                                        + " width=" + copy.getWidth()
                                        + " height=" + copy.getHeight());
                                future.complete(compressed);
                            } catch (RuntimeException e) {
                                Log.w(TAG, "screenshot_capture_success=false reason="
                                        + e.getClass().getSimpleName());
                                future.complete(null);
                            } finally {
                                // Releases the copy, the wrapper and the hardware buffer on every
                                // exit path, including the early returns above.
                                if (copy != null && !copy.isRecycled()) copy.recycle();
                                if (wrapped != null && !wrapped.isRecycled()) wrapped.recycle();
                                if (hardwareBuffer != null) hardwareBuffer.close();
                            }
                        }

                        @Override public void onFailure(int error) {
                            Log.w(TAG, "screenshot_capture_success=false error_code=" + error);
                            future.complete(null);
                        }
                    });
        } catch (RuntimeException e) {
            Log.w(TAG, "screenshot_capture_success=false reason=" + e.getClass().getSimpleName());
            future.complete(null);
        }
        return future;
    }

    /**
     * Scales the longest side down to 1280 pixels, then tries JPEG quality 62, 52 and 42. It
     * returns the first result of at most 850 KiB (870,400 bytes), or whatever quality 42 produces
     * whatever its size. For example, 1080x2400 gives a ratio of 1280/2400, about 0.533, which
     * scales it to 576x1280. It returns null only for an empty bitmap or when every compress call
     * fails.
     */
    private static byte[] compressScreenshot(Bitmap source) {
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) return null;
        int longest = Math.max(source.getWidth(), source.getHeight());
        Bitmap scaled = source;
        if (longest > 1280) {
            float ratio = 1280f / longest;
            int width = Math.max(1, Math.round(source.getWidth() * ratio));
            int height = Math.max(1, Math.round(source.getHeight() * ratio));
            scaled = Bitmap.createScaledBitmap(source, width, height, true);
        }
        try {
            for (int quality = 62; quality >= 42; quality -= 10) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                    byte[] bytes = output.toByteArray();
                    if (bytes.length <= 850 * 1024 || quality == 42) return bytes;
                }
            }
            return null;
        } finally {
            // Only the scaled copy is recycled here; the caller owns and recycles the source
            // bitmap.
            if (scaled != source && !scaled.isRecycled()) scaled.recycle();
        }
    }

    /**
     * Builds a handle from the input connection alone on Android 13 and later. Input must have
     * started, the editor must be a real text editor and a connection must exist. The package
     * comes from EditorInfo, or from the fallback root when EditorInfo has none, and blank values
     * or this app's own package are rejected. The handle has an empty view id and no node, so
     * resolve can locate it only by focus or by search.
     */
    private TargetHandle inputConnectionHandle(AccessibilityNodeInfo fallbackRoot) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null;
        try {
            InputMethod inputMethod = getInputMethod();
            if (inputMethod == null || !inputMethod.getCurrentInputStarted()) return null;
            EditorInfo editor = inputMethod.getCurrentInputEditorInfo();
            InputMethod.AccessibilityInputConnection connection = inputMethod.getCurrentInputConnection();
            if (editor == null || editor.inputType == InputType.TYPE_NULL || connection == null) return null;

            String editorPackage = editor == null ? null : editor.packageName;
            if ((editorPackage == null || editorPackage.isBlank())
                    && fallbackRoot != null && fallbackRoot.getPackageName() != null) {
                editorPackage = fallbackRoot.getPackageName().toString();
            }
            if (editorPackage == null || editorPackage.isBlank()
                    || getPackageName().equals(editorPackage)) return null;
            Rect bounds = new Rect();
            // Uses the whole window's bounds as the expected area; with no root they stay empty,
            // which turns off overlap and distance matching.
            if (fallbackRoot != null) fallbackRoot.getBoundsInScreen(bounds);
            Log.i(TAG, "Captured InputConnection-only target package=" + editorPackage);
            return new TargetHandle(editorPackage, "", bounds, null);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to capture InputConnection target", e);
            return null;
        }
    }

    /**
     * True only for a non-null root whose package is known and differs from this app's.
     */
    private boolean isExternalApplicationRoot(AccessibilityNodeInfo root) {
        return root != null && root.getPackageName() != null
                && !getPackageName().contentEquals(root.getPackageName());
    }

    /**
     * Builds the full new text with the dictation spliced in at the selection, replaces the whole
     * field with ACTION_SET_TEXT, and then moves the caret to just after the inserted text. For
     * example, "Hi" with the caret at 2 and text " you" becomes "Hi you" with the caret at min(6,
     * 2+4) = 6. A negative selection puts the caret at the end. The result reflects
     * ACTION_SET_TEXT only; the selection action's outcome is not checked.
     */
    boolean inject(TargetHandle target, String text) {
        if (target == null || text == null || text.isBlank()) return false;
        AccessibilityNodeInfo node = resolve(target);
        if (node == null) return false;
        try {
            String merged = insertAtSelection(node, text);
            // Read before the write, because the caret position is relative to the text as it was.
            int selection = node.getTextSelectionStart();
            int cursor = selection >= 0 ? Math.min(merged.length(), selection + text.length()) : merged.length();
            Bundle args = new Bundle();
            args.putCharSequence(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                    merged);
            boolean ok = node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
            if (ok) {
                Bundle selectionArgs = new Bundle();
                selectionArgs.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, cursor);
                selectionArgs.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, cursor);
                node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selectionArgs);
            }
            if (!ok) Log.d(TAG, "ACTION_SET_TEXT unsupported or rejected for " + describe(node));
            return ok;
        } finally {
            node.recycle();
        }
    }

    /**
     * Puts the text on the primary clipboard before resolving the node, so the clipboard holds the
     * dictation even when no node is found or the paste is rejected.
     */
    boolean paste(TargetHandle target, String text) {
        if (target == null || text == null || text.isBlank()) return false;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return false;
        clipboard.setPrimaryClip(ClipData.newPlainText("JustSay", text));
        AccessibilityNodeInfo node = resolve(target);
        if (node == null) return false;
        try {
            boolean ok = node.performAction(AccessibilityNodeInfo.ACTION_PASTE);
            if (!ok) Log.d(TAG, "ACTION_PASTE unsupported or rejected for " + describe(node));
            return ok;
        } finally {
            node.recycle();
        }
    }

    /**
     * Calls the callback exactly once on every shown path. Failures before the commit call it
     * synchronously on the caller's thread; after the commit, the result arrives 140 ms later on
     * the main looper. Checks run in order: direct-target validity, input started, a real editor,
     * a matching package, and, for direct targets with a connection snapshot, the same fieldId and
     * inputType. commitText's cursor argument of 1 leaves the cursor after the new text.
     */
    void commitThroughInputConnection(TargetHandle target, String text, Consumer<Boolean> callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || target == null || text == null || text.isBlank()) {
            callback.accept(false);
            return;
        }
        final String beforeCommit;
        final InputMethod.AccessibilityInputConnection connection;
        final String editorPackage;
        try {
            if (target.directOnly && !directTargetUnchanged(target)) {
                callback.accept(false);
                return;
            }
            InputMethod inputMethod = getInputMethod();
            if (inputMethod == null || !inputMethod.getCurrentInputStarted()) {
                Log.i(TAG, "InputConnection unavailable: input has not started");
                callback.accept(false);
                return;
            }
            EditorInfo editor = inputMethod.getCurrentInputEditorInfo();
            editorPackage = editor == null ? "" : editor.packageName;
            if (editor == null || editor.inputType == InputType.TYPE_NULL) {
                Log.i(TAG, "InputConnection unavailable: editor is not initialized");
                callback.accept(false);
                return;
            }
            if (editorPackage == null || !target.packageName.equals(editorPackage)
                    || (target.directOnly && target.connection != null
                    && !sameConnectionEditor(target, editor))) {
                // Keep dictation transactions editor-scoped.
                Log.i(TAG, "InputConnection package mismatch: target=" + target.packageName
                        + " editor=" + editorPackage);
                callback.accept(false);
                return;
            }
            connection = inputMethod.getCurrentInputConnection();
            if (connection == null) {
                Log.i(TAG, "InputConnection is null for " + editorPackage);
                callback.accept(false);
                return;
            }
            SurroundingText before = null;
            try {
                // The text before the commit is the baseline for verification; when it cannot be
                // read, beforeCommit stays null.
                before = connection.getSurroundingText(2048, 2048, 0);
            } catch (RuntimeException ignored) {
                // Reading surrounding text is optional; the commit proceeds without it.
            }
            beforeCommit = before != null && before.getText() != null ? before.getText().toString() : null;
            connection.commitText(text, 1, null);
        } catch (RuntimeException e) {
            Log.w(TAG, "InputConnection commit failed", e);
            callback.accept(false);
            return;
        }

        // Verify the commit after a short delay.
        try {
            // Re-reads the surrounding text after 140 ms. The commit counts as verified only if
            // the text changed from the baseline and now contains the dictation. For example, "ab"
            // followed by a commit of "c" reads "abc" and passes. A false result does not undo the
            // commit.
            new Handler(getMainLooper()).postDelayed(() -> {
                boolean verified = false;
                try {
                    InputMethod inputMethod = getInputMethod();
                    InputMethod.AccessibilityInputConnection current =
                            inputMethod == null ? null : inputMethod.getCurrentInputConnection();
                    SurroundingText after = current == null ? null
                            : current.getSurroundingText(2048, 2048, 0);
                    String afterText = after == null || after.getText() == null
                            ? null : after.getText().toString();
                    verified = afterText != null && !afterText.equals(beforeCommit)
                            && afterText.contains(text);
                    Log.i(TAG, "InputConnection commit verified=" + verified
                            + " package=" + editorPackage);
                } catch (RuntimeException ignored) {
                    verified = false;
                    Log.i(TAG, "InputConnection commit could not be verified; trying accessibility fallbacks");
                }
                callback.accept(verified);
            }, 140L);
        } catch (RuntimeException e) {
            Log.w(TAG, "InputConnection commit failed", e);
            callback.accept(false);
        }
    }

    /**
     * After 180 ms on the main looper, re-resolves the target and checks that its visible text
     * contains the inserted string. Text that was already present before the write also passes.
     */
    void verifyInserted(TargetHandle target, String inserted, Consumer<Boolean> callback) {
        if (target == null || inserted == null || inserted.isBlank()) {
            callback.accept(false);
            return;
        }
        new Handler(getMainLooper()).postDelayed(() -> {
            AccessibilityNodeInfo node = resolve(target);
            if (node == null) {
                callback.accept(false);
                return;
            }
            try {
                callback.accept(actualText(node).contains(inserted));
            } finally {
                node.recycle();
            }
        }, 180L);
    }

    /**
     * Prefers the editable node with input focus, and otherwise takes the best-scoring editable
     * node in the tree. handle() stores a copy, so the node found here can be recycled before
     * returning.
     */
    private TargetHandle locateTarget(AccessibilityNodeInfo root) {
        AccessibilityNodeInfo focus = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (isEditable(focus)) {
            try {
                return handle(focus);
            } finally {
                focus.recycle();
            }
        }
        if (focus != null) focus.recycle();

        AccessibilityNodeInfo candidate = findEditable(root);
        if (candidate == null) return null;
        try {
            return handle(candidate);
        } finally {
            candidate.recycle();
        }
    }

    /**
     * A missing package or view id becomes "", and an empty view id later makes resolve skip the
     * view-id lookup. The handle owns the copied node until close().
     */
    private TargetHandle handle(AccessibilityNodeInfo node) {
        String pkg = node.getPackageName() == null ? "" : node.getPackageName().toString();
        String viewId = node.getViewIdResourceName();
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        return new TargetHandle(pkg, viewId == null ? "" : viewId, bounds, AccessibilityNodeInfo.obtain(node));
    }

    /**
     * Direct targets take the strict path. Others are found leniently: the best view-id match by
     * betterMatch, then input focus, then the last editable node near the captured bounds, then
     * the best-scoring editable node, and finally a refreshed copy of the stored node. The caller
     * must recycle the returned node.
     */
    private AccessibilityNodeInfo resolve(TargetHandle target) {
        if (target.directOnly) return resolveDirect(target);
        AccessibilityNodeInfo root = rootForPackage(target.packageName);
        if (root == null) return null;
        try {
            if (!target.viewId.isEmpty()) {
                List<AccessibilityNodeInfo> matches = root.findAccessibilityNodeInfosByViewId(target.viewId);
                AccessibilityNodeInfo best = null;
                for (AccessibilityNodeInfo match : matches) {
                    if (isEditable(match) && (best == null || betterMatch(match, best, target.bounds))) {
                        AccessibilityNodeInfo copy = AccessibilityNodeInfo.obtain(match);
                        if (best != null) best.recycle();
                        best = copy;
                    }
                }
                // Every match is recycled; best survives because it is an independent copy.
                for (AccessibilityNodeInfo match : matches) match.recycle();
                if (best != null) return best;
            }

            AccessibilityNodeInfo focus = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
            if (isEditable(focus)) return focus;
            if (focus != null) focus.recycle();

            AccessibilityNodeInfo nearby = findEditableNear(root, target.bounds, null);
            if (nearby != null) return nearby;
            AccessibilityNodeInfo fallback = findEditable(root);
            if (fallback != null) return fallback;

            AccessibilityNodeInfo snapshot = target.snapshot();
            if (snapshot != null && snapshot.refresh() && isEditable(snapshot)) {
                return snapshot;
            }
            if (snapshot != null) snapshot.recycle();
            return null;
        } finally {
            root.recycle();
        }
    }

    /**
     * Returns only a node that passes sameDirectEditor, or a refreshed stored node that is
     * editable and still in the captured window. When a view id exists, the view-id result,
     * including null, is final and the stored node is never tried.
     */
    private AccessibilityNodeInfo resolveDirect(TargetHandle target) {
        AccessibilityNodeInfo root = rootForPackage(target.packageName);
        if (root == null) return null;
        try {
            AccessibilityNodeInfo focus = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
            if (focus != null) {
                if (sameDirectEditor(target, focus)) return focus;
                focus.recycle();
            }
            if (!target.viewId.isEmpty()) {
                AccessibilityNodeInfo best = null;
                for (AccessibilityNodeInfo match : root.findAccessibilityNodeInfosByViewId(target.viewId)) {
                    if (best == null && sameDirectEditor(target, match)) {
                        best = AccessibilityNodeInfo.obtain(match);
                    }
                    match.recycle();
                }
                return best;
            }
            AccessibilityNodeInfo snapshot = target.snapshot();
            if (snapshot == null) return null;
            if (snapshot.refresh() && isEditable(snapshot) && snapshot.getWindowId() == target.windowId) {
                return snapshot;
            }
            snapshot.recycle();
            return null;
        } finally {
            root.recycle();
        }
    }

    /**
     * Ranks view-id matches by focus first, then overlap with the captured bounds, then distance
     * to its center. Full ties return false, so the earlier match is kept.
     */
    private static boolean betterMatch(AccessibilityNodeInfo candidate,
                                        AccessibilityNodeInfo current, Rect expected) {
        if (candidate.isFocused() != current.isFocused()) return candidate.isFocused();
        boolean candidateOverlap = overlaps(candidate, expected);
        boolean currentOverlap = overlaps(current, expected);
        if (candidateOverlap != currentOverlap) return candidateOverlap;
        return distanceFromExpected(candidate, expected) < distanceFromExpected(current, expected);
    }

    /**
     * Empty expected bounds give every node Integer.MAX_VALUE, so distance never breaks a tie in
     * that case.
     */
    private static int distanceFromExpected(AccessibilityNodeInfo node, Rect expected) {
        if (expected == null || expected.isEmpty()) return Integer.MAX_VALUE;
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        double value = Math.hypot(bounds.centerX() - expected.centerX(),
                bounds.centerY() - expected.centerY());
        return (int) Math.min(Integer.MAX_VALUE, value);
    }

    /**
     * Walks the tree depth-first, parent before children. Each overlapping editable node replaces
     * the previous pick, so the last one in traversal order wins. The result is an owned copy that
     * the caller recycles.
     */
    private AccessibilityNodeInfo findEditableNear(AccessibilityNodeInfo node,
                                                    Rect expected, AccessibilityNodeInfo best) {
        if (node == null) return best;
        if (isEditable(node) && overlaps(node, expected)) {
            if (best != null) best.recycle();
            best = AccessibilityNodeInfo.obtain(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) continue;
            best = findEditableNear(child, expected, best);
            child.recycle();
        }
        return best;
    }

    /**
     * Counts as overlapping when the rectangles intersect or their centers lie less than 180 px
     * apart. For example, centers at (500,1000) and (500,1150) are 150 px apart and overlap. Empty
     * expected bounds never overlap.
     */
    private static boolean overlaps(AccessibilityNodeInfo node, Rect expected) {
        if (expected == null || expected.isEmpty()) return false;
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        return Rect.intersects(bounds, expected)
                || distance(bounds.centerX(), bounds.centerY(),
                expected.centerX(), expected.centerY()) < 180;
    }

    private static double distance(int ax, int ay, int bx, int by) {
        return Math.hypot(ax - bx, ay - by);
    }

    /**
     * Returns the active window root if it belongs to the package. Otherwise it scans application
     * windows, skips this app's own windows, and returns at once a matching window that is active
     * or focused. If another package holds the foreground, it returns null. A background match is
     * returned only when it is the first external application window listed. For example, windows
     * [B, C] with none active: target B yields B's root, target C yields null. The caller recycles
     * the result.
     */
    private AccessibilityNodeInfo rootForPackage(String packageName) {
        AccessibilityNodeInfo activeRoot = getRootInActiveWindow();
        if (isPackageRoot(activeRoot, packageName)) return activeRoot;
        if (activeRoot != null) activeRoot.recycle();

        AccessibilityNodeInfo backgroundRoot = null;
        String foregroundPackage = null;
        String firstApplicationPackage = null;
        for (AccessibilityWindowInfo window : getWindows()) {
            if (window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
            AccessibilityNodeInfo root = window.getRoot();
            if (root == null || root.getPackageName() == null) {
                if (root != null) root.recycle();
                continue;
            }
            if (getPackageName().contentEquals(root.getPackageName())) {
                root.recycle();
                continue;
            }
            String packageInWindow = root.getPackageName().toString();
            // Records the first external application window; with nothing in the foreground, a
            // background match must be this one.
            if (firstApplicationPackage == null) firstApplicationPackage = packageInWindow;
            // When several windows are active or focused, the last one scanned decides
            // foregroundPackage.
            if (window.isActive() || window.isFocused()) {
                foregroundPackage = packageInWindow;
            }
            if (isPackageRoot(root, packageName)) {
                if (window.isActive() || window.isFocused()) return root;
                // Only the first background match is kept; later ones are recycled at once.
                if (backgroundRoot == null) backgroundRoot = root;
                else root.recycle();
            } else {
                root.recycle();
            }
        }

        // Never borrow the tree of an application that is no longer in the foreground.
        if (foregroundPackage != null && !packageName.contentEquals(foregroundPackage)) {
            if (backgroundRoot != null) backgroundRoot.recycle();
            Log.d(TAG, "Target package is no longer foreground: " + packageName
                    + "; current=" + foregroundPackage);
            return null;
        }
        if (backgroundRoot != null && (firstApplicationPackage == null
                || packageName.contentEquals(firstApplicationPackage))) {
            return backgroundRoot;
        }
        if (backgroundRoot != null) backgroundRoot.recycle();
        Log.d(TAG, "No active accessibility root for package " + packageName);
        return null;
    }

    private static boolean isPackageRoot(AccessibilityNodeInfo root, String packageName) {
        return root != null && root.getPackageName() != null
                && packageName.contentEquals(root.getPackageName());
    }

    /**
     * Returns an owned copy of the highest-scoring editable node in the tree, or null when there
     * is none.
     */
    private AccessibilityNodeInfo findEditable(AccessibilityNodeInfo root) {
        EditablePick best = new EditablePick();
        collectEditable(root, best);
        return best.node;
    }

    private void collectEditable(AccessibilityNodeInfo node, EditablePick best) {
        if (node == null) return;
        if (isEditable(node)) {
            int score = editableScore(node);
            // The strict comparison keeps the earliest node on ties.
            if (score > best.score) {
                if (best.node != null) best.node.recycle();
                best.node = AccessibilityNodeInfo.obtain(node);
                best.score = score;
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) continue;
            collectEditable(child, best);
            child.recycle();
        }
    }

    /**
     * Mutable holder threaded through the recursion. Starting at Integer.MIN_VALUE guarantees the
     * first editable node is always taken.
     */
    private static final class EditablePick {
        AccessibilityNodeInfo node;
        int score = Integer.MIN_VALUE;
    }

    /**
     * Weights make focus dominate (1,000,000), then an EditText class name (150,000),
     * ACTION_SET_TEXT (50,000) and ACTION_PASTE (20,000). Width adds up to 10,000 and centerY adds
     * its pixel value, so among equal nodes the lower one on screen wins. For example, a focused
     * EditText with both actions, 1000 px wide and centered at y=2000, scores
     * 2000+1,000,000+150,000+50,000+20,000+100 = 1,222,100.
     */
    private static int editableScore(AccessibilityNodeInfo node) {
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        String cls = node.getClassName() == null ? "" : node.getClassName().toString();
        int score = bounds.centerY();
        if (node.isFocused()) score += 1_000_000;
        if (cls.endsWith("EditText")) score += 150_000;
        if (node.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT))
            score += 50_000;
        if (node.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_PASTE))
            score += 20_000;
        if (bounds.width() > 0 && bounds.height() > 0) score += Math.min(10_000, bounds.width() / 10);
        return score;
    }

    /**
     * A node must be visible and enabled, and then any one signal is enough: the editable flag, an
     * EditText class name, or support for set-text or paste.
     */
    private static boolean isEditable(AccessibilityNodeInfo node) {
        if (node == null || !node.isVisibleToUser() || !node.isEnabled()) return false;
        String cls = node.getClassName() == null ? "" : node.getClassName().toString();
        return node.isEditable()
                || cls.endsWith("EditText")
                || node.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT)
                || node.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_PASTE);
    }

    /**
     * Empty current text returns the insertion alone. An invalid selection appends, adding one
     * space unless the text already ends in whitespace, so "hello" plus "world" gives "hello
     * world". A valid range replaces the selected characters, so "hello world" with the range
     * 6..11 and "there" gives "hello there".
     */
    private static String insertAtSelection(AccessibilityNodeInfo node, String inserted) {
        String current = actualText(node);
        if (current.isEmpty()) return inserted;
        int start = node.getTextSelectionStart();
        int end = node.getTextSelectionEnd();
        if (start < 0 || end < start || end > current.length()) {
            String separator = Character.isWhitespace(current.charAt(current.length() - 1)) ? "" : " ";
            return current + separator + inserted;
        }
        return current.substring(0, start) + inserted + current.substring(end);
    }

    /**
     * Returns "" while the node shows its hint, or when its text equals the hint. This stops a
     * placeholder from being merged into the inserted text or treated as existing content in
     * snapshots and checks.
     */
    private static String actualText(AccessibilityNodeInfo node) {
        CharSequence text = node.getText();
        String value = text == null ? "" : text.toString();
        if (value.isEmpty()) return "";
        if (node.isShowingHintText()) return "";
        CharSequence hint = node.getHintText();
        if (hint != null && value.equals(hint.toString())) return "";
        return value;
    }

    /**
     * Formats the node as package/class#id for log lines; the #id part is left out when the view
     * id is null.
     */
    private static String describe(AccessibilityNodeInfo node) {
        String pkg = node.getPackageName() == null ? "" : node.getPackageName().toString();
        String cls = node.getClassName() == null ? "" : node.getClassName().toString();
        String id = node.getViewIdResourceName();
        return pkg + "/" + cls + (id == null ? "" : "#" + id);
    }

    /**
     * The package, view id and bounds are fixed at creation. The remaining fields are filled in by
     * captureDirectTarget for direct writes. The stored node is reached only through the
     * synchronized snapshot() and close(), so callers always get their own copy. After close(),
     * snapshot() returns null, and released stops event tracking and direct validation.
     */
    static final class TargetHandle {
        final String packageName;
        final String viewId;
        final Rect bounds;
        private AccessibilityNodeInfo node;
        /**
         * Holds the AccessibilityInputConnection from capture time; the code here only checks
         * whether it is null.
         */
        Object connection;
        String connectionText;
        int connectionStart;
        int connectionEnd;
        int connectionOffset;
        int editorFieldId;
        int editorInputType;
        boolean directOnly;
        long directEpoch;
        String originalText;
        int originalStart;
        int originalEnd;
        int windowId;
        volatile boolean released;

        TargetHandle(String packageName, String viewId, Rect bounds, AccessibilityNodeInfo node) {
            this.packageName = packageName;
            this.viewId = viewId;
            this.bounds = bounds;
            this.node = node;
        }

        synchronized AccessibilityNodeInfo snapshot() {
            return node == null ? null : AccessibilityNodeInfo.obtain(node);
        }

        synchronized void close() {
            released = true;
            if (node != null) node.recycle();
            node = null;
        }
    }

    /**
     * Bundles the target, which may be null, the visible text and the screenshot future. A null
     * future becomes one already completed with null, so the field is never null.
     */
    static final class AiCapture {
        final TargetHandle target;
        final String visibleContext;
        final CompletableFuture<byte[]> screenshotJpeg;

        AiCapture(TargetHandle target, String visibleContext,
                  CompletableFuture<byte[]> screenshotJpeg) {
            this.target = target;
            this.visibleContext = visibleContext;
            this.screenshotJpeg = screenshotJpeg == null
                    ? CompletableFuture.completedFuture(null) : screenshotJpeg;
        }
    }
}
