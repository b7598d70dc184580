/*
 * Keeps one checked snapshot of role documents and replaces it only with a newer server bundle. At
 * construction it loads the saved bundle from app storage, or the seed asset if that fails for any
 * reason. request and refresh pass through the check window and a busy flag under the instance
 * lock, then run sync on the worker executor. download fetches a manifest and then the bundle it
 * names, checks both, writes the bytes atomically and swaps the volatile snapshot. Results go to
 * one-shot callbacks and change notices go to observers, both posted to the main thread.
 */
package top.fenmetor.justsay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoleContentSync {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long INTERVAL = 24L * 60 * 60 * 1000;
    /**
     * Byte cap of 16 MiB (16,777,216), shared by the stream reader, parse and the bundle download;
     * the manifest gets a much smaller cap in HttpSource.
     */
    private static final long MAX_BUNDLE = 16 * 1024 * 1024;
    private static RoleContentSync instance;
    /**
     * Serializes downloads apart from the instance lock, so network and file work inside sync
     * never holds the lock used by request, closed and the callback hand-off.
     */
    private final Object syncGate = new Object();
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Executor worker;
    private final Source transport;
    private final LongSupplier elapsed;
    private final RoleContentCheckWindow window = new RoleContentCheckWindow();
    /**
     * One-shot callbacks waiting for the next finished run; guarded by the instance lock and
     * emptied each time a run completes.
     */
    private final List<Consumer<Result>> listeners = new ArrayList<>();
    /**
     * Long-lived change observers; the copy-on-write set lets download iterate on the worker while
     * observe and unobserve run on other threads, and adding the same Runnable twice keeps one
     * entry.
     */
    private final CopyOnWriteArraySet<Runnable> changedListeners = new CopyOnWriteArraySet<>();
    private final File file;
    private final SharedPreferences prefs;
    /**
     * True from a successful claim until the worker's finally block; guarded by the instance lock,
     * so at most one run started by request is queued or running.
     */
    private boolean busy;
    /**
     * Volatile because the worker replaces it while other threads read it through snapshot(); it
     * is never null once the constructor returns.
     */
    private volatile Snapshot snapshot;

    /**
     * Lazily creates the process-wide instance; the constructor keeps only the application
     * context, so the Context passed here is not retained.
     */
    static synchronized RoleContentSync get(Context context) {
        if (instance == null) instance = new RoleContentSync(context);
        return instance;
    }
    /**
     * Forwards to closed on an existing instance and creates none if get was never called.
     */
    static synchronized void newMain() {if (instance != null) instance.closed();}

    /**
     * Reads local state synchronously, so the first call may block on file and asset IO; the
     * injectable transport, clock and executor let the sync path run without a network.
     */
    RoleContentSync(Context context, Source transport, LongSupplier elapsed, Executor worker) {
        this.transport = transport;
        this.elapsed = elapsed;
        this.worker = worker;
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("role-content-sync-v1", Context.MODE_PRIVATE);
        file = new File(this.context.getFilesDir(), "role-content-v1.json");
        try {
            try (InputStream input = new FileInputStream(file)) {
                // The saved copy is parsed without an expected hash, so only its structure is
                // checked; any failure, including a missing file, falls through to the seed asset.
                snapshot = parse(read(input, (int) MAX_BUNDLE), null);
            }
        } catch (Exception ignored) {
            try (InputStream input = this.context.getAssets().open("role-content-seed.json")) {
                snapshot = parse(read(input, (int) MAX_BUNDLE), null);
            } catch (Exception cause) {
                // With neither source readable there is no snapshot to serve, so construction
                // fails outright.
                throw new IllegalStateException("内置资料无法读取", cause);
            }
        }
    }

    void observe(Runnable runnable) {changedListeners.add(runnable);}
    void unobserve(Runnable runnable) {changedListeners.remove(runnable);}

    RoleContentSync(Context context) {
        this(
                context,
                new HttpSource("https://api.content-sync.example"),
                SystemClock::elapsedRealtime,
                Executors.newSingleThreadExecutor()
        );
    }
    Snapshot snapshot() {return snapshot;}
    /**
     * Only becoming active triggers an automatic check; going inactive does nothing here.
     */
    void foreground(boolean active) {if (active) request();}
    synchronized void closed() {window.closed();}

    void request() {
        request(false, null);
    }

    void refresh(Consumer<Result> callback) {
        request(true, callback);
    }

    /**
     * The callback is registered before the busy and window checks, so a caller arriving during a
     * run receives that run's result. If the window refuses and nothing is running, the callback
     * stays queued until some later run completes. Manual refreshes pass manual=true to the
     * window's claim.
     */
    private void request(boolean manual, Consumer<Result> callback) {
        synchronized (this) {
            if (callback != null) listeners.add(callback);
            if (busy) return;
            if (!window.claim(elapsed.getAsLong(), manual)) return;
            busy = true;
        }
        worker.execute(() -> {
            // Captured before the sync so the result can report whether this run moved the
            // revision, e.g. 42 before and 43 after gives changed=true.
            long before = snapshot.revision;
            boolean ok = false;
            try {
                // The attempt time is stored with commit, which blocks until written, before any
                // network work, so it is recorded even when the sync then fails.
                prefs.edit().putLong("lastAttempt", System.currentTimeMillis()).commit();
                sync(transport);
                ok = true;
            } catch (Exception e) {
                // A failure keeps the current snapshot; only the exception's class name is logged.
                Log.w("JustSayContent", "sync_retained=" + e.getClass().getSimpleName());
            } finally {
                Result result;
                List<Consumer<Result>> callbacks;
                synchronized (this) {
                    // A failed run always reports changed=false; revision is whatever the snapshot
                    // holds at this moment.
                    result = new Result(ok, ok && snapshot.revision != before, snapshot.revision);
                    // Completion and busy=false happen under the same lock as the claim, so the
                    // next request sees both together.
                    window.completed(ok);
                    busy = false;
                    callbacks = new ArrayList<>(listeners);
                    listeners.clear();
                }
                // Dispatched on the main thread from a copy taken under the lock, so callbacks
                // registered during delivery join the next run's list instead.
                for (Consumer<Result> next : callbacks) main.post(() -> next.accept(result));
            }
        });
    }

    /**
     * Package-visible entry that accepts any Source; the gate keeps direct calls and worker runs
     * from downloading at the same time.
     */
    void sync(Source source) throws Exception {
        synchronized (syncGate) {
            download(source);
        }
    }

    private void download(Source source) throws Exception {
        Snapshot current = snapshot;
        // The ETag comes from the held revision, e.g. revision 42 sends "role-content-42"
        // including the quote marks; revision 0 sends no If-None-Match header.
        String etag = current.revision > 0 ? "\"role-content-" + current.revision + "\"" : null;
        byte[] manifestBytes = source.fetch("/api/client/role-content/manifest", etag);
        // A null body means the server answered 304 Not Modified, so the held snapshot stays.
        if (manifestBytes == null) return;
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        long revision = manifest.getLong("revision");
        String hash = manifest.getString("sha256");
        // Rejects an unknown schema, a revision older than the held one and a hash that is not 64
        // hex characters.
        if (manifest.getInt("schemaVersion") != 1 || revision < current.revision || !hash.matches("[a-fA-F0-9]{64}")) {
            throw new IOException("Invalid manifest");
        }
        // The same revision with a different hash means the content changed under an unchanged
        // revision, which is treated as an error rather than a reason to download.
        if (revision == current.revision) {
            if (!current.hash.equalsIgnoreCase(hash)) throw new IOException("Revision changed");
            return;
        }
        String bundleUrl = manifest.getString("bundleUrl");
        // The bundle path must be exactly the release path for the announced revision, e.g.
        // revision 43 allows only /api/client/role-content/releases/43.
        if (!bundleUrl.equals("/api/client/role-content/releases/" + revision)) {
            throw new IOException("Invalid release path");
        }
        byte[] bytes = source.fetch(bundleUrl, null);
        // The bundle must hash to the manifest's sha256 and carry the same revision before
        // anything is written.
        Snapshot next = parse(bytes, hash);
        if (next.revision != revision) throw new IOException("Revision mismatch");
        File pending = new File(file.getPath() + ".pending");
        try {
            // Bytes are written and forced to disk in a side file first, then moved over the live
            // file in one atomic step, so a crash leaves the old or the new bundle rather than a
            // partial one.
            try (FileOutputStream output = new FileOutputStream(pending)) {
                output.write(bytes);
                output.getFD().sync();
            }
            Files.move(
                    pending.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } finally {
            // Removes the side file when writing or the move failed; after a successful move it no
            // longer exists.
            if (pending.exists()) pending.delete();
        }
        // The snapshot changes only after the file is persisted, so memory never runs ahead of
        // what the next start will load.
        snapshot = next;
        for (Runnable callback : changedListeners) {
            main.post(() -> {
                // Membership is rechecked when the post runs, so an observer removed after posting
                // is not called.
                if (changedListeners.contains(callback)) callback.run();
            });
        }
    }

    /**
     * expectedHash is null for the saved and seed files, which skips only the checksum; all
     * structural rules still apply.
     */
    static Snapshot parse(byte[] bytes, String expectedHash) throws Exception {
        if (bytes == null || bytes.length > MAX_BUNDLE) throw new IOException("Invalid bundle size");
        String hash = hash(bytes);
        if (expectedHash != null && !hash.equalsIgnoreCase(expectedHash)) {
            throw new IOException("Bundle checksum mismatch");
        }
        JSONObject bundle = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        long revision = bundle.getLong("revision");
        if (bundle.getInt("schemaVersion") != 1 || revision < 0) throw new IOException("Invalid schema");
        JSONArray roleArray = bundle.getJSONArray("roles");
        Set<String> roles = new HashSet<>();
        for (int i = 0; i < roleArray.length(); i++) {
            String id = roleArray.getJSONObject(i).getString("id");
            // Each role id must be one of UserRoleLibrary.IDS and appear once; a duplicate is
            // rejected rather than merged.
            if (!Arrays.asList(UserRoleLibrary.IDS).contains(id) || !roles.add(id)) {
                throw new IOException("Invalid role");
            }
        }
        // Exactly four distinct roles are required.
        if (roles.size() != 4) throw new IOException("Missing roles");
        JSONArray documentArray = bundle.getJSONArray("documents");
        if (documentArray.length() > 1000) throw new IOException("Too many documents");
        // ids and paths catch duplicates across the whole bundle. A path key lower-cases
        // role/fileName and inserts knowledge/ only for knowledge documents, so personal and
        // capability names share one namespace per role: "A.md" and "a.md" there collide, while a
        // knowledge "a.md" does not.
        Set<String> ids = new HashSet<>();
        Set<String> paths = new HashSet<>();
        List<Doc> documents = new ArrayList<>();
        for (int i = 0; i < documentArray.length(); i++) {
            JSONObject document = documentArray.getJSONObject(i);
            // The Doc constructor throws on a missing field or a non-boolean flag, which fails the
            // whole bundle.
            Doc parsed = new Doc(document);
            // The UTF-8 encoding drives the size cap as well as the byteLength and checksum
            // comparisons.
            byte[] contentBytes = parsed.content.getBytes(StandardCharsets.UTF_8);
            // Per-document rules: a unique id of 1–100 letters, digits, underscores or hyphens; a
            // role from this bundle; one of three categories; a file name of at most 120
            // characters ending in .md in any case, with no slash, backslash, colon, control
            // character or ".."; a non-blank title of at most 120; a unique path key; and content
            // of at most 2 MiB whose byte length and SHA-256 match the declared values.
            if (!parsed.id.matches("[A-Za-z0-9_-]{1,100}") || !ids.add(parsed.id)
                    || !roles.contains(parsed.role)
                    || !Arrays.asList("personal", "capability", "knowledge")
                    .contains(parsed.category)
                    || parsed.fileName.length() > 120
                    || !parsed.fileName.toLowerCase(Locale.ROOT).endsWith(".md")
                    || parsed.fileName.matches(".*[/\\\\:\\p{Cntrl}].*")
                    || parsed.fileName.contains("..")
                    || parsed.title.trim().isEmpty()
                    || parsed.title.length() > 120
                    || !paths.add((parsed.role + "/" + (
                    "knowledge".equals(parsed.category) ? "knowledge/" : ""
            ) + parsed.fileName).toLowerCase(Locale.ROOT))
                    || contentBytes.length > 2 * 1024 * 1024
                    || document.getLong("byteLength") != contentBytes.length
                    || !hash(contentBytes).equalsIgnoreCase(document.getString("sha256"))) {
                throw new IOException("Invalid document");
            }
            // True only for the two personal template file names.
            boolean template = parsed.fileName.equals("角色档案.md")
                    || parsed.fileName.equals("我的习惯.md");
            // Personal category and template name must coincide in both directions, and the third
            // reserved name is refused in every category.
            if (parsed.category.equals("personal") != template
                    || parsed.fileName.equals("我的话术.md")) {
                throw new IOException("Invalid ownership");
            }
            // A display group is optional; when set it must be personal, and only on capability
            // documents.
            if (!parsed.displayGroup.isEmpty()
                    && (!parsed.displayGroup.equals("personal")
                    || !parsed.category.equals("capability"))) {
                throw new IOException("Invalid display group");
            }
            // A deleted-template marker is valid only on a template with empty content that is not
            // client-visible.
            if (parsed.templateDeleted && (!template || !parsed.content.isEmpty() || parsed.clientVisible)) {
                throw new IOException("Invalid deleted template marker");
            }
            documents.add(parsed);
        }
        // Every role must ship both personal templates.
        for (String role : roles) {
            for (String profile : new String[]{
                    "角色档案.md", "我的习惯.md"
            }) {
                if (documents.stream().noneMatch(document -> document.role.equals(role)
                        && document.category.equals("personal")
                        && document.fileName.equals(profile))) {
                    throw new IOException("Missing templates");
                }
            }
        }
        // publishedAt must carry an offset because Snapshot's constructor parses it; a failure
        // there also rejects the bundle.
        return new Snapshot(revision, hash, documents, bundle.getString("publishedAt"));
    }

    /**
     * Produces lowercase hex SHA-256, 64 characters; comparisons elsewhere ignore case, so
     * uppercase server hashes still match.
     */
    static String hash(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return out.toString();
    }

    /**
     * Reads the whole stream into memory and fails as soon as the running total would exceed max;
     * exactly max bytes is allowed.
     */
    private static byte[] read(InputStream input, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (output.size() + read > max) throw new IOException("Response too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    interface Source {
        /**
         * download treats a null return as not modified; the bundle fetch passes no etag, and a
         * null there fails in parse.
         */
        byte[] fetch(String path, String etag) throws Exception;
    }

    static final class Snapshot {
        final long revision;
        final String hash;
        /**
         * Calendar day of publishedAt in Asia/Shanghai time as yyyyMMdd; since that zone is UTC+8,
         * a 20:00 UTC publication falls on the next day there.
         */
        final String versionDate;
        final String publishedAt;
        final List<Doc> documents;

        Snapshot(long revision, String hash, List<Doc> docs, String published) {
            this.revision = revision;
            this.hash = hash;
            publishedAt = published;
            versionDate = OffsetDateTime.parse(published)
                    .atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
                    .format(DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT));
            // The list is copied and wrapped, so later changes to the caller's list don't reach
            // the snapshot.
            documents = Collections.unmodifiableList(new ArrayList<>(docs));
        }

        /**
         * Returns a new list of matches sorted by order; List.sort is stable, so equal orders keep
         * bundle order.
         */
        List<Doc> list(String role, String category) {
            List<Doc> result = new ArrayList<>();
            for (Doc document : documents) {
                if (document.role.equals(role) && document.category.equals(category)) result.add(document);
            }
            result.sort(Comparator.comparingInt(document -> document.order));
            return result;
        }

        /**
         * Linear search with an exact, case-sensitive file name; returns null when nothing
         * matches.
         */
        Doc find(String role, String category, String fileName) {
            for (Doc document : documents) {
                if (document.role.equals(role) && document.category.equals(category)
                        && document.fileName.equals(fileName)) return document;
            }
            return null;
        }
    }

    static final class Doc {
        final String id;
        final String role;
        final String category;
        final String fileName;
        final String title;
        final String content;
        final int order;
        final boolean clientVisible;
        final boolean templateDeleted;
        final boolean enabled;
        final String displayGroup;

        Doc(JSONObject object) throws Exception {
            id = object.getString("id");
            role = object.getString("roleId");
            category = object.getString("category");
            fileName = object.getString("fileName");
            title = object.getString("title");
            content = object.getString("content");
            order = object.getInt("order");
            clientVisible = flag(object, "clientVisible", true);
            templateDeleted = flag(object, "templateDeleted", false);
            enabled = flag(object, "enabled", true);
            // A missing or JSON-null displayGroup becomes the empty string.
            displayGroup = object.isNull("displayGroup")
                    ? "" : object.getString("displayGroup");
        }

        /**
         * A missing key gives the fallback; a present value that is not a JSON boolean, including
         * null or the string "true", throws.
         */
        private static boolean flag(JSONObject object, String name, boolean fallback)
                throws IOException {
            if (!object.has(name)) return fallback;
            Object value = object.opt(name);
            if (!(value instanceof Boolean)) throw new IOException("Invalid " + name);
            return (Boolean) value;
        }
    }

    static final class Result {
        final boolean succeeded;
        final boolean changed;
        final long revision;

        Result(boolean succeeded, boolean changed, long revision) {
            this.succeeded = succeeded;
            this.changed = changed;
            this.revision = revision;
        }
    }

    private static final class HttpSource implements Source {
        final String base;

        /**
         * Trailing slashes are stripped so paths starting with / join without a double slash.
         */
        HttpSource(String baseUrl) {base = baseUrl.replaceAll("/+$", "");}

        @Override
        public byte[] fetch(String path, String etag) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            try {
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(12000);
                // Redirects are not followed, so any 3xx other than 304 ends as an HTTP error
                // below.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                if (etag != null) connection.setRequestProperty("If-None-Match", etag);
                int status = connection.getResponseCode();
                if (status == 304) return null;
                if (status != 200) throw new IOException("HTTP " + status);
                try (InputStream input = connection.getInputStream()) {
                    // Manifest responses are capped at 8 KiB and bundle responses at MAX_BUNDLE.
                    return read(input, path.endsWith("manifest") ? 8192 : (int) MAX_BUNDLE);
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
