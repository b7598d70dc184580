package top.fenmetor.justsay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The checks a downloaded update must pass before it may be offered for install. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateDownloadTest {
    @Before
    public void freshManager() {
        // The manager is a process-wide singleton; each test has its own application.
        ReflectionHelpers.setStaticField(AppUpdateManager.class, "instance", null);
    }

    @Test
    public void aDownloadWhoseHashDiffersEndsFailedAndStaysFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] bytes = "not the advertised package".getBytes(StandardCharsets.UTF_8);
        AppUpdateRelease release = new AppUpdateRelease("Android", "0.2.132", 132, bytes.length,
                "0123456789abcdef".repeat(4), "https://download.vendor.example/android/installer", "");
        AppUpdateManager manager = AppUpdateManager.get(app);
        AppUpdateManager.Snapshot started = await(done -> manager.startAsync(release, done));
        assertEquals(AppUpdateManager.Phase.DOWNLOADING, started.phase);

        // The system download finishes with bytes of the advertised size but another hash.
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        long id;
        try (Cursor row = downloads.query(new DownloadManager.Query())) {
            row.moveToFirst();
            id = row.getLong(row.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), bytes);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver's check runs first on the manager's one worker; the poll after it still
        // sees the stored verification failure, with nothing left to install.
        for (int poll = 0; poll < 2; poll++) {
            AppUpdateManager.Restored restored = await(done -> manager.restoreAsync(131, done));
            assertEquals(AppUpdateManager.Phase.FAILED, restored.snapshot.phase);
            assertEquals("安装包校验失败，请重新下载。", restored.snapshot.message);
            assertFalse(restored.installPending);
        }
        assertFalse(AppUpdateProvider.apk(app).exists());
        assertEquals(0, shadowOf(downloads).getRequestCount());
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
