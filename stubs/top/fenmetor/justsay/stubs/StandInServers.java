/*
 * STAND-IN, NOT THE REAL SERVERS. A small local replacement for the app's servers, for tests and
 * local runs only: it answers on 127.0.0.1:443 (https and wss) for the six hosts the code names,
 * which stubs/hosts maps to this machine; its certificate is made at build time (pom.xml).
 * It answers only the requests the client code makes, with answers that pass the client's checks.
 * Sign-in is approved for one stand-in account without WeChat, orders always stay unpaid, speech
 * text is computed from the audio received and the AI reply from the request's own text.
 */
package top.fenmetor.justsay.stubs;

import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServers extends Dispatcher {
    private static final String USER = "u-standin-1";
    private static final String APP_ID = "wxstandin00000001";
    private static final String CALLBACK = "https://api.sample-app.example/api/client/auth/wechat/callback";
    private static final String GLOBAL = "justsay.stand-in";
    private static final long DAY = 86_400_000L;
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter
            .ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static StandInServers running;

    private MockWebServer server;
    private final byte[] bundle;
    private final long bundleRevision;
    private final JSONObject release;
    private final byte[] installer;
    private String currentVersion;
    private String minimumVersion;
    // The one stand-in account: its tier, balance and clock-based expiry.
    private final String tierId = "free";
    /**
     * Nothing in this class assigns this field, and tierId stays "free", so account and envelope
     * report a free, inactive membership for the whole run. Orders are only recorded as Unpaid and
     * never change the account, as a paid order would.
     */
    private long expiresAtMs;
    private int points = -1;
    private int voiceSeconds;
    private long updatedAt;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> refreshTokens = new HashMap<>();
    private final Map<String, JSONObject> logins = new HashMap<>();
    private final Map<String, JSONObject> receipts = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, JSONObject> personalData = new LinkedHashMap<>();
    private final Map<String, JSONObject> library = new LinkedHashMap<>();
    private final List<JSONObject> logs = new ArrayList<>();
    private long revisions;

    private static final class Session {
        final String device;
        String access;
        String refresh;
        long expires;
        String ended;

        Session(String device) { this.device = device; }
    }

    private static final class Refusal extends RuntimeException {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** Starts the stand-in in this JVM once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (running != null) return;
        // A Robolectric sandbox has its own copy of this class; one started by another sandbox is
        // closed so this one can take the port.
        Object other = System.getProperties().get(GLOBAL);
        if (other instanceof AutoCloseable) ((AutoCloseable) other).close();
        StandInServers stand = new StandInServers(
                Paths.get(System.getProperty("jdk.net.hosts.file")).getParent());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream input = Files.newInputStream(Paths.get(
                System.getProperty("javax.net.ssl.trustStore")).resolveSibling("server.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        // Another JVM on this machine may hold the port for a while (a test run or the start command).
        for (long end = System.currentTimeMillis() + 180_000; ; Thread.sleep(500)) {
            stand.server = new MockWebServer();
            stand.server.useHttps(tls.getSocketFactory(), false);
            stand.server.setDispatcher(stand);
            try {
                stand.server.start(InetAddress.getByName("127.0.0.1"), 443);
                break;
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) throw busy;
            }
        }
        System.getProperties().put(GLOBAL, stand.server);
        running = stand;
    }

    public static synchronized void stop() throws Exception {
        if (running == null) return;
        running.server.shutdown();
        System.getProperties().remove(GLOBAL);
        running = null;
    }

    /** The version policy served from now on; a null minimum enforces none. */
    public static void versionPolicy(String current, String minimum) throws Exception {
        start();
        synchronized (running) {
            running.currentVersion = current;
            running.minimumVersion = minimum;
        }
    }

    /** The stand-in account signs in on another device, which replaces every earlier session. */
    public static void signInElsewhere() throws Exception {
        start();
        synchronized (running) {
            running.signIn("android_elsewhere_" + UUID.randomUUID().toString().replace("-", ""));
        }
    }

    private StandInServers(Path dir) throws Exception {
        JSONObject content = new JSONObject(read(dir.resolve("role-content.json")));
        JSONArray documents = content.getJSONArray("documents");
        for (int i = 0; i < documents.length(); i++) {
            byte[] text = documents.getJSONObject(i).getString("content").getBytes(StandardCharsets.UTF_8);
            documents.getJSONObject(i).put("byteLength", text.length).put("sha256", sha256(text));
        }
        bundle = content.toString().getBytes(StandardCharsets.UTF_8);
        bundleRevision = content.getLong("revision");
        release = new JSONObject(read(dir.resolve("release.json")));
        installer = Files.readAllBytes(dir.resolve(release.getString("installer")));
        currentVersion = release.getString("version");
        minimumVersion = release.isNull("minimumSupportedVersion") ? null
                : release.getString("minimumSupportedVersion");
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        long now = System.currentTimeMillis();
        try {
            String host = String.valueOf(request.getHeader("Host")).replaceFirst(":\\d+$", "");
            HttpUrl url = request.getRequestUrl();
            String route = host + " " + request.getMethod() + " " + url.encodedPath();
            JSONObject body = request.getBodySize() > 0 && !route.endsWith("/api/client/asr")
                    ? new JSONObject(request.getBody().readUtf8()) : new JSONObject();
            if (route.startsWith("api.voice-client.example ")) return api(route.substring(25), request, url, body, now);
            if (route.startsWith("api.content-sync.example GET /api/client/role-content/")) return content(url, request);
            if (route.equals("api.voice-app.example GET /api/client/version-policy")) return policy(url);
            if (route.equals("api.updates.example GET /api/releases/current")
                    && "Android".equals(url.queryParameter("platform"))) {
                return json(200, new JSONObject().put("platform", "Android")
                        .put("version", release.getString("version")).put("build", release.getLong("build"))
                        .put("fileSize", installer.length).put("sha256", sha256(installer))
                        .put("downloadUrl", "https://download.vendor.example/android/installer")
                        .put("releaseNotes", release.optString("releaseNotes")));
            }
            if (route.equals("download.vendor.example GET /android/installer")) {
                return dated(new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                        .setBody(new Buffer().write(installer)));
            }
            if (route.equals("api.sample-app.example GET /api/client/auth/wechat/callback")) {
                boolean known = logins.containsKey(String.valueOf(url.queryParameter("state")));
                return dated(new MockResponse().setResponseCode(known ? 200 : 400)
                        .setHeader("Content-Type", "text/html; charset=utf-8")
                        .setBody(known ? "<p>登录成功，请返回直接说</p>" : "<p>登录会话无效</p>"));
            }
            throw new Refusal(404, "NOT_FOUND", "接口不存在");
        } catch (Refusal refusal) {
            return json(refusal.status, error(refusal.code, refusal.getMessage()));
        } catch (Exception malformed) {
            return json(400, error("BAD_REQUEST", "请求格式错误"));
        }
    }

    private MockResponse api(String route, RecordedRequest request, HttpUrl url, JSONObject body,
                             long now) throws Exception {
        switch (route) {
            case "GET /api/client/config":
                return json(200, new JSONObject().put("asr", new JSONObject().put("enabled", true)
                        .put("hasApiKey", true).put("model", "本地替身识别（按音频时长与音量出字）")
                        .put("resourceId", "stand-in")));
            case "GET /api/client/auth/providers":
                return json(200, new JSONObject().put("providers", new JSONArray()
                        .put(new JSONObject().put("id", "wechat_qr").put("enabled", true))
                        .put(new JSONObject().put("id", "wechat_android").put("enabled", true))));
            case "GET /api/client/auth/android/config":
                return json(200, new JSONObject().put("appId", APP_ID));
            case "POST /api/client/auth/wechat/login-sessions":
            case "POST /api/client/auth/android/login-sessions": {
                String state = UUID.randomUUID().toString().replace("-", "");
                // Approved at once for the stand-in account: there is no WeChat here.
                logins.put(state, new JSONObject().put("device", body.getString("deviceId"))
                        .put("expires", now + 300_000));
                return json(200, new JSONObject().put("state", state).put("loginSessionId", state)
                        .put("appId", APP_ID).put("expiresInSeconds", 300)
                        .put("authorizationUrl", "https://open.weixin.qq.com/connect/qrconnect?appid=" + APP_ID
                                + "&redirect_uri=" + URLEncoder.encode(CALLBACK, "UTF-8")
                                + "&response_type=code&scope=snsapi_login&state=" + state));
            }
            case "POST /api/client/auth/android/callback": {
                // Only the state is looked up, and the code merely has to be non-empty. Nothing is
                // exchanged with WeChat, whereas WeChat's OAuth flow has the server trade the code
                // with WeChat's API before a login counts. So any non-empty code for a known state
                // is approved here.
                if (!logins.containsKey(body.getString("state")) || body.optString("code").isEmpty()) {
                    throw new Refusal(400, "LOGIN_SESSION_INVALID", "微信授权无效，请重新登录");
                }
                return json(200, new JSONObject().put("status", "approved"));
            }
            case "POST /api/client/auth/refresh": {
                Session session = refreshTokens.remove(body.getString("refreshToken"));
                if (session == null) {
                    throw new Refusal(401, "REFRESH_TOKEN_INVALID", "当前登录已失效，请重新登录。");
                }
                if (session.ended != null) throw ended(session);
                sessions.remove(session.access);
                return json(200, credentials(issue(session, now)));
            }
            case "POST /api/client/auth/logout": {
                Session session = sessions.get(bearer(request));
                if (session != null && session.ended == null) {
                    session.ended = "SESSION_REVOKED";
                    refreshTokens.remove(session.refresh);
                }
                return json(200, new JSONObject());
            }
            default:
                break;
        }
        if (route.startsWith("GET /api/client/auth/wechat/login-sessions/")) {
            JSONObject login = logins.get(url.pathSegments().get(5));
            if (login == null || login.getLong("expires") < now) {
                throw new Refusal(404, "LOGIN_SESSION_EXPIRED", "二维码已失效，请重新获取");
            }
            logins.remove(url.pathSegments().get(5));
            return json(200, credentials(signIn(login.getString("device"))).put("status", "completed"));
        }
        if (route.endsWith("/api/client/asr/stream")) {
            authorize(request, now);
            if (points < plans().getInt("directSayPoints")) {
                throw new Refusal(402, "INSUFFICIENT_POINTS", "积分不足，请补充额度后重试");
            }
            return new MockResponse().withWebSocketUpgrade(new Listener());
        }
        authorize(request, now);
        switch (route) {
            case "POST /api/client/activity":
                return json(200, new JSONObject().put("serverTimeMs", now));
            case "GET /api/client/billing/plans":
                return json(200, new JSONObject().put("plans", plans()).put("vipTiers", tiers()));
            case "GET /api/client/billing/account":
                return json(200, account(now));
            case "GET /api/client/billing/entitlements":
            case "GET /api/client/billing/summary":
                return json(200, envelope(now));
            case "GET /api/client/billing/addon-packs":
                return json(200, new JSONObject().put("packs", packs()));
            case "POST /api/client/billing/addon-orders":
            case "POST /api/client/billing/orders": {
                JSONObject item = route.contains("addon") ? find(packs(), body.getString("packId"))
                        : sellable(body.getString("planId"), body.optString("cycle"));
                if (item == null) throw new Refusal(400, "ITEM_UNAVAILABLE", "所选套餐暂不可购买");
                String id = "ord_" + UUID.randomUUID().toString().replace("-", "");
                JSONObject order = new JSONObject().put("orderId", id).put("itemId", item.getString("id"))
                        .put("cycle", item.optString("cycle", "addon")).put("amountFen", item.getInt("priceFen"))
                        .put("paymentMethod", body.optString("paymentMethod", "wxpay"))
                        .put("status", "Unpaid").put("grantStatus", "None").put("createdAt", iso(now));
                orders.put(id, order);
                return json(200, new JSONObject(order.toString()));
            }
            case "POST /api/client/billing/voice-settlements":
                return json(200, charge(body.getString("requestId"), "direct_say",
                        body.getInt("voiceSeconds"), true, now));
            case "POST /api/client/billing/reserve":
                return json(200, charge(body.getString("requestId"), body.getString("kind"),
                        body.getInt("voiceSeconds"), false, now));
            case "POST /api/client/billing/complete":
                return json(200, complete(body.getString("requestId"), body.getBoolean("succeeded"), now));
            case "POST /api/client/ai-capability-logs":
                logs.add(0, body.put("id", "log_" + (logs.size() + 1)).put("createdAt", iso(now)));
                return json(200, new JSONObject().put("id", body.getString("id")));
            case "GET /api/client/ai-capability-logs": {
                JSONArray items = new JSONArray();
                int limit = Math.max(1, Math.min(200, Integer.parseInt(url.queryParameter("limit"))));
                for (JSONObject log : logs.subList(0, Math.min(limit, logs.size()))) items.put(log);
                return json(200, new JSONObject().put("items", items));
            }
            case "POST /api/client/ai/help-say":
                return json(200, helpSay(body));
            case "POST /api/client/asr":
                return json(200, recognize(request.getBody().readByteArray(), request.getHeader("Content-Type")));
            case "GET /api/client/personal-data":
                return json(200, new JSONObject().put("entries", new JSONArray(personalData.values())));
            case "PUT /api/client/personal-data": {
                JSONObject entry = put(personalData, body.getString("key"), body.getLong("expectedRevision"),
                        body.getBoolean("deleted"), body.getString("value"));
                if (entry == null) throw new Refusal(409, "REVISION_CONFLICT", "资料已在其他设备更新，请稍后重试");
                return json(200, new JSONObject().put("key", entry.getString("key"))
                        .put("revision", entry.getLong("revision")));
            }
            case "GET /api/client/user-library":
                return json(200, new JSONObject().put("entries", new JSONArray(library.values())));
            case "PUT /api/client/user-library": {
                // Each entry is applied only on its current revision; the answer holds the current
                // entry for every key sent, applied or not.
                JSONArray sent = body.getJSONArray("entries");
                JSONArray answer = new JSONArray();
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject entry = sent.getJSONObject(i);
                    put(library, entry.getString("key"), entry.getLong("baseRevision"),
                            entry.getBoolean("deleted"), entry.getString("value"));
                    if (library.containsKey(entry.getString("key"))) answer.put(library.get(entry.getString("key")));
                }
                return json(200, new JSONObject().put("entries", answer));
            }
            default:
                break;
        }
        if (route.matches("POST /api/client/billing/orders/[^/]+/(payment|query)")) {
            JSONObject order = orders.get(url.pathSegments().get(4));
            if (order == null) throw new Refusal(404, "ORDER_NOT_FOUND", "订单不存在");
            if (route.endsWith("/query")) return json(200, new JSONObject(order.toString()).put("paid", false));
            String method = body.optString("paymentMethod", order.getString("paymentMethod"));
            // Alipay is paid on a page the system browser opens; nothing is ever paid here.
            if ("alipay".equals(method)) {
                return json(200, new JSONObject().put("orderId", order.getString("orderId")).put("paymentMethod", method)
                        .put("payUrl", "https://api.voice-client.example/pay/alipay?orderId=" + order.getString("orderId")));
            }
            // Payment parameters in the shape the WeChat Pay SDK takes.
            String nonce = UUID.randomUUID().toString().replace("-", "");
            String stamp = Long.toString(now / 1000);
            String prepay = "wx_prepay_" + order.getString("orderId").substring(4);
            // WeChat Pay's own app payment signature is made with the merchant's secret key. This
            // sign is a bare SHA-256 of appId, prepayId, nonce and timestamp with no key. The
            // parameters therefore only have the shape the WeChat Pay SDK takes, and WeChat Pay
            // itself would not accept them.
            return json(200, new JSONObject().put("orderId", order.getString("orderId"))
                    .put("paymentMethod", method)
                    .put("appId", APP_ID).put("partnerId", "1900000109").put("prepayId", prepay)
                    .put("packageValue", "Sign=WXPay").put("nonceStr", nonce).put("timeStamp", stamp)
                    .put("sign", sha256((APP_ID + prepay + nonce + stamp).getBytes(StandardCharsets.UTF_8))
                            .toUpperCase(Locale.ROOT)));
        }
        throw new Refusal(404, "NOT_FOUND", "接口不存在");
    }

    /** Role content from stubs/role-content.json; the ETag carries the revision. */
    private MockResponse content(HttpUrl url, RecordedRequest request) throws Exception {
        String etag = "\"role-content-" + bundleRevision + "\"";
        if (url.encodedPath().endsWith("/manifest")) {
            if (etag.equals(request.getHeader("If-None-Match"))) {
                return dated(new MockResponse().setResponseCode(304).setHeader("ETag", etag));
            }
            return json(200, new JSONObject().put("schemaVersion", 1).put("revision", bundleRevision)
                    .put("sha256", sha256(bundle)).put("bundleUrl", "/api/client/role-content/releases/" + bundleRevision))
                    .setHeader("ETag", etag);
        }
        if (!url.encodedPath().equals("/api/client/role-content/releases/" + bundleRevision)) {
            throw new Refusal(404, "NOT_FOUND", "资料版本不存在");
        }
        return dated(new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setHeader("ETag", etag).setBody(new Buffer().write(bundle)));
    }

    private MockResponse policy(HttpUrl url) throws Exception {
        String client = String.valueOf(url.queryParameter("clientVersion"));
        if (!"Android".equals(url.queryParameter("platform"))) throw new Refusal(404, "NO_POLICY", "暂无有效版本策略");
        if (!client.matches("\\d{1,9}\\.\\d{1,9}\\.\\d{1,9}")) throw new Refusal(400, "BAD_VERSION", "版本号无效");
        return json(200, new JSONObject().put("platform", "Android").put("clientVersion", client)
                .put("currentVersion", currentVersion)
                .put("minimumSupportedVersion", minimumVersion == null ? JSONObject.NULL : minimumVersion)
                .put("forceUpdate", minimumVersion != null && compare(client, minimumVersion) < 0)
                .put("releaseNotes", release.optString("releaseNotes")));
    }

    private static int compare(String left, String right) {
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        for (int i = 0; i < 3; i++) {
            int result = Long.compare(Long.parseLong(a[i]), Long.parseLong(b[i]));
            if (result != 0) return result;
        }
        return 0;
    }

    /** A new sign-in replaces the account's earlier sessions: on another device as SESSION_REPLACED. */
    private Session signIn(String device) throws Exception {
        long now = System.currentTimeMillis();
        if (points < 0) {
            JSONObject tier = find(tiers(), tierId);
            points = tier.getInt("monthlyPoints");
            voiceSeconds = tier.getInt("monthlyMinutes") * 60;
            updatedAt = now;
        }
        for (Session old : sessions.values()) {
            if (old.ended == null) old.ended = old.device.equals(device) ? "SESSION_REVOKED" : "SESSION_REPLACED";
        }
        return issue(new Session(device), now);
    }

    private Session issue(Session session, long now) {
        session.access = "at_" + UUID.randomUUID().toString().replace("-", "");
        session.refresh = "rt_" + UUID.randomUUID().toString().replace("-", "");
        session.expires = now + 15 * 60_000L;
        sessions.put(session.access, session);
        refreshTokens.put(session.refresh, session);
        return session;
    }

    private JSONObject credentials(Session session) throws Exception {
        return new JSONObject().put("accessToken", session.access).put("refreshToken", session.refresh)
                .put("accessTokenExpiresAt", iso(session.expires))
                .put("user", new JSONObject().put("userId", USER).put("displayName", "替身体验用户")
                        .put("avatarUrl", ""));
    }

    private static String bearer(RecordedRequest request) {
        return String.valueOf(request.getHeader("Authorization")).replaceFirst("^Bearer ", "");
    }

    private void authorize(RecordedRequest request, long now) {
        Session session = sessions.get(bearer(request));
        if (session == null) throw new Refusal(401, "UNAUTHORIZED", "请先登录");
        if (session.ended != null) throw ended(session);
        if (session.expires <= now) throw new Refusal(401, "TOKEN_EXPIRED", "登录已过期");
    }

    private static Refusal ended(Session session) {
        return new Refusal(401, session.ended, "SESSION_REPLACED".equals(session.ended)
                ? "当前账号已在其他手机登录，请重新登录。" : "当前登录已失效，请重新登录。");
    }

    private static JSONObject plans() throws Exception {
        return new JSONObject().put("directSayPoints", 1).put("helpSayPoints", 2);
    }

    private static JSONArray tiers() throws Exception {
        return new JSONArray()
                .put(tier("free", "免费版", "free", 0, 100, 30, 0, 0))
                .put(tier("vip_month", "会员月卡", "month", 1990, 2000, 600, 1, 1))
                .put(tier("vip_year", "会员年卡", "year", 19900, 2000, 600, 12, 2))
                .put(tier("vip_lifetime", "终身会员", "lifetime", 49900, 3000, 900, 0, 3));
    }

    private static JSONObject tier(String id, String name, String cycle, int price, int points,
                                   int minutes, int months, int sort) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("cycle", cycle).put("priceFen", price)
                .put("monthlyPoints", points).put("monthlyMinutes", minutes).put("enabled", true)
                .put("validityMonths", months).put("sortOrder", sort).put("directSayEnabled", true)
                .put("helpSayEnabled", true).put("avatarEnabled", true);
    }

    private static JSONArray packs() throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("id", "points_500").put("name", "500 积分").put("points", 500)
                        .put("voiceSeconds", 0).put("priceFen", 990))
                .put(new JSONObject().put("id", "voice_60m").put("name", "60 分钟语音").put("points", 0)
                        .put("voiceSeconds", 3600).put("priceFen", 990));
    }

    private static JSONObject find(JSONArray items, String id) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (id.equals(items.getJSONObject(i).getString("id"))) return items.getJSONObject(i);
        }
        return null;
    }

    /** A tier id, or the legacy "plus" with its cycle; only a sellable tier can be ordered. */
    private static JSONObject sellable(String planId, String cycle) throws Exception {
        JSONArray tiers = tiers();
        for (int i = 0; i < tiers.length(); i++) {
            JSONObject tier = tiers.getJSONObject(i);
            if ((planId.equals(tier.getString("id")) || "plus".equals(planId) && cycle.equals(tier.getString("cycle")))
                    && tier.getInt("priceFen") > 0 && !"free".equals(tier.getString("cycle"))) return tier;
        }
        return null;
    }

    private JSONObject account(long now) throws Exception {
        JSONObject tier = find(tiers(), tierId);
        boolean lifetime = "lifetime".equals(tier.getString("cycle"));
        boolean active = !"free".equals(tierId) && (lifetime || expiresAtMs > now);
        return new JSONObject().put("userId", USER).put("tierId", tierId).put("tierName", tier.getString("name"))
                .put("planId", tierId).put("plan", active ? "plus" : "basic").put("lifetimeVip", active && lifetime)
                .put("permanentPlus", false).put("points", points).put("voiceSeconds", voiceSeconds)
                .put("pointsUnlimited", false).put("voiceSecondsUnlimited", false).put("tierVoiceUnlimited", false)
                .put("directSayEnabled", tier.getBoolean("directSayEnabled"))
                .put("helpSayEnabled", tier.getBoolean("helpSayEnabled"))
                .put("avatarEnabled", tier.getBoolean("avatarEnabled"))
                .put("expiresAt", active && !lifetime ? iso(expiresAtMs) : JSONObject.NULL).put("updatedAt", iso(updatedAt));
    }

    /** The entitlement envelope MembershipRepository checks, computed from the account and the clock. */
    private JSONObject envelope(long now) throws Exception {
        JSONObject account = account(now);
        boolean active = "plus".equals(account.getString("plan"));
        boolean lifetime = account.getBoolean("lifetimeVip");
        boolean timed = active && !lifetime;
        return new JSONObject().put("requestId", UUID.randomUUID().toString()).put("account", account)
                .put("entitlements", new JSONObject().put("userId", USER).put("policyVersion", 1)
                        .put("serverTimeMs", now).put("refreshAfterMs", now + 30_000)
                        .put("offlineValidUntilMs", timed ? Math.min(now + DAY, expiresAtMs) : now + DAY)
                        .put("membershipActive", active).put("lifetime", lifetime).put("status", active ? "active" : "free")
                        .put("watermarkFreeExport", active).put("customizeChatBackground", active && lifetime)
                        .put("avatarEnabled", account.getBoolean("avatarEnabled"))
                        .put("expiresAtMs", timed ? expiresAtMs : JSONObject.NULL));
    }

    /**
     * Charges once per requestId (a repeat gets the stored receipt). A settlement is final; a
     * reservation holds the charge until complete settles or releases it. 402 when the balance
     * cannot cover it.
     */
    private JSONObject charge(String requestId, String kind, int seconds, boolean settle, long now) throws Exception {
        JSONObject known = receipts.get(requestId);
        if (known != null) return new JSONObject(known.toString());
        int cost = plans().getInt("direct_say".equals(kind) ? "directSayPoints" : "helpSayPoints");
        if (points < cost) throw new Refusal(402, "INSUFFICIENT_POINTS", "积分不足，请补充额度后重试");
        if (voiceSeconds < seconds) throw new Refusal(402, "INSUFFICIENT_VOICE", "语音时长不足，请补充额度后重试");
        points -= cost;
        voiceSeconds -= Math.max(0, seconds);
        updatedAt = now;
        JSONObject receipt = new JSONObject().put("userId", USER).put("requestId", requestId).put("kind", kind)
                .put("status", settle ? "Settled" : "Reserved").put("pointsUsed", cost)
                .put("voiceSecondsUsed", Math.max(0, seconds)).put("remainingPoints", points)
                .put("remainingVoiceSeconds", voiceSeconds).put("createdAt", iso(now));
        receipts.put(requestId, receipt);
        return new JSONObject(receipt.toString());
    }

    private JSONObject complete(String requestId, boolean succeeded, long now) throws Exception {
        JSONObject receipt = receipts.get(requestId);
        if (receipt == null) throw new Refusal(404, "RESERVATION_NOT_FOUND", "预留记录不存在");
        if ("Reserved".equals(receipt.getString("status"))) {
            if (!succeeded) {
                points += receipt.getInt("pointsUsed");
                voiceSeconds += receipt.getInt("voiceSecondsUsed");
                updatedAt = now;
            }
            receipt.put("status", succeeded ? "Settled" : "Released").put("remainingPoints", points)
                    .put("remainingVoiceSeconds", voiceSeconds);
        }
        return new JSONObject(receipt.toString());
    }

    /** Stores an entry only on its current revision (0 for a new key); null when stale. */
    private JSONObject put(Map<String, JSONObject> store, String key, long expected, boolean deleted,
                           String value) throws Exception {
        JSONObject current = store.get(key);
        if (key.isEmpty() || expected != (current == null ? 0 : current.getLong("revision"))) return null;
        JSONObject entry = new JSONObject().put("key", key).put("revision", ++revisions)
                .put("deleted", deleted).put("value", value);
        store.put(key, entry);
        return entry;
    }

    /** The reply is written from the spoken instruction and the last line of the chat on screen. */
    private JSONObject helpSay(JSONObject body) throws Exception {
        String instruction = body.optString("instruction").trim();
        String[] lines = body.getJSONObject("context").optString("screenText").trim().split("\\s*\\n\\s*");
        String last = lines[lines.length - 1];
        if (last.isEmpty() && body.optString("screenImageBase64").isEmpty()) {
            throw new Refusal(400, "CONTEXT_EMPTY", "没有读取到聊天内容");
        }
        String reply = (last.isEmpty() ? "看了您发来的截图"
                : "您说“" + (last.length() > 40 ? last.substring(0, 40) + "…" : last) + "”") + "，"
                + (instruction.isEmpty() ? "我这边收到了，稍后给您详细回复。" : instruction.replaceAll("[。.！!]*$", "") + "。");
        return new JSONObject().put("replyText", reply).put("succeeded", true).put("engineVersion", "stand-in-1");
    }

    /** Whole-file recognition: the WAV part of the multipart body. */
    private JSONObject recognize(byte[] body, String contentType) throws Exception {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.replaceFirst(".*boundary=", "");
        int part = text.indexOf("name=\"file\"");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        if (part < 0 || end < start || !text.startsWith("RIFF", start) || end - start < 44) {
            throw new Refusal(400, "BAD_AUDIO", "音频格式不支持");
        }
        Audio audio = new Audio();
        audio.add(body, start + 44, end);
        String heard = audio.text(true);
        return heard.isEmpty() ? new JSONObject().put("succeeded", false).put("errorMessage", "没有识别到有效语音")
                : new JSONObject().put("succeeded", true).put("text", heard);
    }

    /** Loudness and length of 16 kHz mono s16le audio, told as text. */
    private static final class Audio {
        long samples;
        double energy;

        void add(byte[] pcm, int from, int to) {
            for (int i = from; i + 1 < to; i += 2) {
                double sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                energy += sample * sample;
                samples++;
            }
        }

        /**
         * No words are recognised: the text only reports duration and loudness. For example, one
         * second of a ±8000 square wave is 16000 samples with rms 8000, so 20·log10(8000/32768) ≈
         * −12.2 dB. That is above −20, which gives 这段语音约1.0秒，声音洪亮, with the closing 。 only when
         * complete is true.
         */
        String text(boolean complete) {
            double rms = samples == 0 ? 0 : Math.sqrt(energy / samples);
            // An rms under 30 counts as silence. For example, 1280 samples at ±280 followed by
            // 158720 zeros give energy 100352000 over 160000 samples, an rms of about 25. Such a
            // recording therefore comes back as no speech, even though its opening burst was loud
            // enough to start it.
            if (rms < 30) return "";
            double decibels = 20 * Math.log10(rms / 32768);
            String loudness = decibels > -20 ? "声音洪亮" : decibels > -35 ? "音量适中" : "声音较轻";
            return String.format(Locale.ROOT, "这段语音约%.1f秒，%s%s", samples / 16000.0, loudness,
                    complete ? "。" : "");
        }
    }

    /** asr/stream: a start frame, 100 ms PCM frames, then end; partials as audio comes, one final after end. */
    private static final class Listener extends WebSocketListener {
        private final Audio audio = new Audio();
        private boolean started;
        private int frames;

        @Override public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                if (!started && "start".equals(message.optString("type")) && message.optInt("sampleRate") == 16000
                        && "pcm_s16le".equals(message.optString("format"))) {
                    started = true;
                    return;
                }
                if (!started || !"end".equals(message.optString("type"))) throw new IllegalStateException();
                String heard = audio.text(true);
                socket.send(heard.isEmpty() ? error("NO_SPEECH", "没有识别到有效语音")
                        : "{\"type\":\"final\",\"text\":" + JSONObject.quote(heard) + "}");
                socket.close(1000, "done");
            } catch (Exception protocol) {
                socket.send(error("BAD_FRAME", "实时识别协议错误"));
                socket.close(1002, "protocol");
            }
        }

        @Override public void onMessage(WebSocket socket, ByteString bytes) {
            if (!started) return;
            audio.add(bytes.toByteArray(), 0, bytes.size());
            String heard = audio.text(false);
            if (++frames % 5 == 0 && !heard.isEmpty()) {
                socket.send("{\"type\":\"partial\",\"text\":" + JSONObject.quote(heard) + "}");
            }
        }
    }

    /** The error body the client reads (HTTP and, with its type, the speech stream). */
    private static String error(String code, String message) {
        return "{\"type\":\"error\",\"code\":" + JSONObject.quote(code) + ",\"errorMessage\":"
                + JSONObject.quote(message) + ",\"message\":" + JSONObject.quote(message) + "}";
    }

    private static MockResponse json(int status, Object body) {
        return dated(new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(String.valueOf(body)));
    }

    private static MockResponse dated(MockResponse response) {
        return response.setHeader("Date", HTTP_DATE.format(Instant.now()));
    }

    private static String iso(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format(Locale.ROOT, "%02x", item));
        }
        return hex.toString();
    }
}
