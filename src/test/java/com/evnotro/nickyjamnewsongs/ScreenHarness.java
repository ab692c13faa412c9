/*
 * Shared setup for parameterized screen tests. Before each test it starts the app host with the
 * stub server, builds and fully sets up the named activity by reflection, and runs the host so
 * that startup work settles; after each test it closes the host. The helpers look up views,
 * resource arrays named after the screen, and toolbar and row context menus. The click and
 * menu-selection helpers run the host after acting, so tests see the effects before asserting.
 * Subclasses must keep calling openScreen when they override it, because host, controller and
 * activity are set there.
 */
package com.evnotro.nickyjamnewsongs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collection;

/**
 * Opens each of the six audio screens in turn, with the host and the stub media server running,
 * and gives the screen tests their ways to reach the views, menus and services.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenHarness {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name is both a test parameter and the simple class name of an activity in the app
        // package, and each test is run once per entry.
        return Arrays.asList(new Object[][] {{"Audio275751"}, {"Audio275775"}, {"Audio275790"},
                {"Audio275800"}, {"Audio275814"}, {"Audio275835"}});
    }

    final String screen;
    AppHost host;
    ActivityController<? extends Activity> controller;
    Activity activity;

    ScreenHarness(String screen) {
        this.screen = screen;
    }

    @Before
    public void openScreen() throws Exception {
        host = new AppHost().withServer();
        controller = open(screen);
        activity = controller.get();
    }

    @After
    public void closeScreen() {
        host.close();
    }

    ActivityController<? extends Activity> open(String name) {
        try {
            // The screen name is resolved to an activity class. An unknown name becomes an
            // IllegalStateException, which fails the test setup.
            Class<? extends Activity> cls = Class.forName("com.evnotro.nickyjamnewsongs." + name)
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(cls).setup();
            // The host runs after setup so that work queued during the activity's lifecycle
            // finishes before the test starts.
            host.run();
            return opened;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns the device, so that the screen is recreated, and takes the new screen. */
    void rotate() {
        // The current configuration is copied and its orientation flipped. Any orientation other
        // than portrait, including undefined, becomes portrait.
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = rotated.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(rotated);
        // The controller recreates the activity on a configuration change, so the field is
        // refreshed to point at the new instance.
        activity = controller.get();
    }

    int res(String type, String name) {
        // This returns 0 when no resource of that type and name exists.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    String[] array(String kind) {
        // For example, screen "Audio275751" and kind "files" look up the array
        // "Audio275751_track_files".
        return activity.getResources().getStringArray(res("array", screen + "_track_" + kind));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only rows that have a view holder can be reached, and a row outside the laid-out range
        // makes this throw a NullPointerException.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    android.view.Menu toolbarMenu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    MenuItem menuItem(int id) {
        // The host runs first so that pending menu updates are applied before the item is looked
        // up. An item that is missing fails the test.
        host.run();
        MenuItem item = toolbarMenu().findItem(id);
        assertNotNull(item);
        return item;
    }

    /** Opens a row's context menu and selects the item of the given group. */
    void selectFromRowMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.run();
                return;
            }
        }
        // This is reached only when no item matched, and it always fails with the group in the
        // message.
        assertFalse("no item of group " + group, true);
    }
}
