/*
 * Validates a WeChat QR-connect URL and extracts its state and redirect callback. Any failure in
 * that check becomes one IllegalArgumentException with a user-facing message. `isCallback` then
 * recognizes navigation to that exact callback carrying the same state, and `allowed` also admits
 * HTTPS pages on the two WeChat hosts.
 */
package top.fenmetor.justsay;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

final class WeChatQrNavigation {
    final String authorizationUrl;
    private final URI callback;
    private final String state;

    WeChatQrNavigation(String qrConnectUrl) {
        try {
            URI start = URI.create(qrConnectUrl);
            // The start URL must be HTTPS on the WeChat host and qrconnect path, with no user
            // info.
            if (!"https".equals(start.getScheme()) || !"open.weixin.qq.com".equals(start.getHost())
                    || !"/connect/qrconnect".equals(start.getPath())
                    || start.getUserInfo() != null) throw new IllegalArgumentException();
            state = parameter(start, "state");
            callback = URI.create(parameter(start, "redirect_uri"));
            // A non-empty state is required, and the callback must be HTTPS to the one expected
            // host and callback path.
            if (state.isEmpty() || !"https".equals(callback.getScheme())
                    || callback.getUserInfo() != null
                    || !"api.sample-app.example".equals(callback.getHost())
                    || !"/api/client/auth/wechat/callback".equals(callback.getPath()))
                throw new IllegalArgumentException();
            // Sets every fast_login value after ? or & to 0; for example "&fast_login=1&x" becomes
            // "&fast_login=0&x". A URL without the parameter is unchanged.
            authorizationUrl = qrConnectUrl.replaceAll("([?&])fast_login=[^&#]*", "$1fast_login=0");
        } catch (Exception e) {
            throw new IllegalArgumentException("微信二维码会话无效，请重试");
        }
    }

    boolean isCallback(String url) {
        try {
            URI uri = URI.create(url);
            // Ports must match exactly: a callback with no port (-1) rejects a URL that spells out
            // :443.
            return "https".equals(uri.getScheme()) && callback.getHost().equals(uri.getHost())
                    && callback.getPort() == uri.getPort() && callback.getPath().equals(uri.getPath())
                    && uri.getUserInfo() == null && state.equals(parameter(uri, "state"));
        } catch (Exception e) {
            return false;
        }
    }

    boolean allowed(String url) {
        if (isCallback(url)) return true;
        try {
            URI uri = URI.create(url);
            // Any other URL is allowed only over HTTPS on the two WeChat hosts, with no user info.
            return "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                    && ("open.weixin.qq.com".equals(uri.getHost())
                    || "long.open.weixin.qq.com".equals(uri.getHost()));
        } catch (Exception e) {
            return false;
        }
    }

    private static String parameter(URI uri, String wanted) throws Exception {
        String found = null;
        String raw = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        // Names and values are URL-decoded as UTF-8; a repeated name throws, and a missing one
        // yields "", which fails the state check.
        for (String pair : raw.split("&")) {
            String[] item = pair.split("=", 2);
            if (wanted.equals(URLDecoder.decode(item[0], StandardCharsets.UTF_8.name()))) {
                if (found != null) throw new IllegalArgumentException("duplicate parameter");
                found = item.length > 1 ? URLDecoder.decode(item[1],
                        StandardCharsets.UTF_8.name()) : "";
            }
        }
        return found == null ? "" : found;
    }
}
