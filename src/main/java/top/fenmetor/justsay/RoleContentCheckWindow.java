/*
 * Throttles content checks: the first claim after creation or closed(), and every manual claim,
 * always passes; otherwise a claim waits one day after success or five minutes after failure.
 */
package top.fenmetor.justsay;

final class RoleContentCheckWindow {
    static final long DAY = 24L * 60L * 60_000L;
    static final long RETRY = 5L * 60_000L;
    private boolean startup = true;
    private boolean attempted;
    private long lastAttempt;
    private long delay = DAY;

    boolean claim(long now, boolean manual) {
        if (!manual && !startup && attempted && now - lastAttempt < delay) return false;
        startup = false; attempted = true; lastAttempt = now; delay = DAY;
        return true;
    }

    void completed(boolean success) { delay = success ? DAY : RETRY; }
    void closed() { startup = true; }
}
