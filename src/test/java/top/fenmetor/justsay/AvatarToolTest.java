/*
 * Robolectric tests that drive AvatarReplaceActivity's page bridge directly, running against
 * StandInServers. Native graphics mode makes Bitmap compress and decode produce real pixels, so
 * the watermark check can compare them. Before each test the singletons are reset, the servers are
 * started, and the first MediaStore image insert is routed into the gallery buffer. openEditor
 * then finds the WebView and its AvatarHost object. call invokes that object's methods
 * reflectively, as page script would. Results come back as return values, as JavaScript the host
 * evaluates (window.exportFinished), or as a service the host starts.
 */
package top.fenmetor.justsay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.fenmetor.justsay.TestApp.await;
import static top.fenmetor.justsay.TestApp.resetSingletons;
import static top.fenmetor.justsay.TestApp.signIn;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import top.fenmetor.justsay.stubs.StandInServers;

/**
 * The avatar tool through the AvatarHost object its page calls, against the stand-in servers:
 * saving to the gallery, the history sync and the background export service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarToolTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This buffer collects the bytes written to gallery row 1, which assertSavedToGallery later
     * decodes.
     */
    private final ByteArrayOutputStream gallery = new ByteArrayOutputStream();
    private WebView web;
    /**
     * This is the object registered on the WebView under the name AvatarHost; openEditor sets it.
     */
    private Object host;

    @Before
    public void servers() throws Exception {
        resetSingletons();
        StandInServers.start();
        // The gallery row the code inserts gets id 1; its bytes land here.
        ShadowContentResolver media = shadowOf(app.getContentResolver());
        media.setNextDatabaseIdForInserts(1);
        media.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);
    }

    private void openEditor() {
        AvatarReplaceActivity editor = Robolectric.buildActivity(AvatarReplaceActivity.class).setup().get();
        // The lookup depends on the layout: the WebView must be the first child of the content
        // view's first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        host = shadowOf(web).getJavascriptInterface("AvatarHost");
    }

    /** Calls an @JavascriptInterface method as the page does. */
    private Object call(String name, Object... args) throws Exception {
        // Matching is by name alone, so with overloads the first public method returned wins. The
        // arguments must then fit that method's parameter types, or invoke throws.
        for (Method method : host.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // setAccessible lets invoke succeed even when the host's class itself is not
                // public.
                method.setAccessible(true);
                return method.invoke(host, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void assertExportFinished(boolean success, String message) throws Exception {
        // String.valueOf turns a null result into "null", so the wait does not throw before any
        // script has been evaluated.
        await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("window.exportFinished"));
        // The exact call form is expected, with the message JSON-quoted, for example
        // window.exportFinished(false,"...").
        assertEquals("window.exportFinished(" + success + "," + JSONObject.quote(message) + ")",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    private static Bitmap picture(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // A single solid colour means any pixel the export changes shows up in the pixel
        // comparison.
        bitmap.eraseColor(Color.rgb(90, 140, 200));
        return bitmap;
    }

    private static String base64(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless (the quality argument is ignored), so a round trip keeps every pixel
        // unless the code alters it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps line breaks out of the string handed to the page methods.
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** The published gallery row: Pictures/JustSay, shown once IS_PENDING is cleared. */
    private void assertSavedToGallery(Bitmap input) {
        ShadowContentResolver media = shadowOf(app.getContentResolver());
        ContentValues row = media.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/JustSay", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The first update must clear IS_PENDING, which is what publishes the row.
        assertEquals(Integer.valueOf(0), media.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.Images.Media.IS_PENDING));
        byte[] saved = gallery.toByteArray();
        Bitmap output = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        assertEquals(input.getWidth(), output.getWidth());
        // before.clone() only gives a second array of the same size; both are then filled from
        // their bitmaps.
        int[] before = new int[input.getWidth() * input.getHeight()];
        int[] after = before.clone();
        input.getPixels(before, 0, input.getWidth(), 0, 0, input.getWidth(), input.getHeight());
        output.getPixels(after, 0, input.getWidth(), 0, 0, input.getWidth(), input.getHeight());
        // A free account's export carries the watermark.
        assertFalse(Arrays.equals(before, after));
    }

    @Test
    public void aFreeAccountSavesAWatermarkedPngToTheGallery() throws Exception {
        signIn(app);
        openEditor();
        Bitmap input = picture(300);
        // The page passes the PNG as bare base64, with no data-URL prefix.
        call("savePng", base64(input));
        assertExportFinished(true, "已保存到相册 Pictures/JustSay");
        assertSavedToGallery(input);
    }

    @Test
    public void aGuestIsAskedToSignIn() throws Exception {
        openEditor();
        call("savePng", base64(picture(64)));
        assertExportFinished(false, "登录已失效，请重新登录后保存");
        // A guest's save stops before any MediaStore row is inserted.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void anAvatarAddedToTheHistoryReachesPersonalData() throws Exception {
        signIn(app);
        openEditor();
        String avatar = "data:image/png;base64," + base64(picture(128));
        assertEquals(true, call("changeAvatarHistory", avatar, false));
        // With an empty argument, the history read returns a JSON array string whose first entry
        // is the avatar just added.
        assertEquals(avatar, new JSONArray((String) call("readAvatarHistory", "")).getString(0));
        ApiClient api = new ApiClient(app);
        // The expected key is built the way AvatarArchiveStore builds it, from PREFIX and the
        // digest of the data URL.
        String key = AvatarArchiveStore.PREFIX + AvatarArchiveStore.digest(avatar);
        // The upload is asynchronous, so the server's entries are polled; a failed request only
        // counts as not there yet.
        await(() -> {
            try {
                JSONArray entries = api.avatarArchiveEntries(api.accountUserId()).getJSONArray("entries");
                for (int i = 0; i < entries.length(); i++) {
                    if (key.equals(entries.getJSONObject(i).getString("key"))) return true;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aBackgroundExportIsQueuedSuppliedAndCompletedByTheService() throws Exception {
        signIn(app);
        openEditor();
        String id = new JSONObject((String) call("beginBackgroundExport")).getString("id");
        // Beginning an export starts AvatarExportService; the intent is captured here and used to
        // build the service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AvatarExportService.class.getName(), started.getComponent().getClassName());
        // Before any image arrives, the reserved id reports the state "reserved".
        assertEquals("reserved", new JSONObject((String) call("backgroundExportStatus", id)).getString("state"));

        Bitmap input = picture(200);
        assertEquals(true, call("queueBackgroundExport", id, base64(input)));
        // Robolectric does not run a started service by itself, so the service is built from the
        // captured intent and given one start command.
        AvatarExportService service = Robolectric.buildService(AvatarExportService.class, started)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Unlike the history wait, a failing status call is rethrown here, so a broken status
        // fails the test instead of timing out.
        await(() -> {
            try {
                return "done".equals(new JSONObject((String) call("backgroundExportStatus", id)).getString("state"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("已保存到相册 Pictures/JustSay",
                new JSONObject((String) call("backgroundExportStatus", id)).getString("message"));
        assertSavedToGallery(input);
        // The service stops itself once the export is done.
        await(() -> shadowOf(service).isStoppedBySelf());
    }
}
