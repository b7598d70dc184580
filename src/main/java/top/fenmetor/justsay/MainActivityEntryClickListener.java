/*
 * Click handler that captures the rule list, both input fields, the target file name and the table
 * at construction. On each click it forwards them, with the clicked view, to a static MainActivity
 * method.
 */
package top.fenmetor.justsay;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.List;

/**
 * Adds the typed before/after pair to a rules document (MainActivity.addReplacementRule) and
 * shows the new rules in the table.
 */
public final class MainActivityEntryClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * The same list object is passed on every click, so changes made to it carry over to later
     * clicks.
     */
    public final List<RoleWordReplacements.Entry> entries;
    /**
     * The EditText views are held, not their text, so no input is fixed at construction.
     */
    public final EditText before;
    public final EditText after;
    public final String file;
    public final LinearLayout table;

    public MainActivityEntryClickListener(MainActivity activity, List<RoleWordReplacements.Entry> entries,
                                          EditText before, EditText after, String file, LinearLayout table) {
        this.activity = activity;
        this.entries = entries;
        this.before = before;
        this.after = after;
        this.file = file;
        this.table = table;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.addReplacementRule(
                activity,
                entries,
                before,
                after,
                file,
                table,
                view
        );
    }
}
