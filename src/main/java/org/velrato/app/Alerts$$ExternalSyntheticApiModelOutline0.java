package org.velrato.app;

import android.app.NotificationChannel;

//Synthesized class
public final class Alerts$$ExternalSyntheticApiModelOutline0 {
    /**
     * Each overload passes its arguments unchanged to the framework call and returns its result.
     */
    public static int m(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void m(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
