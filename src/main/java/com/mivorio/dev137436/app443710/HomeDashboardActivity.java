/*
 * Shows the dashboard entries as a plain text list and turns a tap into navigation. The tapped
 * row's position indexes a parallel array of class names, and that class is loaded by reflection
 * and then either started as an activity or run through its runIntent(Context).
 */
package com.mivorio.dev137436.app443710;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the radio screens, the preferences and the store links. An entry naming
 * an activity starts it; any other class is created and its runIntent(Context) is called.
 */
public class HomeDashboardActivity extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_dashboard);
        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // dashboard_titles and dashboard_classes must be parallel: a position past the end of the
        // class array throws ArrayIndexOutOfBoundsException.
        String className = getResources().getStringArray(R.array.dashboard_classes)[position];
        try {
            Class<?> target = Class.forName(className);
            if (Activity.class.isAssignableFrom(target)) {
                startActivity(new Intent(this, target));
            }
            else {
                // The class needs a public no-argument constructor and a public
                // runIntent(Context). A failure inside runIntent comes back wrapped as
                // InvocationTargetException and also ends in the IllegalStateException below.
                target.getMethod("runIntent", Context.class).invoke(target.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open " + className, e);
        }
    }
}
