package top.fenmetor.justsay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static top.fenmetor.justsay.TestApp.all;
import static top.fenmetor.justsay.TestApp.await;
import static top.fenmetor.justsay.TestApp.find;
import static top.fenmetor.justsay.TestApp.idle;
import static top.fenmetor.justsay.TestApp.libraryHolds;
import static top.fenmetor.justsay.TestApp.resetSingletons;
import static top.fenmetor.justsay.TestApp.signInAndPull;
import static top.fenmetor.justsay.TestApp.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import top.fenmetor.justsay.stubs.StandInServers;

/** The roles, models and materials tabs of MainActivity, driven through their views. */
@RunWith(RobolectricTestRunner.class)
public class RolesTabsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // An earlier class's coordinators would otherwise keep its app and its session state.
        resetSingletons();
        StandInServers.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void aRoleMadeFromABuiltInBaseIsSelectedAndItsProfileSaved() {
        tap(main.getWindow().getDecorView(), "角色");
        tap(main.getWindow().getDecorView(), "新建角色");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText("门店导购");
        List<LocalStore.Role> roles = new LocalStore(app).roleDefinitions();
        for (int i = 0; i < roles.size(); i++) {
            if (roles.get(i).id.equals("personal-daily")) ((Spinner) form.getChildAt(2)).setSelection(i);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("已创建角色", ShadowToast.getTextOfLatestToast());

        tap((View) find(main.getWindow().getDecorView(), "门店导购").getParent().getParent(), "使用");
        LocalStore.Role role = new LocalStore(app).currentRole();
        assertEquals("门店导购", role.name);
        assertEquals("personal-daily", new LocalStore(app).baseRoleId(role.id));

        tap(main.getWindow().getDecorView(), "模板");
        tap(main.getWindow().getDecorView(), new LocalStore(app).documentTitle(role.id, "角色档案.md"));
        all(main.getWindow().getDecorView(), EditText.class).get(0).setText("# 门店导购\n\n只聊到店的事。");
        tap(main.getWindow().getDecorView(), "保存");
        assertEquals("# 门店导购\n\n只聊到店的事。", new LocalStore(app).loadRoleDocument(role.id, "角色档案.md"));
    }

    @Test
    public void aRoleMadeAfterSignInReachesTheUserLibraryWithoutANewSignIn() throws Exception {
        // Pulled first, as MainActivity.signedIn does: a role made before the first pull conflicts
        // with the roles an earlier test left on the stand-in for this account.
        ApiClient api = signInAndPull(app, new LocalStore(app));
        tap(main.getWindow().getDecorView(), "角色");
        tap(main.getWindow().getDecorView(), "新建角色");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("团购群主");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        await(() -> libraryHolds(api, "团购群主"));
    }

    @Test
    public void aRulesDocumentTakesPairsAndRefusesADuplicate() {
        tap(main.getWindow().getDecorView(), "模板");
        tap(main.getWindow().getDecorView(), "添加规则");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("聊天用词");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        addRule("微信", "VX");
        addRule("加我", "联系我");
        addRule("微信", "薇信");
        assertEquals("“微信”已经添加过。", ShadowToast.getTextOfLatestToast());

        LocalStore store = new LocalStore(app);
        String roleId = store.currentRole().id;
        String file = store.userContents(roleId).get(store.userContents(roleId).size() - 1);
        assertEquals("聊天用词", store.documentTitle(roleId, file));
        List<RoleWordReplacements.Entry> rules = RoleWordReplacements.readRules(store.loadRoleDocument(roleId, file));
        assertEquals(2, rules.size());
        assertEquals("VX", rules.get(0).replacement);
        assertNotNull(find(main.getWindow().getDecorView(), "联系我"));
    }

    @Test
    public void importedMarkdownAndWordFilesBecomeMyContent() throws Exception {
        File folder = Files.createTempDirectory("import").toFile();
        File markdown = new File(folder, "开场白.md");
        Files.write(markdown.toPath(), "# 开场白\n\n你好，我是小王。".getBytes(StandardCharsets.UTF_8));
        File word = new File(folder, "报价.docx");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(word))) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
                    + "<w:p><w:r><w:t>套餐一百元</w:t></w:r></w:p></w:body></w:document>").getBytes(StandardCharsets.UTF_8));
        }
        LocalStore store = new LocalStore(app);
        String roleId = store.currentRole().id;
        tap(main.getWindow().getDecorView(), "模板");
        for (File file : new File[]{markdown, word}) {
            int before = store.userContents(roleId).size();
            tap(main.getWindow().getDecorView(), "导入文件");
            Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            await(() -> store.userContents(roleId).size() != before);
        }
        List<String> files = store.userContents(roleId);
        String first = files.get(files.size() - 2);
        String second = files.get(files.size() - 1);
        assertEquals("开场白", store.documentTitle(roleId, first));
        assertEquals("# 开场白\n\n你好，我是小王。", store.loadRoleDocument(roleId, first));
        assertEquals("报价", store.documentTitle(roleId, second));
        assertEquals("# 报价\n\n套餐一百元\n", store.loadRoleDocument(roleId, second));
        assertNotNull(find(main.getWindow().getDecorView(), "报价"));
    }

    @Test
    public void theMaterialsTabListsTheCurrentRolesProductLibrary() {
        tap(main.getWindow().getDecorView(), "资料");
        LocalStore store = new LocalStore(app);
        List<LocalStore.Knowledge> library = store.visibleKnowledge(store.currentRole().id);
        assertFalse(library.isEmpty());
        for (LocalStore.Knowledge item : library) {
            assertNotNull(find(main.getWindow().getDecorView(), LocalStore.displayKnowledgeName(item.fileName)));
            assertNotNull(find(main.getWindow().getDecorView(), item.content));
        }
    }

    private void addRule(String source, String replacement) {
        List<EditText> fields = all(main.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(source);
        fields.get(1).setText(replacement);
        tap(main.getWindow().getDecorView(), "添加规则");
    }
}
