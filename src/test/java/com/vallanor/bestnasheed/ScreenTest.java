/*
 * Checks that launching the main screen shows the Nasheeds title and, once the host settles, the
 * four shipped tracks.
 */
package com.vallanor.bestnasheed;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void launcherScreenOpensWithTheShippedTracks() {
        AppHost host = new AppHost();
        Audio593398 screen = Robolectric.buildActivity(Audio593398.class).setup().get();
        // Settling comes before the count, so the adapter is read only after the playlist work has
        // finished.
        host.settle();
        assertEquals("Nasheeds", screen.getSupportActionBar().getTitle());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
