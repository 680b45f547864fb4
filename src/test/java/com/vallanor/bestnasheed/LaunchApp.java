/*
 * Opens the player screen once and prints its action bar title, the title and description of every
 * row laid out in the list, and the now-playing text, without asserting anything.
 */
package com.vallanor.bestnasheed;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric, its host here, and prints what the player screen shows:
 * mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        AppHost host = new AppHost();
        Audio593398 screen = Robolectric.buildActivity(Audio593398.class).setup().get();
        host.settle();
        StringBuilder out = new StringBuilder();
        out.append("Screen: ").append(screen.getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list is measured with zero specs and laid out into a 1080 by 1920 area so that its
        // rows exist as children to read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append("  ").append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText())
                    .append(" - ").append(((TextView) list.getChildAt(i).findViewById(R.id.description)).getText())
                    .append('\n');
        }
        out.append("Now playing: ").append(((TextView) screen.findViewById(R.id.track_title)).getText()).append('\n');
        System.out.print(out);
    }
}
