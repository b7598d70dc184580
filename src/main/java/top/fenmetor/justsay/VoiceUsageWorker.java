/*
 * Settles locally recorded voice usage with the server in the background and refreshes a cached
 * account snapshot. `run` drains up to 100 pending items for the signed-in account on a single
 * network thread. It calls `settle` for each item, stops at the first failure, and keeps a
 * persisted JobScheduler job queued while items remain; `wake` schedules that job and then runs.
 * `settle` posts a settlement and, on a 404, falls back to reserve then complete, checking that
 * each receipt echoes the item before marking it released or settled. `warm` also triggers a
 * drain, then at most once a minute caches points, voice seconds and per-use cost.
 */
package top.fenmetor.justsay;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class VoiceUsageWorker {
    /**
     * The two calls `settle` needs: whether the signed-in account still equals a given user id,
     * and an owner-scoped JSON request.
     */
    interface Transport {
        boolean current(String expectedUserId);

        JSONObject send(String owner, String path, JSONObject body) throws Exception;
    }

    /**
     * True while a drain is queued or running; the compareAndSet in `run` makes concurrent callers
     * skip instead of starting a second drain.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * True while a snapshot refresh is in flight, so overlapping `warm` calls start at most one.
     */
    private static final AtomicBoolean WARMING = new AtomicBoolean();
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    /**
     * Starts at -60 000 so the first `warm` passes the 60 s throttle even when elapsedRealtime is
     * near zero: elapsed + 60 000 is never below 60 000.
     */
    private static volatile long lastWarm = -60_000L;

    static Transport transport(ApiClient api) {
        return new Transport() {
            @Override public boolean current(String expected) {
                // True only with a session, no forced re-login and a matching account id;
                // `expected` must be non-null because equals is called on it.
                return api.hasLoginSession() && !api.loginRequired()
                        && expected.equals(api.accountUserId());
            }
            @Override public JSONObject send(String owner, String path, JSONObject body) throws Exception {
                return api.voiceRequest(owner, path, body);
            }
        };
    }

    static void settle(VoiceUsageStore store, Transport api, VoiceUsageStore.Item item) throws Exception {
        // Refuses to settle under another account; the exception sends the item down the caller's
        // retry path, so it is kept.
        if (!api.current(item.owner)) {
            throw new IllegalStateException("账号已变化，待结算用量保留至原账号登录");
        }
        JSONObject body = new JSONObject()
                .put("requestId", item.requestId())
                .put("voiceSeconds", item.seconds);
        JSONObject reply;
        try {
            reply = api.send(item.owner, "/api/client/billing/voice-settlements", body);
        } catch (ApiClient.ApiRequestException e) {
            // Only a 404 switches to the fallback; every other API error propagates to the caller.
            if (e.statusCode != 404) throw e;
            // Fallback reuses the same requestId and seconds; the body is copied through toString,
            // so adding "kind" leaves `body` unchanged.
            JSONObject reservation = api.send(item.owner, "/api/client/billing/reserve",
                    new JSONObject(body.toString()).put("kind", "direct_say"));
            if (!item.requestId().equals(reservation.optString("requestId"))) {
                throw new IllegalStateException("语音预留回执不匹配");
            }
            // A reservation the server released instead of holding ends here, with no complete
            // call.
            if ("Released".equalsIgnoreCase(reservation.optString("status"))) {
                store.released(item); return;
            }
            reply = api.send(item.owner, "/api/client/billing/complete",
                    new JSONObject().put("requestId", item.requestId()).put("succeeded", true));
        }
        // Both the user id and the requestId must echo the item; a mismatch throws, so the item is
        // retried instead of being marked done.
        if (!item.owner.equals(reply.optString("userId"))
                || !item.requestId().equals(reply.optString("requestId"))) {
            throw new IllegalStateException("语音结算回执不匹配");
        }
        if ("Released".equalsIgnoreCase(reply.optString("status"))) {
            store.released(item); return;
        }
        store.settled(item, reply);
    }

    static void warm(Context context) {
        Context app = context.getApplicationContext();
        // Runs on every call, before the throttle, so pending settlements are attempted even when
        // the refresh is skipped.
        wake(app);
        // Example: a warm at 10 000 ms makes a call at 50 000 ms skip, because 40 000 < 60 000;
        // the CAS is only tried once the time check passes.
        if (SystemClock.elapsedRealtime() - lastWarm < 60_000L
                || !WARMING.compareAndSet(false, true)) return;
        lastWarm = SystemClock.elapsedRealtime();
        CompletableFuture.runAsync(() -> {
            try {
                ApiClient api = new ApiClient(app);
                String owner = api.accountUserId();
                if (!api.hasLoginSession()) return;
                try (VoiceUsageStore store = new VoiceUsageStore(app)) {
                    // The generation is read before the network requests and passed to `cache`
                    // together with the snapshot.
                    long generation = store.fence();
                    JSONObject account = api.voiceRequest(owner,
                            "/api/client/billing/account", null);
                    // Plans come from ApiClient's cache and are fetched only when that returns
                    // null.
                    JSONObject plans = api.cachedBillingPlans();
                    if (plans == null) {
                        plans = api.voiceRequest(owner, "/api/client/billing/plans", null);
                    }
                    // A reply for another user is dropped without caching.
                    if (!owner.equals(account.getString("userId"))) return;
                    JSONObject rules = plans.optJSONObject("plans");
                    // Cost floors at 1: a missing plans object gives 1, directSayPoints 0 gives
                    // max(1, 0) = 1, and 3 stays 3.
                    int cost = rules == null ? 1 : Math.max(1,
                            rules.optInt("directSayPoints", 1));
                    store.cache(owner, new JSONObject()
                            .put("points", account.getInt("points"))
                            .put("voiceSeconds", account.getInt("voiceSeconds"))
                            .put("voiceUnlimited", account.optBoolean("voiceSecondsUnlimited")
                                    || account.optBoolean("permanentPlus")
                                    || account.optBoolean("tierVoiceUnlimited"))
                            .put("directSayEnabled", account.optBoolean("directSayEnabled", true))
                            .put("cost", cost), generation);
                }
            } catch (Exception e) {
                // Any failure, including a required field missing for getString or getInt, is
                // logged by exception class name only.
                Log.w("JustSayVoiceUsage", "warm_retained=true reason="
                        + e.getClass().getSimpleName());
            } finally {
                WARMING.set(false);
            }
        });
    }

    static void schedule(Context context) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            // The fixed id 7320 makes each call replace the pending job instead of adding another;
            // it needs any network, waits at least 15 s and survives reboot.
            scheduler.schedule(new JobInfo.Builder(7320,
                    new ComponentName(context, VoiceUsageJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(15_000L).setPersisted(true).build());
        } catch (RuntimeException e) {
            // Failures such as a missing scheduler service are only logged.
            Log.w("JustSayVoiceUsage", "retry_schedule_failed");
        }
    }

    static void wake(Context context) {
        schedule(context); run(context, null);
    }

    static void run(Context context, Runnable done) {
        Context app = context.getApplicationContext();
        // When a drain is already active, `done` runs at once on the caller's thread instead of
        // after that drain.
        if (!RUNNING.compareAndSet(false, true)) { if (done != null) done.run(); return; }
        NETWORK.execute(() -> {
            try {
                ApiClient api = new ApiClient(app);
                // Without a usable session nothing is sent, but finally still clears RUNNING and
                // posts `done`.
                if (!api.hasLoginSession() || api.loginRequired()) return;
                String owner = api.accountUserId();
                Transport transport = transport(api);
                try (VoiceUsageStore store = new VoiceUsageStore(app)) {
                    // At most 100 items per pass; the account is rechecked before each one, so an
                    // account switch mid-drain ends the loop.
                    for (int count = 0; count < 100 && transport.current(owner); count++) {
                        VoiceUsageStore.Item item = store.next(owner, System.currentTimeMillis());
                        if (item == null) break;
                        try {
                            settle(store, transport, item);
                            Log.i("JustSayVoiceUsage", "settled session=" + item.id);
                        } catch (Exception e) {
                            // A 402 status is passed to `retry` as insufficient, with a 15 000 ms
                            // delay.
                            boolean insufficient = e instanceof ApiClient.ApiRequestException
                                    && ((ApiClient.ApiRequestException) e).statusCode == 402;
                            store.retry(item, insufficient, e.getClass().getSimpleName(), 15_000L);
                            Log.w("JustSayVoiceUsage", "retry session=" + item.id
                                    + " insufficient=" + insufficient);
                            // Stop after the first failure; the remaining items wait for the scheduled job.
                            break;
                        }
                    }
                    // A remaining item for this owner, probed with Long.MAX_VALUE instead of the
                    // current time, keeps a retry job scheduled.
                    if (store.next(owner, Long.MAX_VALUE) != null) schedule(app);
                }
            } catch (Exception e) {
                // Failures outside the per-item handler, such as opening the store, also
                // reschedule the job.
                schedule(app); Log.w("JustSayVoiceUsage", "worker_retry=true reason="
                        + e.getClass().getSimpleName());
            } finally {
                RUNNING.set(false);
                // `done` is posted to the main thread only after RUNNING is cleared.
                if (done != null) new Handler(Looper.getMainLooper()).post(done);
            }
        });
    }

}
