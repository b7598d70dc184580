/*
 * Turns the server's plan configuration into a list of tier JSON objects sorted by sortOrder, then
 * answers questions about those tiers and about an account. from() prefers a "vipTiers" array,
 * taken at the top level or else under "plans", and keeps entries that have an id and a known
 * cycle. Otherwise it builds four fixed tiers from the flat plan fields or from the "plus" entry
 * of "membershipPlans", and marks the result legacy so purchases go through the single id "plus".
 * find, sellable and selection work on that list. accountName, active and renewalPending read
 * account JSON, with timestamps parsed by ServerTimestamp.
 */
package top.fenmetor.justsay;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class VipPlans {
    /**
     * Ascending by sortOrder; a missing sortOrder counts as 0.
     */
    final List<JSONObject> tiers;
    /**
     * True when tiers were synthesized from the flat or membershipPlans fields rather than read
     * from vipTiers.
     */
    final boolean legacy;

    private VipPlans(List<JSONObject> tiers, boolean legacy) {
        this.tiers = tiers;
        this.legacy = legacy;
    }

    static VipPlans from(JSONObject config) throws Exception {
        JSONObject plans = config == null ? null : config.optJSONObject("plans");
        // A null config, or one without a "plans" object, fails with a user-facing message.
        if (plans == null) throw new IllegalArgumentException("套餐信息不完整");
        JSONArray serverTiers = config.optJSONArray("vipTiers");
        if (serverTiers == null) serverTiers = plans.optJSONArray("vipTiers");
        List<JSONObject> result = new ArrayList<>();
        boolean legacy = serverTiers == null;
        if (!legacy) {
            for (int index = 0; index < serverTiers.length(); index++) {
                JSONObject tier = serverTiers.optJSONObject(index);
                // Non-object entries, entries without an id, and cycles other than free, month,
                // year and lifetime are dropped.
                if (tier == null || tier.optString("id").isEmpty()) continue;
                String cycle = tier.optString("cycle");
                if (!cycle.equals("free") && !cycle.equals("month")
                        && !cycle.equals("year") && !cycle.equals("lifetime")) continue;
                // Rebuilt from its text so the stored tier is a separate object from the config's
                // entry.
                result.add(new JSONObject(tier.toString()));
            }
        } else {
            JSONObject plus = null;
            JSONArray legacyPlans = plans.optJSONArray("membershipPlans");
            if (legacyPlans != null) {
                for (int index = 0; index < legacyPlans.length(); index++) {
                    JSONObject item = legacyPlans.optJSONObject(index);
                    if (item != null && "plus".equals(item.optString("id"))) {
                        plus = item;
                        break;
                    }
                }
            }
            // With neither a plus entry nor a flat monthly price there is nothing to sell.
            if (plus == null && !plans.has("plusMonthlyPriceFen")) {
                throw new IllegalArgumentException("暂未获取到可用套餐");
            }
            int points = plus == null ? plans.optInt("plusMonthlyPoints")
                    : plus.optInt("monthlyPoints");
            int minutes = plus == null ? plans.optInt("plusMonthlyMinutes")
                    : plus.optInt("monthlyMinutes");
            int monthlyPrice = plus == null ? plans.optInt("plusMonthlyPriceFen")
                    : plus.optInt("monthlyPriceFen");
            int yearlyPrice = plus == null ? plans.optInt("plusYearlyPriceFen")
                    : plus.optInt("yearlyPriceFen");
            // Flat fields count as on sale; a plus entry must carry enabled=true.
            boolean plusSelling = plus == null || plus.optBoolean("enabled", false);
            // The free tier is always enabled, with price 0, validity 0 and sortOrder 0.
            result.add(tier("free", displayName(plans, "basicName"), "free", 0,
                    plans.optInt("basicMonthlyPoints"), plans.optInt("basicMonthlyMinutes"),
                    true, 0, 0));
            String configuredName = value(plus, "name");
            String plusName = configuredName.isEmpty()
                    ? displayName(plans, "plusName") : configuredName;
            // Monthly is sellable only while plus is selling and the price is above zero; it is
            // valid 1 month with sortOrder 1.
            result.add(tier("vip_month", plusName, "month", monthlyPrice,
                    points, minutes, plusSelling && monthlyPrice > 0, 1, 1));
            // Yearly additionally needs yearlyEnabled from the same source as the prices; it is
            // valid 12 months with sortOrder 2.
            result.add(tier("vip_year", plusName, "year", yearlyPrice,
                    points, minutes, plusSelling
                            && (plus == null ? plans.optBoolean("yearlyEnabled", false)
                            : plus.optBoolean("yearlyEnabled", false)) && yearlyPrice > 0, 12, 2));
            // The lifetime placeholder is disabled with price 0, so sellable never picks it in
            // legacy mode.
            result.add(tier("vip_lifetime", "—", "lifetime", 0, 0, 0, false, 0, 3));
        }
        // List.sort is stable, so tiers with equal sortOrder keep their server order.
        result.sort(Comparator.comparingInt(item -> item.optInt("sortOrder")));
        return new VipPlans(result, legacy);
    }

    private static JSONObject tier(String id, String name, String cycle, int price, int points,
                                   int minutes, boolean enabled, int validity, int sort)
            throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("cycle", cycle)
                .put("priceFen", price).put("monthlyPoints", points)
                .put("monthlyMinutes", minutes).put("enabled", enabled)
                .put("validityMonths", validity).put("sortOrder", sort)
                .put("directSayEnabled", true).put("helpSayEnabled", true)
                .put("avatarEnabled", true);
    }

    /**
     * id must not be null; returns the first tier with that id, or null.
     */
    JSONObject find(String id) {
        for (JSONObject tier : tiers) if (id.equals(tier.optString("id"))) return tier;
        return null;
    }

    /**
     * Sellable means enabled, not the free cycle, and priced above 0 fen.
     */
    boolean sellable(JSONObject tier) {
        return tier != null && tier.optBoolean("enabled", false)
                && !"free".equals(tier.optString("cycle")) && tier.optInt("priceFen") > 0;
    }

    String purchaseId(JSONObject tier) {
        return legacy ? "plus" : tier.optString("id");
    }

    /**
     * Fallback order: the preferred id if sellable, then the first sellable lifetime tier, then
     * the first sellable tier in sort order, else the empty string.
     */
    String selection(String preferred) {
        if (sellable(find(preferred))) return preferred;
        for (JSONObject tier : tiers) {
            if ("lifetime".equals(tier.optString("cycle")) && sellable(tier)) {
                return tier.optString("id");
            }
        }
        for (JSONObject tier : tiers) {
            if (sellable(tier)) return tier.optString("id");
        }
        return "";
    }

    /**
     * Fen to yuan text: 1990 gives "19.9", 2000 gives "20" (toPlainString undoes the 2E+1 form), 0
     * gives "0".
     */
    static String money(int fen) {
        return BigDecimal.valueOf(fen, 2).stripTrailingZeros().toPlainString();
    }

    static boolean lifetime(JSONObject plan) {
        return plan != null
                && (plan.optBoolean("lifetimeVip") || plan.optBoolean("permanentPlus"));
    }

    /**
     * Only a non-blank String value is returned, untrimmed; numbers, JSON null and missing keys
     * give "".
     */
    private static String value(JSONObject object, String key) {
        Object raw = object == null ? null : object.opt(key);
        return raw instanceof String && !((String) raw).trim().isEmpty()
                ? (String) raw : "";
    }

    static String displayName(JSONObject plans, String key) {
        String value = value(plans, key);
        return value.isEmpty() ? "—" : value;
    }

    private static String matchingName(JSONArray tiers, String id) {
        if (tiers == null || id.isEmpty()) return "";
        for (int index = 0; index < tiers.length(); index++) {
            JSONObject tier = tiers.optJSONObject(index);
            if (tier != null && id.equals(tier.optString("id"))) return value(tier, "name");
        }
        return "";
    }

    /**
     * A null account gives the loading text. Otherwise the name is sought by tierId, then planId,
     * then, for basic or lifetime accounts without specific ids, the first tier with the free or
     * lifetime cycle. After that it falls back to reported or configured names.
     */
    static String accountName(JSONObject account, JSONObject config) {
        if (account == null) return "读取中…";
        JSONObject plans = config == null ? null : config.optJSONObject("plans");
        // A config without "plans" is read as the plans object itself.
        if (plans == null) plans = config;
        JSONArray tiers = config == null ? null : config.optJSONArray("vipTiers");
        if (tiers == null && plans != null) tiers = plans.optJSONArray("vipTiers");
        String tierId = value(account, "tierId");
        String planId = value(account, "planId");
        String matched = matchingName(tiers, tierId);
        if (matched.isEmpty()) matched = matchingName(tiers, planId);
        boolean basic = "basic".equalsIgnoreCase(account.optString("plan"));
        // True when neither id names a specific tier: tierId is empty or legacy_lifetime, and
        // planId is empty or plus.
        boolean lifetimeId = (tierId.isEmpty() || tierId.equals("legacy_lifetime"))
                && (planId.isEmpty() || planId.equals("plus"));
        if (matched.isEmpty() && tiers != null && (basic || lifetimeId && lifetime(account))) {
            String cycle = basic ? "free" : "lifetime";
            for (int index = 0; index < tiers.length(); index++) {
                JSONObject tier = tiers.optJSONObject(index);
                if (tier != null && cycle.equals(tier.optString("cycle"))) {
                    matched = value(tier, "name");
                    break;
                }
            }
        }
        if (!matched.isEmpty()) return matched;
        // With a tier list, a reported tierName is accepted only if it equals some tier's name;
        // otherwise "—".
        if (tiers != null) {
            String reported = value(account, "tierName");
            for (int index = 0; index < tiers.length(); index++) {
                JSONObject tier = tiers.optJSONObject(index);
                if (!reported.isEmpty() && reported.equals(value(tier, "name"))) return reported;
            }
            return "—";
        }
        JSONArray oldPlans = plans == null ? null : plans.optJSONArray("membershipPlans");
        // Without tiers, the old membershipPlans are matched by id: "basic" for basic accounts,
        // otherwise planId, defaulting to "plus".
        matched = matchingName(oldPlans, basic ? "basic" : planId.isEmpty() ? "plus" : planId);
        if (!matched.isEmpty()) return matched;
        if (basic || tiers == null && lifetimeId) {
            String local = value(plans, basic ? "basicName" : "plusName");
            if (!local.isEmpty()) return local;
        }
        String reported = value(account, "tierName");
        // The generic label "VIP" is treated as absent in both fallbacks, so a more specific
        // configured name or "—" is used instead.
        if (reported.equalsIgnoreCase("VIP")) reported = "";
        if (!reported.isEmpty()) return reported;
        String configured = value(plans, basic ? "basicName" : "plusName");
        if (configured.equalsIgnoreCase("VIP")) configured = "";
        return configured.isEmpty() ? "—" : configured;
    }

    static boolean unlimitedPoints(JSONObject plan) {
        // An explicit pointsUnlimited wins; without it, permanentPlus decides, defaulting to
        // false. plan must not be null.
        return plan.optBoolean("pointsUnlimited", plan.optBoolean("permanentPlus", false));
    }

    static boolean unlimitedVoice(JSONObject plan) {
        return plan.optBoolean("voiceSecondsUnlimited",
                plan.optBoolean("permanentPlus", false));
    }

    /**
     * An account counts as modern if it carries any one of the four newer keys.
     */
    static boolean modern(JSONObject account) {
        return account != null && (account.has("tierId") || account.has("tierName")
                || account.has("avatarEnabled") || account.has("lifetimeVip"));
    }

    static boolean renewalPending(JSONObject account, JSONObject order) {
        // An explicit RenewalPending grant status wins; order must not be null.
        if ("RenewalPending".equalsIgnoreCase(order.optString("grantStatus"))) return true;
        if (account == null || !"plus".equalsIgnoreCase(account.optString("plan"))
                || lifetime(account) || "lifetime".equals(order.optString("cycle"))) return false;
        try {
            // Otherwise pending means the non-lifetime plus expiry already runs past the payment
            // time; missing or unparsable times give false.
            return ServerTimestamp.parse(account.getString("expiresAt"))
                    .isAfter(ServerTimestamp.parse(order.getString("paidAt")));
        } catch (Exception ignored) {
            return false;
        }
    }

    /** 按服务器时间计算会员权益；不回退到本机系统时钟。 */
    static boolean active(JSONObject plan, Instant serverNow) {
        // An accessRights object overrides every other field, and its membershipActive must be an
        // actual Boolean. Without it, basic is inactive, any plan but plus throws, and lifetime is
        // active.
        if (plan == null) throw new IllegalArgumentException("会员状态读取失败，请重试保存");
        JSONObject rights = plan.optJSONObject("accessRights");
        if (rights != null) {
            Object value = rights.opt("membershipActive");
            if (!(value instanceof Boolean)) {
                throw new IllegalArgumentException("会员权益状态异常，请重试");
            }
            return (Boolean) value;
        }
        if ("basic".equalsIgnoreCase(plan.optString("plan"))) return false;
        if (!"plus".equalsIgnoreCase(plan.optString("plan"))) {
            throw new IllegalArgumentException("会员套餐状态异常，请刷新权益后重试");
        }
        if (lifetime(plan)) return true;
        String expiresAt = plan.optString("expiresAt", "");
        // A JSON null can come back as the text "null", so it is rejected like a blank value.
        if (expiresAt.trim().isEmpty() || "null".equalsIgnoreCase(expiresAt.trim())) {
            throw new IllegalArgumentException("会员有效期缺失，请刷新权益或联系管理员核对");
        }
        Instant expiresInstant;
        try {
            expiresInstant = ServerTimestamp.parse(expiresAt);
        } catch (DateTimeException error) {
            throw new IllegalArgumentException("会员有效期格式异常，请联系管理员核对", error);
        }
        // Checked only after the expiry parses, so a bad expiry is reported before a missing
        // server time.
        if (serverNow == null) {
            throw new IllegalArgumentException("服务器时间读取失败，请联网后重试保存");
        }
        // An expiry equal to the server time counts as expired.
        return expiresInstant.isAfter(serverNow);
    }
}
