package com.vallanor.bestnasheed;

import android.app.Application;

/**
 * Stand-in for the base application class of the push-messaging SDK, which is not part of this
 * build. It adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
