/*
 * Manages a user's roles and their documents on top of three stores: SharedPreferences for plain
 * string settings, a UserRoleLibrary that holds a "roles" group and per-role JSON documents under
 * keys of the form "roleId/fileName", and RoleContentSync snapshots of read-only built-in content.
 * Roles are read from the library on every call, and built-in capability, personal and knowledge
 * documents are looked up by the role's base id rather than its own id. User documents can carry a
 * single nested "backup" copy that the template and backup methods swap in and out. Calling
 * freeze() first pins one content snapshot, so every later lookup on this instance sees the same
 * built-in content.
 */
package top.fenmetor.justsay;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalStore {
    /**
     * Per-role document file names, the same names and order as the keys of DOCUMENT_DEFAULTS.
     */
    static final String[] ROLE_DOCUMENTS = {"角色档案.md", "我的习惯.md", "销售逻辑.md", "固定话术库.md", "回复规则.md", "真实回复样本.md", "客户分析与回复决策规则.md", "违禁词替换.md"};
    /**
     * Built once when the class loads; legacyTemplate falls back to it for any role and file pair
     * it has no specific text for.
     */
    static final Map<String, String> DOCUMENT_DEFAULTS = defaults();
    final UserRoleLibrary library;
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Null until freeze() is called; after that, content() returns this snapshot instead of asking
     * RoleContentSync again.
     */
    private RoleContentSync.Snapshot frozen;

    /**
     * Keeps the application context rather than the passed one, so the store does not hold on to
     * the caller's context; settings go to the private "justsay" preferences file.
     */
    LocalStore(Context context) { this.context = context.getApplicationContext(); prefs = context.getSharedPreferences("justsay", Context.MODE_PRIVATE); library = new UserRoleLibrary(context); }
    // Pins the current content snapshot so later reads stay consistent.
    LocalStore freeze() { frozen = RoleContentSync.get(context).snapshot(); return this; }
    /**
     * Without freeze, each call takes a new snapshot, so two lookups in one method may see
     * different content if a sync lands between them.
     */
    private RoleContentSync.Snapshot content() { return frozen == null ? RoleContentSync.get(context).snapshot() : frozen; }
    String get(String key, String fallback) { return prefs.getString(key, fallback); }
    /**
     * apply() writes asynchronously, but a following get on the same preferences already sees the
     * new value.
     */
    void put(String key, String value) { prefs.edit().putString(key, value).apply(); }

    /**
     * Parses the library's roles array on every call and sets both timestamps to 0; any JSON error
     * is rethrown as IllegalStateException.
     */
    synchronized List<Role> roleDefinitions() {
        try {
            JSONArray values = library.value("roles").getJSONArray("roles");
            List<Role> roles = new ArrayList<>();
            // A missing "order" falls back to the array index, e.g. [{id:a, order:2}, {id:b}]
            // gives b order 1, and the stable sort yields b, a.
            for (int i = 0; i < values.length(); i++) { JSONObject value = values.getJSONObject(i); roles.add(new Role(value.getString("id"), value.getString("name"), value.optInt("order", i), 0, 0)); }
            roles.sort(Comparator.comparingInt(role -> role.order)); return roles;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // Candidates in priority order: pending role (while not ready), current, user-selected, retail default.
    synchronized Role currentRole() {
        JSONObject roles = library.value("roles"); List<Role> definitions = roleDefinitions();
        // Once the library is ready, the pending slot is the empty string, which matches no role
        // unless one has an empty id, so that candidate is skipped.
        for (String id : new String[]{(library.ready() ? "" : library.pendingRoleId()), library.currentRoleId(), roles.optString("userSelectedRoleId"), "retail-sales"}) for (Role role : definitions) if (role.id.equals(id)) return role;
        // Reached when no candidate matches; this throws if the roles list is empty.
        return definitions.get(0);
    }
    /**
     * Doubles as an existence check for most document methods, which call it only for its
     * IllegalArgumentException.
     */
    synchronized Role findRole(String id) { for (Role role : roleDefinitions()) if (role.id.equals(id)) return role; throw new IllegalArgumentException("角色不存在"); }
    /**
     * Returns the entry's "baseId", or "none" when the field is absent or no entry has this id; it
     * reads the library directly and is not synchronized.
     */
    String baseRoleId(String id) { try { JSONArray roles = library.value("roles").getJSONArray("roles"); for (int i = 0; i < roles.length(); i++) if (id.equals(roles.getJSONObject(i).getString("id"))) return roles.getJSONObject(i).optString("baseId", "none"); return "none"; } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * Checks the role exists before handing the selection to the library.
     */
    synchronized void selectRole(String id) { findRole(id); library.selectRole(id); }
    /**
     * A new role created without a base inherits the current role as its base.
     */
    synchronized Role createRole(String name) { return createRole(name, currentRole().id); }
    synchronized Role createRole(String name, String baseId) {
        // Duplicate names are compared case-insensitively against the trimmed, validated name.
        name = validName(name); for (Role role : roleDefinitions()) if (role.name.equalsIgnoreCase(name)) throw new IllegalArgumentException("已经存在同名角色");
        // A built-in base id is used as is; a custom one is resolved to its own baseId, so bases
        // never chain. Creating from a custom role based on "retail-sales" stores "retail-sales",
        // and an unknown id stores "none".
        String id = "role-" + UUID.randomUUID().toString().replace("-", ""); String base = Arrays.asList(UserRoleLibrary.IDS).contains(baseId) ? baseId : baseRoleId(baseId); library.createRole(id, name, base); return findRole(id);
    }
    /**
     * Built-in means listed in UserRoleLibrary.IDS; such roles cannot be renamed or deleted.
     */
    static boolean builtinRole(String id) { return Arrays.asList(UserRoleLibrary.IDS).contains(id); }
    synchronized void renameRole(String id, String name) {
        if (builtinRole(id)) throw new IllegalArgumentException("内置角色名称不可修改"); name = validName(name);
        // The duplicate check skips the role's own entry, so a role can be renamed to a different
        // casing of its current name.
        try { JSONObject group = library.value("roles"); JSONArray roles = group.getJSONArray("roles"); for (int i = 0; i < roles.length(); i++) if (!id.equals(roles.getJSONObject(i).getString("id")) && name.equalsIgnoreCase(roles.getJSONObject(i).getString("name"))) throw new IllegalArgumentException("已经存在同名角色"); for (int i = 0; i < roles.length(); i++) if (id.equals(roles.getJSONObject(i).getString("id"))) roles.getJSONObject(i).put("name", name); library.save("roles", group, false); } catch (Exception e) { throw new IllegalStateException(e); }
    }
    synchronized void deleteRole(String id) {
        if (builtinRole(id)) throw new IllegalArgumentException("内置角色不可删除");
        // The size check runs on the list before filtering, so the last remaining role is never
        // removed. An id not in the list still saves an unchanged list. Deleting the current role
        // points both current and user-selected ids at "retail-sales".
        try { JSONObject group = library.value("roles"); JSONArray old = group.getJSONArray("roles"); JSONArray kept = new JSONArray(); if (old.length() <= 1) throw new IllegalStateException("至少保留一个角色"); for (int i = 0; i < old.length(); i++) if (!id.equals(old.getJSONObject(i).getString("id"))) kept.put(old.getJSONObject(i)); group.put("roles", kept); if (id.equals(group.optString("currentRoleId"))) group.put("currentRoleId", "retail-sales").put("userSelectedRoleId", "retail-sales"); library.save("roles", group, false); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * User-editable names are the two personal documents, the phrase book, and "user-" plus 32
     * lowercase hex digits, which is the shape createUserContent generates from a dash-stripped
     * UUID.
     */
    static boolean userDocument(String name) { return name.equals("角色档案.md") || name.equals("我的习惯.md") || name.equals("我的话术.md") || name.matches("user-[a-f0-9]{32}\\.md"); }
    boolean ready() { return library.ready(); }
    /**
     * User documents take their stored title, falling back to the file name without ".md"; all
     * other documents take the synced capability title.
     */
    String documentTitle(String roleId, String fileName) { return userDocument(fileName) ? library.title(roleId + "/" + fileName, fileName.replace(".md", "")) : systemTitle(roleId, "capability", fileName); }
    /**
     * replace removes every ".md" in the name, not only the suffix.
     */
    String systemTitle(String roleId, String kind, String fileName) { RoleContentSync.Doc doc = content().find(baseRoleId(roleId), kind, fileName); return doc == null ? fileName.replace(".md", "") : doc.title; }
    /**
     * Callers edit and re-save the returned object, so they all depend on the role existing, the
     * name being user-editable and a value already being stored.
     */
    JSONObject userDocumentValue(String roleId, String fileName) { findRole(roleId); if (!userDocument(fileName)) throw new IllegalArgumentException("内置能力只读"); JSONObject value = library.value(roleId + "/" + fileName); if (value == null) throw new IllegalArgumentException("用户资料不存在"); return value; }
    /**
     * User documents come back rendered, with scenes appended; a missing document or missing
     * built-in content yields an empty string rather than an error.
     */
    synchronized String loadRoleDocument(String roleId, String fileName) { findRole(roleId); if (userDocument(fileName)) { JSONObject value = library.value(roleId + "/" + fileName); return value == null ? "" : render(value); } RoleContentSync.Doc doc = content().find(baseRoleId(roleId), "capability", fileName); return doc == null ? "" : doc.content; }
    /**
     * Scenes are removed because render appends them after content; text produced by editableText
     * already contains them, and keeping both would show them twice.
     */
    synchronized void saveRoleDocument(String roleId, String fileName, String content) { JSONObject value = userDocumentValue(roleId, fileName); try { value.put("content", content == null ? "" : content); if (value.has("scenes")) value.remove("scenes"); library.save(roleId + "/" + fileName, value, false); } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * Saves the given object as is, with no check that a value already exists, unlike the methods
     * built on userDocumentValue.
     */
    synchronized void saveUserDocument(String roleId, String fileName, JSONObject value) { findRole(roleId); if (!userDocument(fileName)) throw new IllegalArgumentException("内置能力只读"); library.save(roleId + "/" + fileName, value, false); }
    /**
     * The phrase book comes first when stored, followed by "user-" entries in the order
     * library.keys() yields them, with the "roleId/" prefix stripped.
     */
    List<String> userContents(String roleId) { findRole(roleId); List<String> result = new ArrayList<>(); if (library.value(roleId + "/我的话术.md") != null) result.add("我的话术.md"); for (String key : library.keys()) if (key.startsWith(roleId + "/user-")) result.add(key.substring(roleId.length() + 1)); return result; }
    /**
     * Phrase entries start from the base role's "我的话术.md" template and rule entries start with
     * empty content. Both get the validated title and kind, and the generated file name is
     * returned.
     */
    String createUserContent(String roleId, String title, String kind) { findRole(roleId); if (!kind.equals("phrases") && !kind.equals("rules")) throw new IllegalArgumentException("内容分类无效"); String fileName = "user-" + UUID.randomUUID().toString().replace("-", "") + ".md"; try { JSONObject value = kind.equals("phrases") ? library.template(baseRoleId(roleId), "我的话术.md") : new JSONObject().put("content", ""); value.put("title", validName(title)).put("kind", kind); library.save(roleId + "/" + fileName, value, false); return fileName; } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * Only "user-" entries can be removed; default entries can only be emptied. This is the only
     * call in the class that passes true to save, and userDocumentValue first checks that the
     * entry exists.
     */
    void deleteUserContent(String roleId, String fileName) { if (!fileName.startsWith("user-")) throw new IllegalArgumentException("默认入口不能删除，可清空内容"); library.save(roleId + "/" + fileName, userDocumentValue(roleId, fileName), true); }
    /**
     * Pairs a template value with a display title and a version label for a template picker.
     */
    static final class TemplateOption { final JSONObject value; final String title; final String versionLabel; TemplateOption(JSONObject value,String title,String versionLabel){this.value=UserRoleLibrary.copy(value);this.title=title;this.versionLabel=versionLabel;} }
    /**
     * Returns null when the template is hidden. One snapshot serves both the lookup and the
     * template so they agree. An official file titled "我的习惯" shows as "我的习惯 · 官方模板" with label
     * "版本：" plus the snapshot date.
     */
    TemplateOption latestTemplateOption(String roleId, String fileName) { if (!templateVisible(roleId, fileName)) return null; RoleContentSync.Snapshot snapshot = content(); boolean official = snapshot.find(baseRoleId(roleId), "personal", fileName) != null; JSONObject value = latestTemplate(roleId, fileName, snapshot); return new TemplateOption(value, value.optString("title") + (official ? " · 官方模板" : " · 空白模板"), official ? "版本：" + snapshot.versionDate : "内置空白模板"); }
    JSONObject latestTemplate(String roleId, String fileName) { return latestTemplate(roleId, fileName, content()); }
    /**
     * For "user-" entries, the template follows the stored kind: phrases use the base role's
     * phrase template and rules get empty content. Both keep the entry's current title and kind;
     * any other file uses the library template of the same name.
     */
    private JSONObject latestTemplate(String roleId, String fileName, RoleContentSync.Snapshot snapshot) { JSONObject value = userDocumentValue(roleId, fileName); if (fileName.startsWith("user-")) { try { return (value.getString("kind").equals("phrases") ? library.template(baseRoleId(roleId), "我的话术.md", snapshot) : new JSONObject().put("content", "")).put("title", value.getString("title")).put("kind", value.getString("kind")); } catch (Exception e) { throw new IllegalStateException(e); } } return library.template(baseRoleId(roleId), fileName, snapshot); }
    boolean hasBackup(String roleId, String fileName) { return userDocumentValue(roleId, fileName).optJSONObject("backup") != null; }
    JSONObject backup(String roleId, String fileName) { return userDocumentValue(roleId, fileName).optJSONObject("backup"); }
    /**
     * Rejects hidden templates before anything is written.
     */
    void useLatestTemplate(String roleId, String fileName, boolean replace) { if (!templateVisible(roleId, fileName)) throw new IllegalStateException("此官方模板当前不可使用"); useTemplate(roleId, fileName, latestTemplate(roleId, fileName), replace); }
    /**
     * Keeps one backup level: the current value, stripped of its own backup, becomes the backup of
     * the new value. Without replace, an existing backup stops the call before anything is saved.
     */
    void useTemplate(String roleId, String fileName, JSONObject template, boolean replace) { JSONObject current = userDocumentValue(roleId, fileName); if (hasBackup(roleId, fileName) && !replace) throw new IllegalStateException("已有备份，请确认是否替换原备份"); JSONObject backup = UserRoleLibrary.copy(current); backup.remove("backup"); try { JSONObject next = UserRoleLibrary.copy(template); next.remove("backup"); next.put("backup", backup); library.save(roleId + "/" + fileName, next, false); } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * Stores a copy of the current value, minus any older backup, inside the current value; the
     * visible content does not change.
     */
    void backupCurrent(String roleId, String fileName, boolean replace) { JSONObject current = userDocumentValue(roleId, fileName); if (hasBackup(roleId, fileName) && !replace) throw new IllegalStateException("已有备份，请确认是否替换"); JSONObject backup = UserRoleLibrary.copy(current); backup.remove("backup"); try { current.put("backup", backup); library.save(roleId + "/" + fileName, current, false); } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * The restored value keeps the backup as its own backup, so a restore can be repeated; the
     * content shown before the restore is discarded.
     */
    void restoreBackup(String roleId, String fileName) { JSONObject backup = userDocumentValue(roleId, fileName).optJSONObject("backup"); if (backup == null) throw new IllegalStateException("暂无备份"); try { JSONObject value = UserRoleLibrary.copy(backup); value.put("backup", UserRoleLibrary.copy(backup)); library.save(roleId + "/" + fileName, value, false); } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * Unlike backupCurrent, this replaces any existing backup without asking and leaves the
     * current content untouched.
     */
    void saveBackup(String roleId, String fileName, JSONObject value) { JSONObject current = userDocumentValue(roleId, fileName); JSONObject backup = UserRoleLibrary.copy(value); backup.remove("backup"); try { current.put("backup", backup); library.save(roleId + "/" + fileName, current, false); } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * The entry must exist; removing a backup that is not there still saves the value.
     */
    void deleteBackup(String roleId, String fileName) { JSONObject current = userDocumentValue(roleId, fileName); current.remove("backup"); library.save(roleId + "/" + fileName, current, false); }
    boolean conflict(String roleId, String fileName) { return library.conflict(roleId + "/" + fileName); }
    void resolveConflict(String roleId, String fileName, boolean local) { library.resolveConflict(roleId + "/" + fileName, local); }
    /**
     * Builds the JSON array of the role's user entries, in userContents order, with id, title,
     * kind, content, and scenes only when present.
     */
    JSONArray aiUserContent(String roleId) { JSONArray result = new JSONArray(); try { for (String file : userContents(roleId)) { JSONObject value = userDocumentValue(roleId, file); JSONObject item = new JSONObject().put("id", file).put("title", value.optString("title")).put("kind", value.optString("kind")).put("content", value.optString("content")); if (value.has("scenes")) item.put("scenes", value.getJSONArray("scenes")); result.put(item); } } catch (Exception e) { throw new IllegalStateException(e); } return result; }

    /**
     * Scenes with a blank reply are skipped. Content "A" and scene {name:"问价", reply:"好的"} render
     * as "A\n\n## 问价\n好的".
     */
    static String render(JSONObject value) { StringBuilder out = new StringBuilder(value.optString("content", "")); JSONArray scenes = value.optJSONArray("scenes"); if (scenes != null) for (int i = 0; i < scenes.length(); i++) { JSONObject scene = scenes.optJSONObject(i); if (scene != null && !scene.optString("reply").trim().isEmpty()) out.append("\n\n## ").append(scene.optString("name")).append("\n").append(scene.optString("reply")); } return out.toString(); }
    /**
     * Unlike render, this keeps scenes with empty replies and adds the blank-line separator only
     * when text already exists; empty content with scene name X and an empty reply gives "## X\n".
     */
    static String editableText(JSONObject value) { StringBuilder out = new StringBuilder(value.optString("content", "")); JSONArray scenes = value.optJSONArray("scenes"); if (scenes != null) for (int i = 0; i < scenes.length(); i++) { JSONObject scene = scenes.optJSONObject(i); if (scene != null) out.append(out.length() > 0 ? "\n\n" : "" ).append("## ").append(scene.optString("name")).append("\n").append(scene.optString("reply")); } return out.toString(); }

    /**
     * Knowledge comes only from the snapshot's knowledge list for the base role, with modification
     * time 0.
     */
    synchronized List<Knowledge> knowledge(String roleId) { findRole(roleId); List<Knowledge> result = new ArrayList<>(); for (RoleContentSync.Doc doc : content().list(baseRoleId(roleId), "knowledge")) result.add(new Knowledge(doc.fileName, doc.content, 0)); return result; }
    /**
     * These knowledge mutators always throw; knowledge stays read-only built-in content.
     */
    synchronized Knowledge createKnowledge(String roleId, String name) { throw new IllegalStateException("专业资料为只读内置产品库"); }
    synchronized void saveKnowledge(String roleId, String fileName, String content) { throw new IllegalStateException("专业资料为只读内置产品库"); }
    synchronized String renameKnowledge(String roleId, String fileName, String name) { throw new IllegalStateException("专业资料为只读内置产品库"); }
    synchronized void deleteKnowledge(String roleId, String fileName) { throw new IllegalStateException("专业资料为只读内置产品库"); }
    synchronized void importKnowledge(String roleId, String name, String content) { throw new IllegalStateException("专业资料不支持导入，请在我的内容中添加话术或规则"); }

    /**
     * Lists every capability document of the base role, ignoring the enabled and visibility flags.
     */
    List<String> builtinDocuments(String roleId) { List<String> values = new ArrayList<>(); for (RoleContentSync.Doc doc : content().list(baseRoleId(roleId), "capability")) values.add(doc.fileName); return values; }
    /**
     * An ownerKind of "personal" selects docs whose displayGroup is "personal"; any other
     * ownerKind selects all the others. Both need enabled and clientVisible.
     */
    List<String> visibleBuiltinDocuments(String roleId, String ownerKind) { List<String> values = new ArrayList<>(); for (RoleContentSync.Doc doc : content().list(baseRoleId(roleId), "capability")) if (doc.enabled && doc.clientVisible && ownerKind.equals("personal") == doc.displayGroup.equals("personal")) values.add(doc.fileName); return values; }
    /**
     * The two personal documents are shown when there is no official doc, when its template was
     * deleted, or when it is client-visible. Other user entries are always shown, and capability
     * docs need enabled and clientVisible.
     */
    boolean documentVisible(String roleId, String fileName) { if (userDocument(fileName)) { if (fileName.equals("角色档案.md") || fileName.equals("我的习惯.md")) { RoleContentSync.Doc doc = content().find(baseRoleId(roleId), "personal", fileName); return doc == null || doc.templateDeleted || doc.clientVisible; } return true; } RoleContentSync.Doc doc = content().find(baseRoleId(roleId), "capability", fileName); return doc != null && doc.enabled && doc.clientVisible; }
    /**
     * Personal templates also need an official doc that is enabled, visible and not deleted; other
     * visible documents always allow templates.
     */
    boolean templateVisible(String roleId, String fileName) { if (!documentVisible(roleId, fileName)) return false; if (fileName.equals("角色档案.md") || fileName.equals("我的习惯.md")) { RoleContentSync.Doc doc = content().find(baseRoleId(roleId), "personal", fileName); return doc != null && doc.enabled && !doc.templateDeleted && doc.clientVisible; } return true; }
    boolean knowledgeVisible(String roleId, String fileName) { RoleContentSync.Doc doc = content().find(baseRoleId(roleId), "knowledge", fileName); return doc != null && doc.enabled && doc.clientVisible; }
    /**
     * Filters knowledge() one item at a time; each check looks the file up again in content().
     */
    List<Knowledge> visibleKnowledge(String roleId) { List<Knowledge> result = new ArrayList<>(); for (Knowledge item : knowledge(roleId)) if (knowledgeVisible(roleId, item.fileName)) result.add(item); return result; }
    /**
     * Names come back in the same order-sorted sequence as roleDefinitions.
     */
    List<String> roles() { List<String> result = new ArrayList<>(); for (Role role : roleDefinitions()) result.add(role.name); return result; }
    /**
     * The two personal documents come first, followed by every capability document, with no
     * visibility filter.
     */
    List<String> aiDocuments(String roleId) { List<String> values = new ArrayList<>(Arrays.asList("角色档案.md", "我的习惯.md")); values.addAll(builtinDocuments(roleId)); return values; }

    List<String> materials(String roleId) { return Collections.singletonList("产品库.md"); }
    /**
     * Returns an empty string when no knowledge item has this file name.
     */
    String material(String roleId, String fileName) { for (Knowledge item : knowledge(roleId)) if (item.fileName.equals(fileName)) return item.content; return ""; }
    void material(String roleId, String fileName, String content) { throw new IllegalStateException("内置产品库只读"); }
    /**
     * Stored newline-joined; split trims each line and drops blank ones, so "a\r\n\n b " reads
     * back as [a, b].
     */
    List<String> words() { return split(prefs.getString("words", "")); }
    void words(List<String> values) { put("words", String.join("\n", values)); }
    /**
     * Passes false to the library scheduler on every call.
     */
    void sync() { library.schedule(false); }

    /**
     * Null or names without ".md" come back unchanged; "x.md" becomes "x".
     */
    static String displayKnowledgeName(String file) { return file == null || !file.endsWith(".md") ? file : file.substring(0, file.length() - 3); }
    /**
     * Tries the pending id, then the current id, then a role whose name equals currentName, then
     * "retail-sales", then the first role; it throws on an empty list.
     */
    static String resolveCurrentRoleId(List<Role> roles, String pendingId, String currentId, String currentName) { for (String id : new String[]{pendingId, currentId}) for (Role role : roles) if (role.id.equals(id)) return id; for (Role role : roles) if (role.name.equals(currentName)) return role.id; for (Role role : roles) if (role.id.equals("retail-sales")) return role.id; return roles.get(0).id; }
    /**
     * Length is checked after trimming and counts UTF-16 units; slashes and backslashes are
     * rejected.
     */
    private static String validName(String value) { value = value == null ? "" : value.trim(); if (value.length() < 1 || value.length() > 60 || value.contains("/") || value.contains("\\")) throw new IllegalArgumentException("请输入1–60字的有效名称"); return value; }
    /**
     * \R matches any line break, so \n, \r\n and \r all split the same way.
     */
    private static List<String> split(String value) { List<String> result = new ArrayList<>(); for (String line : value.split("\\R")) if (!line.trim().isEmpty()) result.add(line.trim()); return result; }
    /**
     * Reports no entries, and applySyncEntry below ignores its arguments.
     */
    synchronized Map<String, String> syncEntries() { return Collections.emptyMap(); }
    synchronized void applySyncEntry(String key, String value) {}

    /**
     * Both retail checks report false for every input.
     */
    synchronized boolean retailMergeReady() { return false; }
    static boolean retailCanonicalKey(String fileName) { return false; }

    /**
     * Any id not listed, including "cash-sales", is named "相亲销售".
     */
    static String defaultName(String roleId) { if ("personal-daily".equals(roleId)) return "个人日常"; if ("sales-recruitment".equals(roleId)) return "招商销售"; if ("retail-sales".equals(roleId)) return "零售销售"; return "相亲销售"; }
    /**
     * Returns the specific text for a known role and file pair, otherwise the generic default for
     * that file, and null for file names absent from DOCUMENT_DEFAULTS.
     */
    static String legacyTemplate(String roleId, String fileName) { if ("personal-daily".equals(roleId) && "角色档案.md".equals(fileName)) return "# 主IP档案\n\n## 身份与定位\n用于日常聊天、朋友沟通、私人交流。\n\n## 表达风格\n自然、口语化、简洁，不要客服腔。\n\n## 常用表达\n\n## 禁用表达\n"; if ("personal-daily".equals(roleId) && "我的习惯.md".equals(fileName)) return "# 我的习惯\n\n## 语言风格\n口语化\n\n## 语气词保留\n适度清理\n\n## 原有措辞保留度\n尽量保留原词\n\n## 列表习惯\n自然段优先\n\n## 标点习惯\n简洁\n\n## 口头化连接词\n适度保留\n\n## 其他表达习惯\n像本人聊天，不要大段解释。\n"; if ("sales-recruitment".equals(roleId) && "角色档案.md".equals(fileName)) return "# 招商销售角色档案\n\n## 身份与定位\n负责项目招商、加盟、代理业务沟通。\n\n## 角色特点\n懂项目、懂商业、专业但不端着，像真正负责业务的人。\n\n## 对外沟通目标\n先理解客户情况，再判断是否匹配，最后自然推进下一步。\n"; if ("sales-recruitment".equals(roleId) && "销售逻辑.md".equals(fileName)) return "# 销售逻辑\n\n## 初次咨询\n先了解对方当前情况，不要一上来只甩价格。\n\n## 直接问价格\n可以直接回答，但结合对应权益和适用情况解释。\n\n## 犹豫客户\n先处理真实顾虑，不连续逼单。\n"; if ("sales-recruitment".equals(roleId) && "固定话术库.md".equals(fileName)) return "# 固定话术库\n\n## 初次打招呼\n你好，我是这边负责项目对接的，我先了解一下你的情况，看你比较适合哪种方式。\n\n### 适用场景\n初次咨询、第一次沟通、项目咨询\n\n---\n\n## 询问目前情况\n你现在是在上班，还是自己有在做生意？\n\n### 适用场景\n了解客户背景、判断创业阶段\n"; if ("sales-recruitment".equals(roleId) && "回复规则.md".equals(fileName)) return "# 回复规则\n\n1. 不知道的信息不要编。\n2. 涉及价格和政策优先读取专业知识库。\n3. 不擅自承诺优惠。\n4. 用户问什么先回答什么。\n5. 推进要自然，不连续轰炸式提问。\n"; if ("retail-sales".equals(roleId) && "角色档案.md".equals(fileName)) return "# 零售销售角色档案\n\n## 身份与定位\n负责产品咨询、需求判断、推荐、成交和售后沟通。\n\n## 表达风格\n像微信里真实做生意的人，简单、自然、有温度，不过度推销。先接住客户眼前的问题，再根据情况追问一个最关键的信息。\n"; if ("retail-sales".equals(roleId) && "我的习惯.md".equals(fileName)) return retailSalesHabits(); if ("retail-sales".equals(roleId) && "固定话术库.md".equals(fileName)) return "# 固定话术库\n\n## 询问产品使用情况\n前两天给你发的那个用着怎么样？有啥感觉你直接跟我说。\n\n### 适用场景\n产品回访、使用反馈、收到货后\n\n---\n\n## 查询快递\n我帮你看一下物流，你稍等我一下。\n\n### 适用场景\n快递、物流、什么时候到、到哪了\n"; if ("retail-sales".equals(roleId) && "回复规则.md".equals(fileName)) return "# 回复规则\n\n1. 不编造产品信息。\n2. 产品参数、功效、价格、优惠、库存、配送和售后以当前专业资料为准。\n3. 真实回复样本只用于模仿语言，不得把样本中的数字、地址和承诺带入新回复。\n4. 先回答客户当前问题，再决定是否追问一个必要信息。\n5. 不把真人口吻改成客服模板腔，不输出建议说明或多个备选。\n"; if ("retail-sales".equals(roleId) && "真实回复样本.md".equals(fileName)) return retailSalesExamples(); if ("cash-sales".equals(roleId) && "角色档案.md".equals(fileName)) return "# 相亲销售角色档案\n\n## 身份与定位\n负责相亲交友业务咨询、匹配沟通、成交和后续跟进。\n\n## 表达风格\n真诚、自然、可信，先了解双方情况，再给出合适建议。\n\n## 擅长领域\n需求判断、关系匹配、方案说明、沟通跟进。\n"; if ("cash-sales".equals(roleId) && "销售逻辑.md".equals(fileName)) return "# 销售逻辑\n\n## 需求判断\n先了解客户的预算、时机和真实需求。\n\n## 方案说明\n围绕客户关心的结果说明方案，不堆砌无关信息。\n\n## 成交跟进\n明确下一步动作，避免重复打扰和空泛承诺。\n"; if ("cash-sales".equals(roleId) && "固定话术库.md".equals(fileName)) return "# 固定话术库\n\n## 初次沟通\n你好，我先了解一下你的情况和需求，再给你合适的建议。\n\n### 适用场景\n首次咨询、关系匹配、方案沟通\n"; if ("cash-sales".equals(roleId) && "回复规则.md".equals(fileName)) return "# 回复规则\n\n1. 个人情况和匹配信息以当前档案与专业知识库为准。\n2. 不确定的信息先确认，不编造承诺。\n3. 先回答客户当前问题，再补充必要信息。\n4. 推进沟通要自然，尊重客户的选择。\n"; return DOCUMENT_DEFAULTS.get(fileName); }

    private static Map<String, String> defaults() {
        // A LinkedHashMap keeps the documents in insertion order, matching ROLE_DOCUMENTS.
        Map<String, String> documents = new LinkedHashMap<>();
        documents.put("角色档案.md", "# 主IP档案\n\n## 身份与定位\n\n## 角色背景\n\n## 表达风格\n\n## 擅长领域\n\n## 常用表达\n\n## 禁用表达\n");
        documents.put("我的习惯.md", "# 我的习惯\n\n## 语言风格\n口语化\n\n## 语气词保留\n保留\n\n## 原有措辞保留度\n尽量保留原词\n\n## 列表习惯\n自然段优先\n\n## 标点习惯\n标准\n\n## 口头化连接词\n适度保留\n\n## 其他表达习惯\n");
        documents.put("销售逻辑.md", "# 销售逻辑\n\n## 客户阶段判断\n\n## 沟通顺序\n\n## 如何推进\n");
        documents.put("固定话术库.md", "# 固定话术库\n\n## 初次打招呼\n\n\n### 适用场景\n\n");
        documents.put("回复规则.md", "# 回复规则\n\n## 回答边界\n\n## 禁止事项\n\n## 信息不确定时\n\n## 回复长度限制\n");
        documents.put("真实回复样本.md", "# 真实回复样本\n\n<!-- 建议格式：\n场景：客户问价格\n真实回复：这块我帮你再确认一下。\n标签：询价,客户\n-->\n");
        documents.put("客户分析与回复决策规则.md", "# 客户分析与回复决策规则\n\n先看最近对话，再判断对方的直接问题、真实诉求、主要顾虑和本轮目标。没有证据的内容标记为未确认，不猜测。信息不足时只问一个最关键的问题；简单确认保持简短，不强行推进。最终只输出当前用户可以直接发送的正文，不输出分析过程。\n");
        documents.put("违禁词替换.md", "# 违禁词替换\n\n> 每行填写：替换前 → 替换后。对当前角色的 AI帮我说和直接说最终输入生效。\n\n| 替换前 | 替换后 |\n| --- | --- |\n");
        return documents;
    }

    /**
     * The retail-sales habits text that legacyTemplate returns for that role.
     */
    private static String retailSalesHabits() { return "# 我的习惯\n\n## 整体感觉\n像熟练的微信零售销售在聊天，不写客服说明书。语气自然、直接、松弛，有亲近感但不油腻。\n\n## 句子和节奏\n优先短句，一次回复通常一至两句。先接住客户的话，再问一个最关键的问题；不要一条消息连续盘问很多项。允许使用‘嗯嗯’‘可以啊’‘那没关系’‘然后呢’等自然短句。\n\n## 称呼\n关系和场景合适时可称‘哥’，但不要每句话都叫。对方明显不适合该称呼时跟随对方关系自然调整。\n\n## 常用语气词\n自然使用‘呀、呢、啦、哈、哦、啊’，同一条回复通常最多一到两个，不机械堆叠。\n\n## 表情习惯\n轻松、熟悉或缓和砍价压力时偶尔用一个表情；投诉、售后、规则说明和严肃事实默认不用。不要输出‘[捂脸]’这类占位文字。\n\n## 推进方式\n先了解情况再推荐；客户怀疑时先承认顾虑合理，再问清过去经历；客户砍价时不生硬拒绝，可自然说明规则并给真实可用的替代方案；客户决定后只推进一个下一步。\n\n## 禁止风格\n不用‘首先、其次、综合来看、感谢您的理解、如有疑问随时联系’等客服腔；不主动写长篇科普，不把每句话说满，不重复客户原话。\n\n## 事实边界\n价格、功效、使用方法、库存、优惠、配送范围和售后只从当前专业资料读取。真实聊天样本只学语言，不继承其中的事实和承诺。\n";    }

    /**
     * The retail-sales sample replies that legacyTemplate returns for that role.
     */
    private static String retailSalesExamples() { return "# 真实回复样本\n\n> 来源于真实销冠对话的脱敏风格提炼。只学习表达方式，产品事实以专业资料为准。\n\n场景：初次咨询\n客户说：想了解一下你们的产品\n真实回复：可以呀，主要想了解哪方面呢？\n标签：初次咨询,需求澄清,短句\n\n场景：先问情况再推荐\n客户说：给我推荐个好用的\n真实回复：可以啊哥，我先问下你现在主要想解决哪一块，省得给你推荐错了。\n标签：产品推荐,需求判断,哥\n\n场景：客户描述不清\n客户说：就是感觉不太行\n真实回复：现在是一直这样，还是最近才开始的呢？\n标签：需求判断,自然追问\n\n场景：客户补充信息\n客户说：以前不是这样\n真实回复：嗯嗯，然后呢，最近作息或者状态有变化吗？\n标签：继续了解,嗯嗯,然后呢\n\n场景：客户担心没效果\n客户说：以前买过别的没效果，现在不太敢买\n真实回复：这个担心正常，之前踩过坑肯定会谨慎。你把之前用的情况跟我说下，我先看适不适合你。\n标签：效果顾虑,先共情再判断\n\n场景：客户直接问价格\n客户说：这个多少钱\n真实回复：价格我按现在的资料给你说，哥是想先试试，还是直接选更合适的？\n标签：询价,价格需查资料,自然追问\n\n场景：客户砍价\n客户说：不能便宜点吗\n真实回复：都是统一价格啊哥，我看看能不能给你搭点真正用得上的。\n标签：议价,规则说明,替代方案\n\n场景：赠品不合适\n客户说：你送的这个我用不上\n真实回复：那就不硬送这个了，哥平时更需要哪一类？我给你看看。\n标签：赠品,替代方案\n\n场景：客户问两款区别\n客户说：这两个有什么区别\n真实回复：主要差别我按现在的产品资料给你说，你更在意使用感还是性价比？\n标签：产品对比,事实需查资料\n\n场景：客户犹豫\n客户说：我再考虑一下\n真实回复：可以啊，不着急。你主要还担心效果，还是用法这块呢？\n标签：犹豫,不逼单,单一追问\n\n场景：客户决定购买\n客户说：那就要这个吧\n真实回复：行，那就按这个来。地址和方便收货的时间发我一下。\n标签：成交,下一步\n\n场景：询问配送\n客户说：今天能送吗\n真实回复：可以看下，啥位置，大概几点方便？\n标签：配送,短句\n\n场景：客户表示满意再复购\n客户说：好用的话以后还找你\n真实回复：嗯嗯，关键还是得适合你，用完真实感受直接跟我说就行。\n标签：复购,自然回应\n\n场景：使用方法不清楚\n客户说：这个具体怎么用\n真实回复：我按现在这款的使用说明给你说，步骤别弄错了。\n标签：使用方法,事实需查资料\n\n场景：售后反馈\n客户说：用了感觉不太对\n真实回复：先别急，你把怎么用的、现在什么感觉跟我说下，我帮你看是哪一步的问题。\n标签：售后,先了解\n\n场景：无法确认事实\n客户说：这个是不是保证有效\n真实回复：这个我不能给你乱保证，得先看你的实际情况和产品适用范围。\n标签：事实边界,不乱承诺\n\n场景：客户只需简单确认\n客户说：晚上联系行吗\n真实回复：可以啊，晚上联系。\n标签：时间确认,极短回复\n\n场景：客户已回答一个问题\n客户说：对，就是这样\n真实回复：嗯嗯，那没关系，我再问你一个关键的。\n标签：承接,短句\n";    }

    /**
     * The id and creation time are final, while name and order can change; roleDefinitions builds
     * these with both timestamps 0.
     */
    static final class Role {
        final String id;
        String name;
        int order;
        final long createdAtUtc;
        long updatedAtUtc;

        Role(String id, String name, int order, long createdAtUtc, long updatedAtUtc) {
            this.id = id;
            this.name = name;
            this.order = order;
            this.createdAtUtc = createdAtUtc;
            this.updatedAtUtc = updatedAtUtc;
        }
    }

    /**
     * A read-only knowledge entry; knowledge() always sets lastModifiedUtc to 0.
     */
    static final class Knowledge {
        final String fileName;
        final String content;
        final long lastModifiedUtc;

        Knowledge(String fileName, String content, long lastModifiedUtc) {
            this.fileName = fileName;
            this.content = content;
            this.lastModifiedUtc = lastModifiedUtc;
        }
    }
}
