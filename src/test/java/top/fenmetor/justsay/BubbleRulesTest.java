package top.fenmetor.justsay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityNodeInfo;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the bubble's direct say and AI help-say rest on. */
@RunWith(RobolectricTestRunner.class)
public class BubbleRulesTest {
    @Test
    public void directSayDropsTheFinalStopButKeepsAQuestionMark() {
        assertEquals("好的", DirectSayProcessor.format(" 好的。 ", ""));
        assertEquals("真的吗？", DirectSayProcessor.format("真的吗？！", ""));
        // TextInjector normalises the direct-say text a second time.
        assertEquals("真的吗？", OutputTextNormalizer.removeTerminalPunctuationExceptQuestion(
                DirectSayProcessor.format("真的吗？！", "")));
        // Punctuation alone leaves nothing, which the session reports as no speech.
        assertEquals("", DirectSayProcessor.format("。", ""));
    }

    @Test
    public void chatContextSkipsTheInputAndPasswordFields() {
        AccessibilityNodeInfo root = node(null, "android.widget.FrameLayout");
        shadowOf(root).addChild(node("明天几点到？", "android.widget.TextView"));
        shadowOf(root).addChild(node("上午十点", "android.widget.TextView"));
        AccessibilityNodeInfo password = node("secret", "android.view.View");
        password.setPassword(true);
        shadowOf(root).addChild(password);
        shadowOf(root).addChild(node("草稿", "android.widget.EditText"));
        assertEquals("明天几点到？\n上午十点", new ChatContextExtractor().extract(root));
    }

    @Test
    public void aStreamedReplyKeepsTheSpacesBetweenItsPieces() throws Exception {
        // Every response body passes through this parser; a server-sent event stream is folded
        // into one chat-shaped answer.
        Method parse = ApiClient.class.getDeclaredMethod("parseJsonResponse", String.class);
        parse.setAccessible(true);
        JSONObject reply = (JSONObject) parse.invoke(null,
                "data: {\"choices\":[{\"delta\":{\"content\":\"See\"}}]}\n\n"
                        + "data: {\"choices\":[{\"delta\":{\"content\":\" you\"}}]}\n\n"
                        + "data: {\"choices\":[{\"text\":\" at ten\"}]}\n\ndata: [DONE]\n");
        assertEquals("See you at ten", reply.getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content"));
    }

    private static AccessibilityNodeInfo node(String text, String className) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setClassName(className);
        node.setVisibleToUser(true);
        node.setEnabled(true);
        return node;
    }
}
