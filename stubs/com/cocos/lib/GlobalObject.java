/*
 * Stand-in for the Cocos engine's GlobalObject (the engine is not served here): the running
 * activity, and the engine version that games' manifests name a range of.
 */
package com.cocos.lib;

import android.app.Activity;

public class GlobalObject {
    private static final int VERSION = 3;
    private static Activity activity;

    public static void setActivity(Activity activity) {
        GlobalObject.activity = activity;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static int getVersion() {
        return VERSION;
    }
}
