package top.fenmetor.justsay;

/**
 * Runnable that stores a MainActivity, a flag array, buttons, text views and a string array, and
 * forwards them all to one static MainActivity method when run. The arrays are stored by
 * reference, so changes the creator makes after construction are seen by run.
 */
public final class MainActivityViewRefresher implements Runnable {
    public final MainActivity activity;
    public final boolean[] flags;
    public final android.widget.Button first;
    public final android.widget.Button second;
    public final android.widget.TextView view0;
    public final android.widget.TextView view1;
    public final android.widget.TextView view2;
    public final android.widget.TextView view3;
    public final android.widget.Button third;
    public final String[] strings;
    public final android.widget.TextView view4;
    public final android.widget.Button fourth;

    public MainActivityViewRefresher(
            MainActivity activity,
            boolean[] flags,
            android.widget.Button first,
            android.widget.Button second,
            android.widget.TextView view0,
            android.widget.TextView view1,
            android.widget.TextView view2,
            android.widget.TextView view3,
            android.widget.Button third,
            String[] strings,
            android.widget.TextView view4,
            android.widget.Button fourth
    ) {
        this.activity = activity;
        this.flags = flags;
        this.first = first;
        this.second = second;
        this.view0 = view0;
        this.view1 = view1;
        this.view2 = view2;
        this.view3 = view3;
        this.third = third;
        this.strings = strings;
        this.view4 = view4;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$sI1_gv_oHireIFfZIl1cyVK11Os(
                activity,
                flags,
                first,
                second,
                view0,
                view1,
                view2,
                view3,
                third,
                strings,
                view4,
                fourth
        );
    }
}
