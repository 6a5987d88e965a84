/*
 * Home-screen base that names itself "Dashboard" for analytics and shows no Up navigation.
 */
package com.mivorio.dev137436.app443710;

/**
 * Base of the home screen. It is the top of the app, so it has no Up arrow; the concrete screen
 * sets its own layout through setContentView().
 */
public abstract class DashboardActivity extends MivorioActivity {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }
}
