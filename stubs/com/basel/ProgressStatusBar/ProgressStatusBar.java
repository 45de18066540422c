/*
 * Stand-in for the ProgressStatusBar library, which no registry here serves: a text bar across the
 * top of the activity showing "progress%", with a ball in the balls' colour.
 */
package com.basel.ProgressStatusBar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ProgressStatusBar extends TextView {

    public ProgressStatusBar(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#FFF59D"));
        setGravity(Gravity.CENTER);
    }

    public void setProgressTextColor(int color) {
        setTextColor(color);
    }

    public void setBallsColor(int color) {
        GradientDrawable ball = new GradientDrawable();
        ball.setShape(GradientDrawable.OVAL);
        ball.setColor(color);
        ball.setSize(24, 24);
        setCompoundDrawablesWithIntrinsicBounds(ball, null, null, null);
    }

    /** Shows the progress; at 100 the bar removes itself when hideWhenDone. */
    public void setProgress(int progress, boolean hideWhenDone) {
        setText(progress + "%");
        if (getParent() == null) {
            ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
            decor.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        if (progress >= 100 && hideWhenDone) {
            remove();
        }
    }

    /** Removes the bar. */
    public void remove() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
