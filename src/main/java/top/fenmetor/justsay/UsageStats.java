/*
 * Counts characters of delivered text in private preferences, keeping a daily count that restarts
 * when the stored date is not today, plus a running total. Counts are Unicode code points, so a
 * character outside the basic plane counts once.
 */
package top.fenmetor.justsay;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;

final class UsageStats {
    private static final String PREFS = "justsay_usage";
    private UsageStats() {}

    static void record(Context context, String text) {
        if (text == null || text.isBlank()) return;
        // Example: "a😀" has length 3 in UTF-16 units but counts as 2.
        int count = text.codePointCount(0, text.length());
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String today = LocalDate.now().toString();
        // The stored date is an ISO local date; when it differs from today, the day starts again
        // at zero before this text is added.
        long todayCount = today.equals(prefs.getString("date", ""))
                ? prefs.getLong("today", 0) : 0;
        prefs.edit().putString("date", today)
                .putLong("today", todayCount + count)
                .putLong("total", prefs.getLong("total", 0) + count)
                .apply();
    }

    static long today(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The same date rule applies on read, so yesterday's count reads as 0 without needing a
        // write.
        return LocalDate.now().toString().equals(prefs.getString("date", ""))
                ? prefs.getLong("today", 0) : 0;
    }

    static long total(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("total", 0);
    }
}
