package top.fenmetor.justsay;

import java.time.Instant;

import org.json.JSONObject;

/**
 * An accepted entitlement envelope: the account with its "accessRights", and the server time the
 * envelope was issued at (not the device clock).
 */
final class MembershipSnapshot {
    final JSONObject account;
    final Instant verifiedAt;

    MembershipSnapshot(JSONObject account, long serverNowMs) {
        this.account = account;
        verifiedAt = Instant.ofEpochMilli(serverNowMs);
    }
}
