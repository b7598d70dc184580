package top.fenmetor.justsay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-account library of roles and user documents, keyed "roles" and "roleId/fileName". Each account
 * (and the guest) has its own file; every instance shares the state through LOCK and CACHE.
 *
 * /api/client/user-library, where "value" is the JSON text of the stored object:
 * GET answers {"entries":[{"key":"roles","value":"{...}","deleted":false,"revision":3}, ...]}.
 * PUT sends {"entries":[{"key":"roles","value":"{...}","deleted":false,"baseRevision":3}, ...]}. The
 * server applies an entry only when baseRevision equals its current revision (0 for a new key),
 * giving it a higher revision, and answers {"entries":[...]} with its current entry for every sent
 * key. A key changed both here and on the server since the last pull is held as a conflict.
 */
final class UserRoleLibrary {
    static final String[] IDS = {"personal-daily", "sales-recruitment", "retail-sales", "cash-sales"};
    private static final String[] PERSONAL = {"角色档案.md", "我的习惯.md", "我的话术.md"};
    private static final Object LOCK = new Object();
    /** Loaded states by file path, so a new account or a new files directory never sees stale data. */
    private static final Map<String, JSONObject> CACHE = new HashMap<>();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean QUEUED = new AtomicBoolean();
    private static volatile long nextRun;
    private final Context context;

    UserRoleLibrary(Context context) { this.context = context.getApplicationContext(); }

    static JSONObject copy(JSONObject value) { try { return value == null ? new JSONObject() : new JSONObject(value.toString()); } catch (Exception e) { throw new IllegalStateException(e); } }

    /** A fresh copy of the stored value; null when the key is absent or deleted. */
    JSONObject value(String key) { try { synchronized (LOCK) { JSONObject entry = entries(account()).optJSONObject(key); return entry == null || entry.optBoolean("deleted") ? null : copy(entry.getJSONObject("value")); } } catch (Exception e) { throw new IllegalStateException(e); } }

    List<String> keys() { try { synchronized (LOCK) { List<String> keys = new ArrayList<>(); JSONObject entries = entries(account()); for (Iterator<String> i = entries.keys(); i.hasNext(); ) { String key = i.next(); if (!entries.getJSONObject(key).optBoolean("deleted")) keys.add(key); } return keys; } } catch (Exception e) { throw new IllegalStateException(e); } }

    /** Stores at once and marks the key for upload; a deletion leaves a tombstone. */
    void save(String key, JSONObject value, boolean deleted) {
        try { synchronized (LOCK) { String account = account(); JSONObject entries = entries(account); JSONObject entry = entries.optJSONObject(key); if (entry == null) entries.put(key, entry = new JSONObject().put("revision", 0)); entry.put("value", copy(value)).put("deleted", deleted).put("pending", true); write(account); } } catch (Exception e) { throw new IllegalStateException(e); }
    }

    String title(String key, String fallback) { JSONObject value = value(key); String title = value == null ? "" : value.optString("title"); return title.trim().isEmpty() ? fallback : title; }

    /** True once this logged-in account's library has been pulled from the server. */
    boolean ready() { String account = account(); try { synchronized (LOCK) { return !account.isEmpty() && state(account).optBoolean("ready"); } } catch (Exception e) { throw new IllegalStateException(e); } }
    String pendingRoleId() { try { synchronized (LOCK) { return state(account()).optString("pendingRoleId"); } } catch (Exception e) { throw new IllegalStateException(e); } }
    String currentRoleId() { return value("roles").optString("currentRoleId"); }

