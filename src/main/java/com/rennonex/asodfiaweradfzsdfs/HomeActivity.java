/*
 * Builds the start list from the home_screens array: each entry is a class name within the app's
 * package, and its title is the string resource named after it plus _activity_title, looked up by
 * name at run time. A tap starts that class by its full name, so the array's order is the list's
 * order.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the audio screens that are in the build, each by its title, and opens the one
 * tapped.
 */
public class HomeActivity extends ListActivity {

    private String[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.home_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            titles[i] = getString(getResources().getIdentifier(screens[i] + "_activity_title", "string", getPackageName()));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, getPackageName() + "." + screens[position]));
    }
}
