package top.fenmetor.justsay;

import static org.robolectric.Shadows.shadowOf;
import static top.fenmetor.justsay.TestApp.await;
import static top.fenmetor.justsay.TestApp.idle;
import static top.fenmetor.justsay.TestApp.tap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import top.fenmetor.justsay.stubs.StandInServers;

/**
 * Starts the app in Robolectric (its host here) against the stand-in servers: the manifest's
 * launcher, then MainActivity once the version check has passed. Writes a PNG of each tab to
 * target/start and prints the paths. Not a test: run it with {@code mvn -B test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class Start {
    private static final String[] TABS = {"首页", "资料", "模板", "角色", "我的"};
    private static final String[] FILES = {"home", "materials", "models", "roles", "me"};

    @Test
    public void start() throws Exception {
        StandInServers.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name)
                .asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        await(JustSayApplication::versionAllowed);
        File folder = new File("target/start").getAbsoluteFile();
        folder.mkdirs();
        View decor = main.getWindow().getDecorView();
        for (int i = 0; i < TABS.length; i++) {
            tap(decor, TABS[i]);
            // Lets the tabs' background reads arrive before drawing.
            for (int round = 0; round < 20; round++) {
                idle();
                Thread.sleep(50);
            }
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File(folder, (i + 1) + "-" + FILES[i] + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(file);
        }
    }
}
