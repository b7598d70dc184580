package top.fenmetor.justsay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static top.fenmetor.justsay.TestApp.resetSingletons;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Roles and their documents through LocalStore, and the built-in role content from RoleContentSync. */
@RunWith(RobolectricTestRunner.class)
public class RoleLibraryTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshContent() {
        // RoleContentSync would otherwise keep an earlier test's files directory.
        resetSingletons();
    }

    private String official(String roleId, String fileName) {
        return RoleContentSync.get(app).snapshot().find(roleId, "personal", fileName).content;
    }

    @Test
    public void aRoleIsMadeFromABuiltInRoleSelectedRenamedAndDeleted() {
        LocalStore store = new LocalStore(app);
        LocalStore.Role role = store.createRole("门店导购", "retail-sales");
        assertEquals(official("retail-sales", "角色档案.md"), new LocalStore(app).loadRoleDocument(role.id, "角色档案.md"));
        store.selectRole(role.id);
        assertEquals(role.id, new LocalStore(app).currentRole().id);

        IllegalStateException duplicate = assertThrows(IllegalStateException.class, () -> store.renameRole(role.id, "零售销售"));
        assertEquals("已经存在同名角色", duplicate.getCause().getMessage());
        store.renameRole(role.id, "店长");
        assertEquals("店长", new LocalStore(app).findRole(role.id).name);
        assertEquals("内置角色名称不可修改", assertThrows(IllegalArgumentException.class, () -> store.renameRole("retail-sales", "店长助理")).getMessage());
        assertEquals("内置角色不可删除", assertThrows(IllegalArgumentException.class, () -> store.deleteRole("cash-sales")).getMessage());

        store.deleteRole(role.id);
        assertThrows(IllegalArgumentException.class, () -> new LocalStore(app).findRole(role.id));
        assertEquals("retail-sales", new LocalStore(app).currentRole().id);
    }

    @Test
    public void aDocumentIsSavedBackedUpRestoredAndReplacedByTheLatestTemplate() throws Exception {
        LocalStore store = new LocalStore(app);
        store.saveRoleDocument("personal-daily", "我的习惯.md", "只用短句。");
        store.backupCurrent("personal-daily", "我的习惯.md", false);
        store.saveRoleDocument("personal-daily", "我的习惯.md", "改坏了");
        store.restoreBackup("personal-daily", "我的习惯.md");
        assertEquals("只用短句。", new LocalStore(app).loadRoleDocument("personal-daily", "我的习惯.md"));

        store.useLatestTemplate("personal-daily", "我的习惯.md", true);
        LocalStore fresh = new LocalStore(app);
        assertEquals(official("personal-daily", "我的习惯.md"), fresh.loadRoleDocument("personal-daily", "我的习惯.md"));
        assertEquals("只用短句。", fresh.backup("personal-daily", "我的习惯.md").getString("content"));
    }

    @Test
    public void theSeedLoadsAtStartAndABundleWithAWrongChecksumLeavesIt() throws Exception {
        LocalStore store = new LocalStore(app);
        assertTrue(store.material("retail-sales", "产品库.md").contains("山茶花护手霜"));
        // A role other than the current one reads its own product library.
        assertTrue(store.material("cash-sales", "产品库.md").contains("基础会员"));
        assertEquals("这款很实惠", RoleWordReplacements.apply("这款最便宜", store.loadRoleDocument("retail-sales", "违禁词替换.md")));

        byte[] bundle;
        try (InputStream input = app.getAssets().open("role-content-seed.json")) {
            bundle = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)).put("revision", 2).toString().getBytes(StandardCharsets.UTF_8);
        }
        String wrong = RoleContentSync.hash("other".getBytes(StandardCharsets.UTF_8));
        RoleContentSync.Source source = (path, etag) -> path.endsWith("/manifest")
                ? new JSONObject().put("schemaVersion", 1).put("revision", 2).put("sha256", wrong)
                        .put("bundleUrl", "/api/client/role-content/releases/2").toString().getBytes(StandardCharsets.UTF_8)
                : bundle;
        RoleContentSync sync = new RoleContentSync(app, source, () -> 0L, Runnable::run);
        RoleContentSync.Snapshot seed = sync.snapshot();
        assertEquals(1, seed.revision);
        assertEquals("Bundle checksum mismatch", assertThrows(Exception.class, () -> sync.sync(source)).getMessage());
        assertSame(seed, sync.snapshot());
    }
}
