package top.fenmetor.justsay;

import android.widget.Button;

/**
 * Runnable that forwards its stored state to a static MainActivity method on every run. The
 * deadline is fixed at construction, and the AtomicBoolean and navigation array are shared with
 * the creator.
 */
public final class MainActivityQrPoller implements Runnable {
    public final MainActivity activity;
    public final java.util.concurrent.atomic.AtomicBoolean flag;
    public final WeChatQrNavigation[] navigations;
    public final android.widget.TextView statusView;
    public final android.webkit.WebView webView;
    public final android.os.Handler handler;
    public final Runnable timeout;
    public final long deadline;
    public final android.app.AlertDialog dialog;
    public final Button button;

    public MainActivityQrPoller(
            MainActivity activity,
            java.util.concurrent.atomic.AtomicBoolean flag,
            WeChatQrNavigation[] navigations,
            android.widget.TextView statusView,
            android.webkit.WebView webView,
            android.os.Handler handler,
            Runnable timeout,
            long deadline,
            android.app.AlertDialog dialog,
            Button button
    ) {
        this.activity = activity;
        this.flag = flag;
        this.navigations = navigations;
        this.statusView = statusView;
        this.webView = webView;
        this.handler = handler;
        this.timeout = timeout;
        this.deadline = deadline;
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$HEs8naVUjACx336ec6rcM1Ipv2Y(
                activity,
                flag,
                navigations,
                statusView,
                webView,
                handler,
                timeout,
                deadline,
                dialog,
                button
        );
    }
}
