package top.fenmetor.justsay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.fenmetor.justsay.TestApp.await;
import static top.fenmetor.justsay.TestApp.resetSingletons;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import top.fenmetor.justsay.stubs.StandInServers;

/** The main screen: the start, the version gate, the bubble switch and the sign-in extra. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test starts a fresh app.
        resetSingletons();
        JustSayApplication.VERSIONS.deny();
        StandInServers.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        StandInServers.versionPolicy("0.2.132", null);
    }

    @Test
    public void launcherReachesMainAndHomeShowsTheAppAllowedOnceThePolicyArrives() throws Exception {
        MainActivity main = launch();
        assertNotNull(find(main, "版本检查已通过，可以使用"));
    }

    @Test
    public void bubbleSwitchStartsAndStopsTheOverlayAndTheWishIsStored() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = launch();
        shadowOf(app).clearStartedServices();
        Switch bubble = (Switch) find(main, "显示悬浮球");
        bubble.performClick();
        assertEquals(FloatingOverlayService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A new process reads the wish from the preferences file.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        Object fresh = ReflectionHelpers.callConstructor(Class.forName("android.app.SharedPreferencesImpl"),
                ReflectionHelpers.ClassParameter.from(File.class,
                        new File(app.getDataDir(), "shared_prefs/justsay.xml")),
                ReflectionHelpers.ClassParameter.from(int.class, 0));
        assertTrue(ReflectionHelpers.callInstanceMethod(fresh, "getBoolean",
                ReflectionHelpers.ClassParameter.from(String.class, "overlay_enabled"),
                ReflectionHelpers.ClassParameter.from(boolean.class, false)));

        bubble.performClick();
        assertEquals(FloatingOverlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(PermissionManager.overlayDesired(app));
    }

    @Test
    public void requireLoginOpensTheMeTabOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertFalse(tab(main, "我的").isSelected());
        controller.newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_REQUIRE_LOGIN, true));
        assertTrue(tab(main, "我的").isSelected());
        assertFalse(main.getIntent().hasExtra(MainActivity.EXTRA_REQUIRE_LOGIN));
        controller.pause().stop().destroy(); // ends the sign-in poll it opened
    }

    @Test
    public void requiredUpdateFromTheServerTurnsHomeIntoTheUpdateScreen() throws Exception {
        StandInServers.versionPolicy("0.2.132", "0.2.132");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> find(main, "需要更新后继续使用") != null);
        assertFalse(JustSayApplication.versionAllowed());
        assertFalse(find(main, "显示悬浮球").isEnabled());
    }

    /** The manifest's launcher, then the MainActivity it forwards to, until the check passes. */
    private MainActivity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity check = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        Intent next = shadowOf(check).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        await(JustSayApplication::versionAllowed);
        return main;
    }

    private static View tab(MainActivity main, String label) {
        return (View) find(main, label).getParent();
    }

    /** The last view with this text; the bottom bar comes after the tab content. */
    private static TextView find(MainActivity main, String text) {
        return TestApp.find(main.getWindow().getDecorView(), text);
    }
}
