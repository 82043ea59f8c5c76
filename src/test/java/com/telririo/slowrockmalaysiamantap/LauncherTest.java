/*
 * Opens the main menu under Robolectric and checks that it lists one row per class named in
 * activity_000_classes, each titled from its own string resource, and that tapping a row starts
 * the class at that index.
 */
package com.telririo.slowrockmalaysiamantap;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    @Test
    public void listsTheSixScreensByTitleAndOpensTheOneTapped()
    {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = menu.findViewById(android.R.id.list);
        String[] classes = menu.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < classes.length; i++)
        {
            String id = classes[i].substring(classes[i].lastIndexOf('.') + 1);
            // The simple name drives the lookup: for a class ending in .Audio300838 the resource
            // is Audio300838_activity_title; getIdentifier gives 0 when no such string exists, and
            // getString(0) then throws.
            int title = menu.getResources().getIdentifier(id + "_activity_title", "string", menu.getPackageName());
            assertEquals(menu.getString(title), list.getAdapter().getItem(i));
        }

        list.performItemClick(null, 2, 2);
        Intent started = Shadows.shadowOf(menu).getNextStartedActivity();
        assertEquals(classes[2], started.getComponent().getClassName());
    }
}
