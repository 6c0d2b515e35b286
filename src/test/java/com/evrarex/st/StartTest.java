/*
 * Checks the screen's state right after launch and settle against a description built from the
 * app's own resources, so edits to the track arrays or strings need no change here.
 */
package com.evrarex.st;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theScreenOpensWithTheAppsPlaylistAndNoTrack() {
        SystemHost host = new SystemHost();
        Audio590395 screen = Robolectric.buildActivity(Audio590395.class).setup().get();
        host.settle();

        Resources res = screen.getResources();
        String[] titles = res.getStringArray(R.array.Audio590395_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio590395_track_descriptions);
        StringBuilder expected = new StringBuilder("Action bar: " + res.getString(R.string.Audio590395_activity_title) + "\n");
        // Tracks are listed from 1, one per line, as title | description. For example, the first
        // line is "Track 1: " followed by the first entry of each array.
        for (int i = 0; i < titles.length; i++) {
            expected.append("Track ").append(i + 1).append(": ").append(titles[i]).append(" | ")
                    .append(descriptions[i]).append('\n');
        }
        // The player part ends without a newline: the no-track title, a zero time and a play
        // button.
        expected.append("Title: ").append(res.getString(R.string.no_track)).append("\nTime: 0:00 / 0:00\nButton: play");
        assertEquals(expected.toString(), StartExample.describe(screen));
    }
}
