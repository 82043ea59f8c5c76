/*
 * Base activity whose onCreate first calls the subclass's setContentView() hook and then sets up
 * the support action bar. The bar is hidden when isToolbarEnabled() is false; otherwise its Up
 * arrow follows isParentReachable(). Subclasses change behaviour by overriding the hooks, and each
 * hook has a default here. When Up is tapped and isParentReachable() holds, onOptionsItemSelected
 * starts MainActivity with CLEAR_TOP and finishes this screen.
 */
package com.telririo.slowrockmalaysiamantap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It lays out the subclass's content through the setContentView()
 * hook, sets up the toolbar, and gives a screen that the main menu offers the Up arrow back to it.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen's parent, the main menu, offers it, so that Up can lead back there.
     */
    public static class ParentChecker
    {
        /**
         * Returns true only when the activity's own fully qualified class name is one of the
         * entries in its getParentClassNamesArray(). With the base default of an empty array, the
         * result is always false.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            for (String name : activity.getParentClassNamesArray())
            {
                if (activity.getClass().getName().equals(name))
                    return true;
            }
            return false;
        }
    }


    // Lays out the screen's content; onCreate calls it before it returns.
    protected abstract void setContentView();


    /**
     * The default is false, so a screen that does not override this gets no Up arrow, and
     * onOptionsItemSelected passes the home item on to the superclass.
     */
    protected boolean isParentReachable()
        { return false; }


    /**
     * The default is a new empty array on every call, so the loop in ParentChecker.isReachable
     * never matches.
     */
    public String[] getParentClassNamesArray()
        { return new String[0]; }


    protected String getActivityTypeForAnalytics()
        { return getClass().getSimpleName(); }


    protected String getActivityTitleForAnalytics()
        { return String.valueOf(getTitle()); }


    protected boolean isToolbarEnabled()
        { return true; }


    protected boolean getHandleCustomWindowColor()
        { return false; }


    protected boolean isDetailActivity()
        { return false; }


    // Called once the screen's views exist; -1 stands for "take the colour from the theme".
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
        { }


    // Called when ads are loaded after the screen has been shown.
    public void onDelayedAdLoad()
        { }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The subclass lays out its content before the action bar is looked up, so any bar
        // installed during setContentView() is the one configured below.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // This is null when the theme gives no action bar; neither hiding nor the Up arrow applies
        // then.
        if (actionBar != null)
        {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has run, so its views exist.
        onToolbarSwatchReady(-1, -1);
    }


    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }


    /**
     * Overload for subclasses to override; the base returns whatever the platform
     * onCreateOptionsMenu(menu) returns.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail)
    {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up is handled here only when isParentReachable() is true; any other item, or Up on a
        // screen with no reachable parent, falls through to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP closes the screens above an existing MainActivity in this task instead of
            // stacking another copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // finish() removes this screen even when no MainActivity was in the task.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
