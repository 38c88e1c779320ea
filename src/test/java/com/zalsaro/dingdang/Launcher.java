/*
 * Starts the app in its host, Robolectric: builds MainActivity and prints what its screen shows.
 * Run: mvn -q test -Dtest=Launcher
 */
package com.zalsaro.dingdang;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so the screen is fully
        // built before it is walked.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder out = new StringBuilder();
        show(a.findViewById(android.R.id.content), out);
        // Text views and horizontal rows each add their own line breaks, so runs of newlines are
        // collapsed to avoid blank lines.
        System.out.println(out.toString().replaceAll("\n+", "\n"));
    }

    /**
     * Walks the view tree depth-first. EditText and Button are both TextView subclasses, so they
     * must be tested first; otherwise fields would lose their hint and buttons their parentheses.
     */
    static void show(View v, StringBuilder out) {
        if (v instanceof EditText) {
            out.append("\n[").append(((EditText) v).getHint()).append(": ")
                    .append(((EditText) v).getText()).append("]\n");
        } else if (v instanceof Button) {
            out.append("(").append(((Button) v).getText()).append(") ");
        } else if (v instanceof TextView) {
            out.append('\n').append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i), out);
            // Ends each horizontal row with a newline, so the buttons in one row print together on
            // one line.
            if (v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL) out.append('\n');
        }
    }
}
