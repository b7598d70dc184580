/*
 * Picks a points label: unlimited first, then the limited count, otherwise the fallback.
 */
package top.fenmetor.justsay;

final class EntitlementDisplay {
    static String points(boolean unlimited, boolean hasLimited, int limited, String fallback) {
        return unlimited ? "不限积分" : hasLimited ? limited + " 积分" : fallback;
    }
}
