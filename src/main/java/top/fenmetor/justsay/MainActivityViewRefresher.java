/*
 * Runnable that passes the purchase panel's state arrays, buttons and text views to
 * MainActivity.renderPurchase each time it runs. Every reference is final and set at construction.
 * If the panel's views are replaced, a new refresher must be built, because this one keeps passing
 * the views it was given. The run method adds no logic of its own, so rendering rules live
 * entirely in renderPurchase.
 */
package top.fenmetor.justsay;

import android.widget.Button;
import android.widget.TextView;

/**
 * Re-renders the membership purchase panel (MainActivity.renderPurchase). The payFlags and
 * payStrings arrays are stored by reference, so each run shows the values they hold then.
 */
public final class MainActivityViewRefresher implements Runnable {
    public final MainActivity activity;
    /**
     * Shared with the code that builds the panel; writes made there before a run are seen by that
     * run.
     */
    public final boolean[] payFlags;
    public final Button wechatButton;
    public final Button alipayButton;
    public final TextView nameView;
    public final TextView priceView;
    public final TextView monthlyPointsView;
    public final TextView voiceView;
    public final Button payButton;
    public final String[] payStrings;
    public final TextView statusView;
    public final Button queryButton;

    public MainActivityViewRefresher(
            MainActivity activity,
            boolean[] payFlags,
            Button wechatButton,
            Button alipayButton,
            TextView nameView,
            TextView priceView,
            TextView monthlyPointsView,
            TextView voiceView,
            Button payButton,
            String[] payStrings,
            TextView statusView,
            Button queryButton
    ) {
        this.activity = activity;
        this.payFlags = payFlags;
        this.wechatButton = wechatButton;
        this.alipayButton = alipayButton;
        this.nameView = nameView;
        this.priceView = priceView;
        this.monthlyPointsView = monthlyPointsView;
        this.voiceView = voiceView;
        this.payButton = payButton;
        this.payStrings = payStrings;
        this.statusView = statusView;
        this.queryButton = queryButton;
    }

    @Override
    public final void run() {
        // The arguments go in constructor order; the two arrays sit at second and tenth position.
        MainActivity.renderPurchase(
                activity,
                payFlags,
                wechatButton,
                alipayButton,
                nameView,
                priceView,
                monthlyPointsView,
                voiceView,
                payButton,
                payStrings,
                statusView,
                queryButton
        );
    }
}
