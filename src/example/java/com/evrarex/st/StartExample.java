/*
 * Builds the audio screen under Robolectric, lets a SystemHost run the services, tasks and loopers
 * the screen starts until nothing is left, then prints a text snapshot of the screen. describe
 * lays out the track list so its rows exist, then collects the rows' and controls' texts. texts
 * walks a row's view tree depth-first. The host must exist before the activity is built, so its
 * service binders and fixed media length are in place when the screen binds and plays.
 */
package com.evrarex.st;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's audio screen with Robolectric as its host and prints what the screen shows.
 * Run it with the start command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // Created first, because its constructor resets the shared broadcast manager and registers
        // the bind answers the screen's bindService calls will get.
        SystemHost host = new SystemHost();
        Audio590395 screen = Robolectric.buildActivity(Audio590395.class).setup().get();
        // Runs the service starts, worker tasks and posted messages queued while the screen was
        // created, so the snapshot shows their results.
        host.settle();
        System.out.println(describe(screen));
    }

    /** The action-bar title, each track row's text, the controls' texts and the visible button. */
    static String describe(Audio590395 screen) {
        StringBuilder out = new StringBuilder();
        out.append("Action bar: ").append(screen.getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView creates child rows only during layout, and nothing lays this activity out
        // here. The exact 480x1600 size binds just the rows that fit, so a long playlist is
        // printed in part.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append("Track ").append(i + 1).append(": ").append(texts(list.getChildAt(i))).append('\n');
        }
        out.append("Title: ").append(text(screen, R.id.track_title)).append('\n');
        out.append("Time: ").append(text(screen, R.id.time_current)).append(" / ")
                .append(text(screen, R.id.time_total)).append('\n');
        // Anything but VISIBLE on the play view, INVISIBLE or GONE, is printed as pause.
        out.append("Button: ").append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause");
        return out.toString();
    }

    private static String text(Audio590395 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A TextView, which includes a Button, is returned whole without looking further. Other groups
     * join their descendants' non-empty texts in depth-first order with " | ", and any other view
     * gives "". For example, a row holding "A", an empty text and "0:02" gives "A | 0:02".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (t.length() > 0) {
                    s.append(s.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return s.toString();
    }
}
