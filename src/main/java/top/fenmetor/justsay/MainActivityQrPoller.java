/*
 * Runnable that stores ten values at construction and passes them unchanged to
 * MainActivity.pollQrLogin each time it runs. Its fields are final, so running the same instance
 * again repeats the same call. The call also has the same deadline, which means rerunning never
 * extends the polling window.
 */
package top.fenmetor.justsay;

import android.app.AlertDialog;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One tick of the QR sign-in poll (MainActivity.pollQrLogin). The deadline is fixed at
 * construction; the closed flag and the navigation holder are shared with the QR session that
 * created it.
 */
public final class MainActivityQrPoller implements Runnable {
    public final MainActivity activity;
    /**
     * An AtomicBoolean, so a close recorded by another thread or callback is visible to the next
     * tick.
     */
    public final AtomicBoolean closed;
    /**
     * Held as an array reference, so a navigation stored into it later by the session is seen by
     * this poller.
     */
    public final WeChatQrNavigation[] navigations;
    public final TextView statusView;
    public final WebView webView;
    public final Handler handler;
    public final Runnable timeout;
    /**
     * Fixed once at construction and passed unchanged on every tick.
     */
    public final long deadline;
    public final AlertDialog dialog;
    public final Button retry;

    public MainActivityQrPoller(
            MainActivity activity,
            AtomicBoolean closed,
            WeChatQrNavigation[] navigations,
            TextView statusView,
            WebView webView,
            Handler handler,
            Runnable timeout,
            long deadline,
            AlertDialog dialog,
            Button retry
    ) {
        this.activity = activity;
        this.closed = closed;
        this.navigations = navigations;
        this.statusView = statusView;
        this.webView = webView;
        this.handler = handler;
        this.timeout = timeout;
        this.deadline = deadline;
        this.dialog = dialog;
        this.retry = retry;
    }

    @Override
    public final void run() {
        MainActivity.pollQrLogin(
                activity,
                closed,
                navigations,
                statusView,
                webView,
                handler,
                timeout,
                deadline,
                dialog,
                retry
        );
    }
}
