/*
 * Tests sign-in and the per-account user library through ApiClient, with the servers started
 * before each test. One test signs in, then a sign-in on another phone makes the next call fail
 * with 401 and ends the session. The other creates and uploads a role, wipes UserRoleLibrary's
 * cache and files, and checks that a fresh pull brings the role back.
 */
package top.fenmetor.justsay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static top.fenmetor.justsay.TestApp.await;
import static top.fenmetor.justsay.TestApp.libraryHolds;
import static top.fenmetor.justsay.TestApp.signIn;
import static top.fenmetor.justsay.TestApp.signInAndPull;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.fenmetor.justsay.stubs.StandInServers;

/** Sign-in and the user library, through ApiClient against the stand-in servers at the code's own URLs. */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void servers() throws Exception {
        StandInServers.start();
    }

    @Test
    public void qrSignInStoresTheAccountAndASecondPhoneEndsTheSession() throws Exception {
        ApiClient api = signIn(app);
        assertFalse(api.accountUserId().isEmpty());
        assertTrue(api.hasLoginSession());
        api.reportActivity();

        StandInServers.signInElsewhere();
        ApiClient.ApiRequestException replaced =
                assertThrows(ApiClient.ApiRequestException.class, api::reportActivity);
        assertEquals(401, replaced.statusCode);
        assertFalse(api.hasLoginSession());
        assertTrue(api.loginRequired());
        assertEquals("当前账号已在其他手机登录，请重新登录。", api.loginFailureMessage());
    }

    @Test
    public void aRoleMadeHereComesBackFromTheServerAfterTheLocalLibraryIsCleared() throws Exception {
        LocalStore store = new LocalStore(app);
        ApiClient api = signInAndPull(app, store);
        LocalStore.Role role = store.createRole("门店导购" + System.nanoTime() % 10_000);
        api.syncPersonalData(store);
        // Polls until the server's library holds the role instead of assuming the sync has already
        // finished.
        await(() -> libraryHolds(api, role.id));

        // As on a new install: no local library file and nothing loaded.
        Field cache = UserRoleLibrary.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        for (File file : new File(app.getFilesDir(), "user-libraries").listFiles()) assertTrue(file.delete());
        LocalStore fresh = new LocalStore(app);
        // With no file, state() starts from the built-in roles with ready false, so the new role
        // is absent until a pull.
        assertFalse(fresh.ready());
        assertThrows(IllegalArgumentException.class, () -> fresh.findRole(role.id));

        api.syncPersonalData(fresh);
        // ready() becomes true only after sync() has merged the server's entries, which include
        // the role.
        await(fresh::ready);
        assertEquals(role.name, fresh.findRole(role.id).name);
    }
}
