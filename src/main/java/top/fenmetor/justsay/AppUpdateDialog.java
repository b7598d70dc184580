/*
 * Builds a non-cancelable update dialog in code: title, scrolling message, horizontal progress
 * bar, action button and exit link. The constructor shows it at once; the coordinator then calls
 * render with fresh text and state, and dismiss when its activity pauses or the update stops being
 * required.
 */
package top.fenmetor.justsay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class AppUpdateDialog {
    final AlertDialog dialog; private final TextView details; private final ProgressBar progress; private final Button action;
    AppUpdateDialog(Activity activity,Runnable update){LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);int pad=dp(activity,22);root.setPadding(pad,pad,pad,pad);GradientDrawable card=new GradientDrawable();card.setColor(Color.WHITE);card.setCornerRadius(dp(activity,20));root.setBackground(card);
        TextView title=new TextView(activity);title.setText("需要更新后继续使用");title.setTextSize(19);title.setTextColor(0xFF18274B);title.setTypeface(null, android.graphics.Typeface.BOLD);root.addView(title);
        // The message scrolls inside a fixed 116 dp area, so long release notes don't grow the
        // dialog.
        details=new TextView(activity);details.setTextSize(14);details.setTextColor(0xFF67748E);details.setLineSpacing(dp(activity,3),1);ScrollView scroll=new ScrollView(activity);scroll.addView(details);LinearLayout.LayoutParams scrollParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(activity,116));scrollParams.topMargin=dp(activity,12);root.addView(scroll,scrollParams);
        progress=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);progress.setMax(100);progress.setProgressTintList(ColorStateList.valueOf(0xFF2563EB));LinearLayout.LayoutParams progressParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(activity,6));progressParams.topMargin=dp(activity,14);root.addView(progress,progressParams);
        action=new Button(activity);action.setTextColor(Color.WHITE);action.setTextSize(15);action.setAllCaps(false);action.setStateListAnimator(null);GradientDrawable blue=new GradientDrawable();blue.setColor(0xFF2563EB);blue.setCornerRadius(dp(activity,12));action.setBackground(blue);LinearLayout.LayoutParams actionParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(activity,46));actionParams.topMargin=dp(activity,18);root.addView(action,actionParams);
        TextView exit=new TextView(activity);exit.setText("退出应用");exit.setGravity(Gravity.CENTER);exit.setTextSize(14);exit.setTextColor(0xFF67748E);root.addView(exit,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(activity,44)));
        // Back is consumed on key-down and key-up, but only key-up exits, so one press exits once;
        // other keys pass through. Width is the smaller of 340 dp and screen width minus 40 dp,
        // e.g. 320 dp on a 360 dp wide screen. The transparent window background lets the rounded
        // white card show.
        dialog=new AlertDialog.Builder(activity).setView(root).create();dialog.setCancelable(false);dialog.setCanceledOnTouchOutside(false);dialog.setOnKeyListener((d,key,event)->{if(key==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_UP){JustSayApplication.exit(activity);return true;}return key==KeyEvent.KEYCODE_BACK;});action.setOnClickListener(v->update.run());exit.setOnClickListener(v->JustSayApplication.exit(activity));dialog.show();if(dialog.getWindow()!=null){dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);int width=Math.min(dp(activity,340),activity.getResources().getDisplayMetrics().widthPixels-dp(activity,40));dialog.getWindow().setLayout(width,WindowManager.LayoutParams.WRAP_CONTENT);}}
    /**
     * A negative value hides the bar unless indeterminate; progress is set only for a determinate
     * value of zero or more, so -1 keeps the last value.
     */
    void render(String message,String button,boolean enabled,int value,boolean indeterminate){details.setText(message);action.setText(button);action.setEnabled(enabled);progress.setVisibility(value<0&&!indeterminate?View.GONE:View.VISIBLE);progress.setIndeterminate(indeterminate);if(!indeterminate&&value>=0)progress.setProgress(value);}void dismiss(){dialog.dismiss();}
    /**
     * Rounds dp to pixels, e.g. 22 dp at density 2.0 gives 44 px.
     */
    private int dp(Activity activity,int value){return Math.round(value*activity.getResources().getDisplayMetrics().density);}
}
