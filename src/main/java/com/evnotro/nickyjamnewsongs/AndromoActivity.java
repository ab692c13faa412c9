package com.evnotro.nickyjamnewsongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the content view through the setContentView() hook,
 * then makes the Toolbar with id R.id.toolbar (at the top of audio_main, themed by
 * R.attr.toolbar_theme) the support action bar. The Up arrow shows only when
 * getParentClassNamesArray() names a class that can be loaded and isParentReachable() agrees.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        // No colour swatch is computed from the toolbar: -1 tells the screen to use its theme.
        onToolbarSwatchReady(-1, -1);
    }

    /** Sets the content view; called by onCreate before the toolbar is set up. */
    protected void setContentView() {
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Class names of the activities Up navigation may go to; the first loadable one is used. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return new ParentActivityHelper().isParentReachable(this, "material");
    }

    /**
     * Called once the toolbar colours are known; -1 for a colour that is not known. The base
     * calls it with -1, -1 at the end of onCreate.
     */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    /** Called when ads may be loaded after the screen is shown; the ad stand-in loads none. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        } else {
            setTitle(stringRes);
        }
    }

    /**
     * Ends the screens' onCreateOptionsMenu(Menu), after they have inflated their own menu; the
     * base adds no items. Returns true so that the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentActivityHelper.findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the parent activity of an AndromoActivity for Up navigation.
     */
    public static class ParentActivityHelper {

        /**
         * True when the activity names a parent class (getParentClassNamesArray) that exists in
         * the app. The style names the look of the Up arrow; "material" is the only one.
         */
        public boolean isParentReachable(Activity activity, String style) {
            return findParentClass(activity) != null;
        }

        static Class<?> findParentClass(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                if (name == null || name.trim().isEmpty()) {
                    continue;
                }
                try {
                    Class<?> parent = Class.forName(name.trim());
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            return null;
        }
    }
}
