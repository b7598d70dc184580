/*
 * Caches and checks each account's membership entitlements in a private preferences file keyed by
 * user id. load returns a cached snapshot while it is inside its refresh window. Otherwise it
 * fetches through accept, which validates the response with parse and stores it with the session
 * id, elapsed-realtime stamp and boot count. Login generation, session id and account id are
 * checked again around each step under per-account locks, so a sign-out or account switch during a
 * request makes the call throw instead of storing. On network-type failures an unexpired cached
 * active membership may be returned; other failures remove the stored entry.
 */
package top.fenmetor.justsay;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class MembershipRepository {
    private static final String PREFS = "justsay_entitlements";
    /**
     * One monitor per key, created on first use and never removed. load locks "userId:fetch", so
     * fetches run one at a time without holding the plain-id lock that accept and invalidate use.
     */
    private static final Map<String, Object> LOCKS = new HashMap<>();

    /**
     * synchronized guards only the HashMap; callers then lock the returned object.
     */
    private static synchronized Object lock(String account) {
        return LOCKS.computeIfAbsent(account, ignored -> new Object());
    }

    private static String session(Context context) {
        // Returns an empty string when no session is stored, which accept treats as signed out.
        return context.getSharedPreferences("justsay", Context.MODE_PRIVATE).getString("auth_session_id", "");
    }

    static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Removes the entry only if the generation and account still match, so a failure from an
     * earlier login cannot wipe a newer login's cache.
     */
    static void invalidate(Context context, ApiClient client, String userId, long generation) {
        synchronized (lock(userId)) {
            if (generation == client.authGeneration() && userId.equals(client.accountUserId())) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(userId).commit();
            }
        }
    }

    static MembershipSnapshot accept(Context context, ApiClient client, String userId,
                                     long generation, JSONObject envelope) throws Exception {
        // Stamps with elapsedRealtime, which keeps counting during sleep and restarts at boot;
        // cached() relies on both properties.
        return accept(context, client, userId, generation, envelope, SystemClock.elapsedRealtime());
    }

    static MembershipSnapshot accept(Context context, ApiClient client, String userId,
                                     long generation, JSONObject envelope, long elapsed) throws Exception {
        String session = session(context);
        // This check runs before parsing and without the lock.
        if (session.isEmpty() || generation != client.authGeneration()
                || !client.hasLoginSession() || !userId.equals(client.accountUserId())) {
            throw new IllegalStateException("账号已变化，请重新验证登录");
        }
        // parse throws on a malformed envelope before anything is stored.
        MembershipSnapshot parsed = parse(envelope, userId);
        JSONObject entry = new JSONObject()
                .put("session", session)
                .put("envelope", envelope)
                .put("elapsed", elapsed)
                .put("boot", boot(context));
        // Generation and session are checked again under the lock, since either may change during
        // parsing.
        synchronized (lock(userId)) {
            if (generation != client.authGeneration()
                    || !session.equals(session(context))
                    || !client.hasLoginSession()) {
                throw new IllegalStateException("登录已变化，请重新验证");
            }
            JSONObject current = read(context, userId);
            // Under the same session, if the stored serverTimeMs is 1,000,500 and the new one is
            // 1,000,000, the stored envelope is newer. It is returned and the older response is
            // not written.
            if (current != null && session.equals(current.optString("session"))) {
                JSONObject old = current.optJSONObject("envelope");
                JSONObject oldRights = old == null ? null : old.optJSONObject("entitlements");
                if (oldRights != null && oldRights.optLong("serverTimeMs")
                        > parsed.verifiedAt.toEpochMilli()) {
                    return parse(old, userId);
                }
            }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(userId, entry.toString()).commit();
            return parsed;
        }
    }

    static MembershipSnapshot load(Context context, ApiClient client, String userId) throws Exception {
        long generation = client.authGeneration();
        if (userId.isEmpty() || !client.hasLoginSession() || !userId.equals(client.accountUserId())) {
            throw new IllegalStateException("登录已失效，请重新登录后保存");
        }
        String session = session(context);
        synchronized (lock(userId + ":fetch")) {
            assertSession(client, userId, generation);
            MembershipSnapshot cached = cached(context, client, userId, true);
            if (cached != null) return cached;
            try {
                long elapsed = SystemClock.elapsedRealtime();
                MembershipSnapshot fresh = accept(context, client, userId, generation,
                        client.fetchEntitlements(), elapsed);
                assertSession(client, userId, generation);
                return fresh;
            } catch (ApiClient.ApiRequestException error) {
                // 408, 429 and any status of 500 or more count as transient and go to the offline
                // path. Others, such as 401 or 404, remove the stored entry and rethrow.
                if (error.statusCode != 408 && error.statusCode != 429 && error.statusCode < 500) {
                    invalidate(context, client, userId, generation);
                    throw error;
                }
                // ApiRequestException is an IOException subclass, so its catch must come before
                // the IOException catch to compile.
                return offlineOrThrow(context, client, userId, generation, session, error);
            } catch (IOException error) {
                return offlineOrThrow(context, client, userId, generation, session, error);
            } catch (Exception error) {
                invalidate(context, client, userId, generation);
                throw error;
            }
        }
    }

    /**
     * Falls back to the cache using only offlineValidUntilMs. It does so only if the session
     * captured before the request is unchanged and the cached rights show an active membership.
     * Otherwise it throws an IOException wrapping the cause.
     */
    private static MembershipSnapshot offlineOrThrow(Context context, ApiClient client, String userId,
                                                     long generation, String session, IOException error) throws Exception {
        assertSession(client, userId, generation);
        if (session.equals(session(context))) {
            MembershipSnapshot fallback = cached(context, client, userId, false);
            if (fallback != null && fallback.account.getJSONObject("accessRights")
                    .getBoolean("membershipActive")) {
                Log.i("JustSayMembership", "decision=local_tool_offline_grant policy=1");
                return fallback;
            }
        }
        Log.w("JustSayMembership", "decision=unconfirmed reason=" + error.getClass().getSimpleName());
        throw new IOException("暂时无法确认会员权益，编辑内容已保留，请联网后重试", error);
    }

    private static void assertSession(ApiClient client, String userId, long generation) {
        if (generation != client.authGeneration() || !client.hasLoginSession()
                || !userId.equals(client.accountUserId())) {
            throw new IllegalStateException("登录已失效或账号已切换，请重新登录后保存");
        }
    }

    private static long boot(Context context) {
        // Returns -1 when BOOT_COUNT is absent, which makes cached() reject every entry.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    private static JSONObject read(Context context, String userId) {
        try {
            // The default string is not valid JSON, so a missing key and a corrupt entry both give
            // null.
            return new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(userId, ""));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * With refreshWindow true (load), the entry is usable until the earlier of refreshAfterMs and
     * offlineValidUntilMs. With false (offline fallback), only offlineValidUntilMs applies.
     */
    private static MembershipSnapshot cached(Context context, ApiClient client,
                                             String userId, boolean refreshWindow) {
        try {
            JSONObject entry = read(context, userId);
            if (entry == null || !client.hasLoginSession() || !userId.equals(client.accountUserId())
                    || !session(context).equals(entry.getString("session"))) return null;
            // The stored elapsed time is only comparable within the same boot.
            long bootCount = boot(context);
            long elapsedAge = SystemClock.elapsedRealtime() - entry.getLong("elapsed");
            // A negative age or an unknown boot count also rejects the entry.
            if (bootCount < 0 || bootCount != entry.getLong("boot") || elapsedAge < 0) return null;
            JSONObject envelope = entry.getJSONObject("envelope");
            JSONObject rights = envelope.getJSONObject("entitlements");
            // Estimates server time now. Take serverTimeMs 1,000,000, refreshAfterMs 1,030,000 and
            // offlineValidUntilMs 1,500,000. Stored 20 s ago, 1,020,000 is still usable for load.
            // At 40 s, 1,040,000 is past the refresh bound, so load refetches while the offline
            // path still accepts it.
            long effectiveNow = Math.addExact(rights.getLong("serverTimeMs"), elapsedAge);
            long offlineUntil = rights.getLong("offlineValidUntilMs");
            long usableUntil = refreshWindow ? Math.min(offlineUntil, rights.getLong("refreshAfterMs"))
                    : offlineUntil;
            if (effectiveNow >= usableUntil) return null;
            return parse(envelope, userId);
        } catch (Exception ignored) {
            return null;
        }
    }

    static MembershipSnapshot parse(JSONObject envelope, String userId) throws Exception {
        // Account and rights are deep-copied through toString, so adding accessRights below leaves
        // the caller's envelope unchanged.
        JSONObject account = new JSONObject(envelope.getJSONObject("account").toString());
        JSONObject rights = new JSONObject(envelope.getJSONObject("entitlements").toString());
        if (!userId.equals(account.getString("userId"))
                || !userId.equals(rights.getString("userId"))
                || rights.getInt("policyVersion") != 1) {
            throw new IllegalStateException("账号权益响应不匹配，请重试");
        }
        long serverNow = rights.getLong("serverTimeMs");
        long refreshAfter = rights.getLong("refreshAfterMs");
        long offlineUntil = rights.getLong("offlineValidUntilMs");
        // refreshAfterMs must lie in (serverNow, serverNow + 60 s] and offlineValidUntilMs in
        // [serverNow, serverNow + 24 h]. With serverNow 1,000,000, a refreshAfter of 1,060,000
        // passes and 1,060,001 fails.
        if (serverNow <= 0 || refreshAfter <= serverNow || refreshAfter > serverNow + 60_000L
                || offlineUntil < serverNow || offlineUntil > serverNow + 86_400_000L) {
            throw new IllegalArgumentException("会员权益时间异常，请重试");
        }
        boolean active = rights.getBoolean("membershipActive");
        boolean lifetime = rights.getBoolean("lifetime");
        String status = active ? "active" : "free";
        // status must be "active" or "free" to match membershipActive. Watermark-free export must
        // equal active, and a custom chat background is allowed only for an active lifetime
        // membership. Lifetime without active is rejected.
        if (!status.equals(rights.getString("status"))
                || rights.getBoolean("watermarkFreeExport") != active
                || rights.getBoolean("customizeChatBackground") != (active && lifetime)
                || (!active && lifetime)) {
            throw new IllegalArgumentException("会员权益状态异常，请重试");
        }
        // getBoolean throws if avatarEnabled is missing or not a boolean, so the field is required
        // here.
        rights.getBoolean("avatarEnabled");
        // A timed membership needs expiresAtMs after serverNow, and its offline window may not run
        // past that expiry.
        if (active && !lifetime) {
            long expires = rights.getLong("expiresAtMs");
            if (expires <= serverNow || offlineUntil > expires) {
                throw new IllegalArgumentException("会员权益有效期异常，请重试");
            }
        }
        // offlineOrThrow later reads membershipActive from this accessRights object.
        account.put("accessRights", rights);
        return new MembershipSnapshot(account, serverNow);
    }
}
