/*
 * Abstract DashboardActivity type that also acts as an AdapterView item-click listener.
 */
package com.mivorio.dev137436.app443710;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener {
}
