/*
 * Shows word replacement rules as a white rounded card holding a two-column table, with the
 * original on the left, an arrow, and the replacement on the right. The constructor parses the
 * text once through RoleWordReplacements.readRules, adds a header row, and adds one row per entry,
 * or a placeholder message when there are none. onMeasure then narrows the table when the card is
 * given less than 216dp of content width. The helper methods build rows, centred labels,
 * selectable wrapping cells, and rounded backgrounds scaled from dp.
 */
package top.fenmetor.justsay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class ReplacementRulesView extends LinearLayout {
    private static final int BLUE = 0xFF4D7BFF;
    private static final int BEFORE = 0xFFF1F3F6;
    private static final int AFTER = 0xFFEDF3FF;
    private static final int MUTED = 0xFF94A3B8;
    private final LinearLayout table;

    ReplacementRulesView(Context context, String rulesText) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setPadding(dp(16), dp(10), dp(16), dp(12));
        setBackground(background(Color.WHITE, 14));
        table = new LinearLayout(context);
        table.setOrientation(VERTICAL);
        // Starts at 216dp; onMeasure adjusts this width on every measure pass.
        addView(table, new LayoutParams(dp(216), ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = row();
        header.addView(text("替换前", 12, MUTED), new LayoutParams(0, dp(22), 1));
        // A 24dp spacer matches the arrow column, so the header labels sit above their cell
        // columns.
        header.addView(new View(context), new LayoutParams(dp(24), dp(22)));
        header.addView(text("替换后", 12, MUTED), new LayoutParams(0, dp(22), 1));
        table.addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        List<RoleWordReplacements.Entry> entries = RoleWordReplacements.readRules(rulesText);
        for (RoleWordReplacements.Entry entry : entries) {
            LinearLayout line = row();
            line.setMinimumHeight(dp(28));
            TextView source = cell(entry.source, 0xFF172033, BEFORE);
            TextView target = cell(entry.replacement, BLUE, AFTER);
            // Equal weights split the width in half. MATCH_PARENT height stretches both cells to
            // the taller one when a value wraps.
            line.addView(source, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            line.addView(text("→", 18, MUTED), new LayoutParams(dp(24), LayoutParams.MATCH_PARENT));
            line.addView(target, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            LayoutParams params = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 4dp gap separates consecutive rule rows and the header.
            params.topMargin = dp(4);
            table.addView(line, params);
        }
        // Replaces the table body with a padded message when parsing yields no entries.
        if (entries.isEmpty()) {
            TextView empty = text("暂无替换规则", 14, MUTED);
            empty.setPadding(0, dp(24), 0, dp(24));
            table.addView(empty, new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Disabling baseline alignment lets the row's vertical centring place cells whose line
        // counts differ.
        row.setBaselineAligned(false);
        return row;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        // The int size is taken as sp, so text follows the user's font scale.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        return view;
    }

    private TextView cell(String value, int color, int background) {
        TextView view = text(value, 15, color);
        view.setMinHeight(dp(28));
        view.setPadding(dp(6), dp(4), dp(6), dp(4));
        view.setBackground(background(background, 6));
        // Cells are selectable and wrap onto multiple lines, so long rules can be read and copied
        // instead of being cut off.
        view.setTextIsSelectable(true);
        view.setSingleLine(false);
        view.setHorizontallyScrolling(false);
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Cap the rules table at 216dp, shrinking it when less width is available.
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // With an exact width of 300dp and 32dp of padding, 268dp is available and capped at
        // 216dp. At 200dp the table gets 168dp.
        int availableWidth = mode == MeasureSpec.UNSPECIFIED
                ? dp(216)
                : Math.max(0, MeasureSpec.getSize(widthMeasureSpec)
                        - getPaddingLeft() - getPaddingRight());
        // The layout params are changed before super.onMeasure so the new width applies in this
        // same pass.
        table.getLayoutParams().width = Math.min(dp(216), availableWidth);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private GradientDrawable background(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; at density 2.75, 16dp gives 44px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
