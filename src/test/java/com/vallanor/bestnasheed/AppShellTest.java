/*
 * Robolectric tests of the app shell: the launch counter kept by the application, the about screen
 * reached from the main screen's menu, the analytics notice on that screen, the sizing of
 * AspectRatioImageView and an empty preferences fragment. Tests that open the main screen build an
 * AppHost first, so the services it binds to are in place.
 */
package com.vallanor.bestnasheed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void eachStartCountsALaunchAndKeepsTheFirstInstallDate() {
        // Robolectric has already created the application and run its onCreate once, so one launch
        // is counted before the test calls it again.
        AndromoApplication app = (AndromoApplication) new AppHost().app;
        assertSame(app, AndromoApplication.getAppContext());
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        long installDate = prefs.getLong("android_rate_install_date", 0);
        // The stored preferences are added to the failure message to show what was written.
        assertTrue(String.valueOf(installDate) + prefs.getAll(), installDate > 0);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        // A second onCreate must raise the count to 2 and leave the first install date as it was.
        app.onCreate();
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
    }

    private AndromoAboutActivity openAbout() {
        // The host binds the services the main screen connects to.
        new AppHost();
        Audio593398 screen = Robolectric.buildActivity(Audio593398.class).setup().get();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_about));
        // The about screen is only recorded as started, so it is built from that same intent.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
    }

    @Test
    public void aboutScreenShowsTheAppAndClosesWithUp() {
        AndromoAboutActivity about = openAbout();
        ActionBar actionBar = about.getSupportActionBar();
        assertEquals("About Best Nasheed", actionBar.getTitle());
        // DISPLAY_HOME_AS_UP is one bit of the display options, hence the mask.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Sample Developer", text(about, R.id.app_developer));
        assertEquals("Build 5.1.2/2.0", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));

        // Home, sent as the up button, must finish the activity.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void analyticsNoticeFollowsTheSetting() {
        assertEquals(View.VISIBLE, openAbout().findViewById(R.id.analytics_notice).getVisibility());
        // A fresh activity is built after each call, because the notice's visibility is checked on
        // a newly created screen.
        AndromoApplication.applyAnalyticsSetting(true);
        assertEquals(View.GONE, Robolectric.buildActivity(AndromoAboutActivity.class).setup().get()
                .findViewById(R.id.analytics_notice).getVisibility());
        AndromoApplication.applyAnalyticsSetting(false);
        assertEquals(View.VISIBLE, Robolectric.buildActivity(AndromoAboutActivity.class).setup().get()
                .findViewById(R.id.analytics_notice).getVisibility());
    }

    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Measures a 200x100 image given the space and the view's attributes; a height of 0 is a list's unbounded one. */
    private static int[] measure(int width, int height, String fit, String widthRatio, ViewGroup.LayoutParams capParams) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit);
        if (capParams != null) {
            attrs.addAttribute(R.attr.ratioParent, "@id/recycler").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        FrameLayout cap = new FrameLayout(activity);
        cap.setId(R.id.recycler);
        // -1 is MATCH_PARENT on both sides when no cap is given.
        cap.setLayoutParams(capParams != null ? capParams : new ViewGroup.LayoutParams(-1, -1));
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(view);
        cap.addView(parent);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, height == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewFitsItsImage() {
        // The image is 200x100, so a ratio of 2:1. Fitting a width of 300 gives 300x150, fitting a
        // height of 300 gives 600x300, and with both, a 400x400 space is limited by its width,
        // giving 400x200.
        assertArrayEquals(new int[] {300, 150}, measure(300, 1000, "width", null, null));
        assertArrayEquals(new int[] {600, 300}, measure(1000, 300, "height", null, null));
        assertArrayEquals(new int[] {400, 200}, measure(400, 400, "both", null, null));
        // In a vertical list the height sets no bound, so the width alone scales the image.
        assertArrayEquals(new int[] {300, 150}, measure(300, 0, "both", null, null));
        // The named ancestor, 200 wide, caps the width at half of it.
        assertArrayEquals(new int[] {100, 50}, measure(400, 400, "both", "0.5", new ViewGroup.LayoutParams(200, 200)));
    }

    private static void assertArrayEquals(int[] expected, int[] actual) {
        // Puts the actual array in the failure message.
        org.junit.Assert.assertArrayEquals(java.util.Arrays.toString(actual), expected, actual);
    }

    @Test
    public void preferencesFragmentShowsAnEmptyList() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment at once, so its list view exists for the checks below.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getListView());
        // A null adapter counts as zero rows.
        assertEquals(0, fragment.getListView().getAdapter() == null ? 0 : fragment.getListView().getAdapter().getItemCount());
    }
}
