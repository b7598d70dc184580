package top.fenmetor.justsay;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state, so overlapping captures can share one instance.
 */
final class ChatContextExtractor {
    private static final int MAX_DEPTH = 64;
    private static final int MAX_NODES = 3000;
    private static final int MAX_CHARS = 8000;

    /**
     * The visible text of the window in tree order, one line per node, without editable, password
     * or hint text. Longer output keeps its newest (last) lines. Never null; root is not recycled.
     */
    String extract(AccessibilityNodeInfo root) {
        List<String> lines = new ArrayList<>();
        try {
            collect(root, 0, lines, new int[1]);
        } catch (RuntimeException ignored) {
            // A stale node ends the walk; the lines read so far are kept.
        }
        StringBuilder out = new StringBuilder();
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = out.length() == 0 ? lines.get(i) : lines.get(i) + "\n";
            if (out.length() + line.length() > MAX_CHARS) {
                // A single newest line longer than the cap keeps its end.
                if (out.length() == 0) out.append(line.substring(line.length() - MAX_CHARS));
                break;
            }
            out.insert(0, line);
        }
        return out.toString();
    }

    private static void collect(AccessibilityNodeInfo node, int depth, List<String> lines,
                                int[] visited) {
        if (node == null || depth > MAX_DEPTH || ++visited[0] > MAX_NODES) return;
        // The input box and password fields are skipped with everything below them.
        if (node.isPassword() || isEditable(node)) return;
        if (node.isVisibleToUser()) {
            String text = text(node);
            if (!text.isEmpty() && (lines.isEmpty() || !lines.get(lines.size() - 1).equals(text))) {
                lines.add(text);
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) continue;
            try {
                collect(child, depth + 1, lines, visited);
            } finally {
                child.recycle();
            }
        }
    }

    private static boolean isEditable(AccessibilityNodeInfo node) {
        String cls = node.getClassName() == null ? "" : node.getClassName().toString();
        return node.isEditable()
                || cls.endsWith("EditText")
                || node.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT)
                || node.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_PASTE);
    }

    /**
     * The node's text, or its content description when it has none; hint text counts as empty.
     */
    private static String text(AccessibilityNodeInfo node) {
        CharSequence value = node.getText();
        if (value == null || value.length() == 0) value = node.getContentDescription();
        if (value == null || node.isShowingHintText()) return "";
        CharSequence hint = node.getHintText();
        if (hint != null && value.toString().equals(hint.toString())) return "";
        return value.toString().trim();
    }
}
