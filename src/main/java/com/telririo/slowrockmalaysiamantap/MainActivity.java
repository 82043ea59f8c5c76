/*
 * Builds the menu at creation from a string array of activity class names, turning each into a
 * title through the package manager. The names are kept so that a tap at position i starts
 * classNames[i]. The list view is made in code, so the screen needs no layout.
 */
package com.telririo.slowrockmalaysiamantap;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The main menu: lists the screens named in R.array.activity_000_classes by their titles and
 * opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    private String[] classNames;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        PackageManager pm = getPackageManager();
        for (int i = 0; i < classNames.length; i++)
        {
            try
            {
                // Each name must be a fully qualified class; loadLabel gives the activity's
                // manifest label, or the application's label when the activity has none.
                titles[i] = pm.getActivityInfo(new ComponentName(this, classNames[i]), 0).loadLabel(pm).toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // An activity not found in the manifest is listed under its raw class name.
                titles[i] = classNames[i];
            }
        }

        ListView list = new ListView(this);
        // With an id set, the framework can save and restore the list's scroll position when the
        // screen is recreated.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // titles and classNames share indices, so the tapped position maps straight to its class.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
