/*
 * Runs VersionPolicy.parse on policy JSON built for client 0.2.131 and checks the outcomes:
 * minimum versions compare part by part as numbers, and a forceUpdate flag that disagrees with the
 * minimum is rejected with IllegalArgumentException.
 */
package top.fenmetor.justsay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The version-policy rules that decide whether 0.2.131 may run. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VersionPolicyTest {
    private static JSONObject policy(String current, Object minimum, boolean force) throws Exception {
        return new JSONObject().put("platform", "Android").put("clientVersion", "0.2.131")
                .put("currentVersion", current).put("minimumSupportedVersion", minimum).put("forceUpdate", force);
    }

    @Test
    public void minimumIsComparedNumericallyAndMustAgreeWithForceUpdate() throws Exception {
        assertFalse(VersionPolicy.parse(policy("0.2.131", JSONObject.NULL, false), "0.2.131").required);
        // The minimum 0.2.99 is below 0.2.131 only if 99 and 131 compare as numbers; as text, "99"
        // would sort after "131".
        assertFalse(VersionPolicy.parse(policy("0.2.140", "0.2.99", false), "0.2.131").required);
        assertTrue(VersionPolicy.parse(policy("0.3.0", "0.2.1000", true), "0.2.131").required);
        // Client 0.2.131 is below the minimum 0.3.0, yet forceUpdate is false.
        assertThrows(IllegalArgumentException.class,
                () -> VersionPolicy.parse(policy("0.3.0", "0.3.0", false), "0.2.131"));
        // forceUpdate agrees with the minimum here, but currentVersion 0.2.131 is below that
        // minimum.
        assertThrows(IllegalArgumentException.class,
                () -> VersionPolicy.parse(policy("0.2.131", "0.3.0", true), "0.2.131"));
    }
}