    /** Before the first pull the choice is kept aside, unsynced, and applied by that pull. */
    void selectRole(String id) {
        try { synchronized (LOCK) { if (ready()) { JSONObject roles = value("roles"); roles.put("currentRoleId", id).put("userSelectedRoleId", id); save("roles", roles, false); } else { String account = account(); state(account).put("pendingRoleId", id); write(account); } } } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Appends the role after the highest order and gives it its own personal documents. */
    void createRole(String id, String name, String baseId) {
        RoleContentSync.Snapshot snapshot = RoleContentSync.get(context).snapshot();
        try { synchronized (LOCK) { JSONObject group = value("roles"); JSONArray roles = group.getJSONArray("roles"); int order = 0; for (int i = 0; i < roles.length(); i++) order = Math.max(order, roles.getJSONObject(i).optInt("order", i) + 1); roles.put(new JSONObject().put("id", id).put("name", name).put("baseId", baseId).put("order", order)); save("roles", group, false); for (String file : PERSONAL) save(id + "/" + file, template(baseId, file, snapshot), false); } } catch (Exception e) { throw new IllegalStateException(e); }
    }

    JSONObject template(String baseRoleId, String fileName) { return template(baseRoleId, fileName, RoleContentSync.get(context).snapshot()); }
    /** The official personal template when the role content offers one, else LocalStore's blank one. */
    JSONObject template(String baseRoleId, String fileName, RoleContentSync.Snapshot snapshot) {
        RoleContentSync.Doc doc = snapshot.find(baseRoleId, "personal", fileName); boolean official = doc != null && doc.enabled && !doc.templateDeleted; String blank = LocalStore.DOCUMENT_DEFAULTS.get(fileName);
        try { return new JSONObject().put("title", official ? doc.title : fileName.replace(".md", "")).put("content", official ? doc.content : blank == null ? "" : blank); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    boolean conflict(String key) { try { synchronized (LOCK) { JSONObject entry = entries(account()).optJSONObject(key); return entry != null && entry.optBoolean("conflict"); } } catch (Exception e) { throw new IllegalStateException(e); } }

    /** Keeping the local value rebases it on the server's and uploads it; otherwise the server's wins. */
    void resolveConflict(String key, boolean keepLocal) {
        try { synchronized (LOCK) { String account = account(); JSONObject entries = entries(account); JSONObject entry = entries.optJSONObject(key); if (entry == null || !entry.optBoolean("conflict")) return; JSONObject remote = entry.getJSONObject("remote"); if (keepLocal) { entry.put("revision", remote.getLong("revision")); entry.remove("remote"); entry.remove("conflict"); } else entries.put(key, accepted(remote)); write(account); } } catch (Exception e) { throw new IllegalStateException(e); }
        if (keepLocal) schedule(false);
    }

    /**
     * Pulls then pushes on one background worker; calls made while a run waits join it. Unforced
     * calls within 15 s of the last run are dropped unless local changes wait. Never throws.
     */
    void schedule(boolean force) {
        try {
            if (!force && SystemClock.elapsedRealtime() < nextRun) { synchronized (LOCK) { if (upload(account()).length() == 0) return; } }
            if (!QUEUED.compareAndSet(false, true)) return;
            WORKER.execute(() -> { QUEUED.set(false); nextRun = SystemClock.elapsedRealtime() + 15_000; try { sync(); } catch (Exception e) { Log.w("JustSayLibrary", "sync_failed=" + e.getClass().getSimpleName()); } });
        } catch (Exception e) { QUEUED.set(false); Log.w("JustSayLibrary", "schedule_failed=" + e.getClass().getSimpleName()); }
    }

    private void sync() throws Exception {
        String account = account();
        if (account.isEmpty()) return;
        ApiClient api = new ApiClient(context);
        // userLibrary refuses when the account changed; results always go to the captured account's file.
        JSONObject pulled = api.userLibrary(account, null);
        JSONArray upload;
        synchronized (LOCK) {
            JSONObject state = state(account); JSONObject entries = state.getJSONObject("entries");
            merge(entries, pulled.optJSONArray("entries"), null);
            if (!state.optBoolean("ready")) {
                state.put("ready", true); String pending = (String) state.remove("pendingRoleId"); JSONObject roles = entries.getJSONObject("roles"); JSONArray list = roles.getJSONObject("value").getJSONArray("roles");
                for (int i = 0; pending != null && i < list.length(); i++) if (pending.equals(list.getJSONObject(i).optString("id"))) { roles.getJSONObject("value").put("currentRoleId", pending).put("userSelectedRoleId", pending); roles.put("pending", true); }
            }
            write(account); upload = upload(account);
        }
        if (upload.length() == 0) return;
        JSONObject pushed = api.userLibrary(account, new JSONObject().put("entries", upload));
        synchronized (LOCK) { merge(state(account).getJSONObject("entries"), pushed.optJSONArray("entries"), upload); write(account); }
    }

    /**
     * An echo of what was sent acknowledges it (pending clears only if unchanged since). Otherwise a
     * newer server entry replaces an unchanged local one, and conflicts with a changed one.
     */
    private static void merge(JSONObject entries, JSONArray items, JSONArray sent) throws Exception {
        if (items == null) return;
        Map<String, JSONObject> mine = new HashMap<>();
        for (int i = 0; sent != null && i < sent.length(); i++) mine.put(sent.getJSONObject(i).getString("key"), sent.getJSONObject(i));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i); String key = item.getString("key"); long revision = item.getLong("revision");
            JSONObject local = entries.optJSONObject(key); JSONObject upload = mine.get(key);
            if (local != null && upload != null && upload.getString("value").equals(item.optString("value")) && upload.getBoolean("deleted") == item.optBoolean("deleted")) {
                local.put("revision", revision);
                if (local.getJSONObject("value").toString().equals(upload.getString("value")) && local.optBoolean("deleted") == upload.getBoolean("deleted")) local.put("pending", false);
            } else if (local == null || !local.optBoolean("pending")) {
                if (local == null || revision > local.optLong("revision")) entries.put(key, accepted(item));
            } else if (revision != local.optLong("revision")) local.put("conflict", true).put("remote", item);
        }
    }

    private static JSONObject accepted(JSONObject item) throws Exception { String value = item.optString("value"); return new JSONObject().put("value", new JSONObject(value.isEmpty() ? "{}" : value)).put("deleted", item.optBoolean("deleted")).put("revision", item.getLong("revision")).put("pending", false); }

    private JSONArray upload(String account) throws Exception {
        JSONArray upload = new JSONArray(); JSONObject entries = entries(account);
        for (Iterator<String> i = entries.keys(); i.hasNext(); ) { String key = i.next(); JSONObject entry = entries.getJSONObject(key); if (entry.optBoolean("pending") && !entry.optBoolean("conflict")) upload.put(new JSONObject().put("key", key).put("value", entry.getJSONObject("value").toString()).put("deleted", entry.optBoolean("deleted")).put("baseRevision", entry.optLong("revision"))); }
        return upload;
    }

    /** "" for a guest: no token or no account id. */
    private String account() { SharedPreferences prefs = context.getSharedPreferences("justsay", Context.MODE_PRIVATE); return prefs.getString("access_token", "").isEmpty() ? "" : prefs.getString("account_user_id", ""); }
    private AtomicFile file(String account) { return new AtomicFile(new File(new File(context.getFilesDir(), "user-libraries"), AvatarArchiveStore.digest(account.isEmpty() ? "guest" : "user:" + account) + ".json")); }
    private JSONObject entries(String account) throws Exception { return state(account).getJSONObject("entries"); }

    /** Loaded once per file; a missing file starts from the built-in roles with their legacy personal documents. */
    private JSONObject state(String account) throws Exception {
        AtomicFile file = file(account); JSONObject state = CACHE.get(file.getBaseFile().getPath());
        if (state != null) return state;
        state = AvatarArchiveStore.readJson(file);
        if (state == null) {
            JSONArray roles = new JSONArray(); JSONObject entries = new JSONObject().put("roles", entry(new JSONObject().put("roles", roles)));
            for (int i = 0; i < IDS.length; i++) {
                roles.put(new JSONObject().put("id", IDS[i]).put("name", LocalStore.defaultName(IDS[i])).put("baseId", IDS[i]).put("order", i));
                for (String name : PERSONAL) { String content = LocalStore.legacyTemplate(IDS[i], name); entries.put(IDS[i] + "/" + name, entry(new JSONObject().put("title", name.replace(".md", "")).put("content", content == null ? "" : content))); }
            }
            state = new JSONObject().put("entries", entries).put("ready", false);
        }
        CACHE.put(file.getBaseFile().getPath(), state);
        return state;
    }

    private static JSONObject entry(JSONObject value) throws Exception { return new JSONObject().put("value", value).put("deleted", false).put("revision", 0).put("pending", false); }

    private void write(String account) throws Exception {
        AtomicFile file = file(account); File directory = file.getBaseFile().getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException("无法创建角色资料目录");
        AvatarArchiveStore.writeJson(file, state(account));
    }
}
