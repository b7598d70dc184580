package top.fenmetor.justsay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;
import static top.fenmetor.justsay.TestApp.find;
import static top.fenmetor.justsay.TestApp.idle;
import static top.fenmetor.justsay.TestApp.resetSingletons;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import top.fenmetor.justsay.stubs.StandInServers;

/**
 * The update jobs against the stand-in's version policy: the gate, the update dialog, and the
 * checks a downloaded update must pass before it may be offered for install.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateDownloadTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        newProcess();
        StandInServers.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        StandInServers.versionPolicy("0.2.132", null);
    }

    @Test
    public void aPolicyThatAllowsThisVersionOpensVoice() throws Exception {
        StandInServers.versionPolicy("0.2.132", "0.2.131");
        VoiceEngine voice = VoiceEngine.get(app);
        assertEquals("请先打开直接说完成版本检查",
                assertThrows(IOException.class, () -> voice.start("overlay_ai")).getMessage());
        Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.await(JustSayApplication::versionAllowed);
        // Past the gate, the next check is the microphone permission this test never granted.
        assertEquals("请先授予麦克风权限",
                assertThrows(SecurityException.class, () -> voice.start("overlay_ai")).getMessage());
    }

    @Test
    public void aRequiredUpdateShowsTheDialogAndKeepsTheBubbleOffAlsoAfterARestart() throws Exception {
        StandInServers.versionPolicy("0.2.132", "0.2.132");
        PermissionManager.setOverlayDesired(app, true);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.await(() -> button("立即更新") != null);
        first.pause().stop().destroy();

        // The next process cannot reach the version service; only the cached policy is there.
        newProcess();
        ReflectionHelpers.setStaticField(AppUpdateCoordinator.class, "instance", new AppUpdateCoordinator(app,
                AppUpdateManager.get(app), () -> { throw new IOException("offline"); }, AppUpdateCatalog::fetch,
                new AppUpdateInstaller()));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(button("立即更新"));
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            assertFalse(FloatingOverlayService.class.getName().equals(service.getComponent().getClassName()));
        }
    }

    @Test
    public void aDownloadWhoseHashDiffersEndsFailedWithARetryAndStaysFailed() throws Exception {
        StandInServers.versionPolicy("0.2.132", "0.2.132");
        Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.await(() -> button("立即更新") != null);
        button("立即更新").performClick();
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        TestApp.await(() -> shadowOf(downloads).getRequestCount() == 1);

        // Robolectric's download manager fetches nothing: the installer is fetched here and arrives
        // with one byte changed, so its size is the release's and its hash is not.
        long id;
        try (Cursor row = downloads.query(new DownloadManager.Query())) {
            row.moveToFirst();
            id = row.getLong(row.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        byte[] bytes;
        try (InputStream input = new URL(shadowOf(request).getUri().toString()).openStream()) {
            bytes = input.readAllBytes();
        }
        bytes[bytes.length / 2] ^= 1;
        Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), bytes);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();

        // Each 800 ms poll runs on the manager's one worker before this restore, and the dialog
        // keeps offering a new download.
        AppUpdateManager manager = AppUpdateManager.get(app);
        for (int poll = 0; poll < 2; poll++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
            AppUpdateManager.Restored restored = await(done -> manager.restoreAsync(131, done));
            idle();
            assertEquals(AppUpdateManager.Phase.FAILED, restored.snapshot.phase);
            assertEquals("安装包校验失败，请重新下载。", restored.snapshot.message);
            assertFalse(restored.installPending);
            assertNotNull(button("重试下载"));
        }
        assertFalse(AppUpdateProvider.apk(app).exists());
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    /**
     * What a new process starts with: no singletons, a gate that allows nothing, and preferences
     * read back from their files.
     */
    private static void newProcess() throws Exception {
        resetSingletons();
        JustSayApplication.VERSIONS.deny();
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
    }

    /** The button with this text in the update dialog, if that dialog is showing. */
    private static TextView button(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || find(dialog.getWindow().getDecorView(), "需要更新后继续使用") == null) {
            return null;
        }
        return find(dialog.getWindow().getDecorView(), text);
    }

    private static <T> T await(Consumer<AppUpdateManager.Callback<T>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept((value, error) -> {
            if (error != null) result.completeExceptionally(error);
            else result.complete(value);
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
