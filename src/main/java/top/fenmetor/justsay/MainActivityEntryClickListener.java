package top.fenmetor.justsay;

/**
 * Click handler that keeps the values given at construction. On click it passes them, plus the
 * clicked view, to a static MainActivity method in field order.
 */
public final class MainActivityEntryClickListener implements android.view.View.OnClickListener {
    public final MainActivity activity;
    public final java.util.List entries;
    public final android.widget.EditText first;
    public final android.widget.EditText second;
    public final String name;
    public final android.widget.LinearLayout container;

    public MainActivityEntryClickListener(MainActivity activity, java.util.List entries, android.widget.EditText first,
                                          android.widget.EditText second, String name, android.widget.LinearLayout container) {
        this.activity = activity;
        this.entries = entries;
        this.first = first;
        this.second = second;
        this.name = name;
        this.container = container;
    }

    @Override
    public final void onClick(android.view.View view) {
        MainActivity.$r8$lambda$SYtKYr69h4qA59V9CK_GL98nS4Y(
                activity,
                entries,
                first,
                second,
                name,
                container,
                view
        );
    }
}
