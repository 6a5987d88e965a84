package com.mivorio.dev137436.app443710;

import android.app.Application;

/**
 * Application base class of MivorioApplication. It adds no members of its own.
 */
public class AirBopApplication extends Application {
}
