// A small stand-in for the support library class, written for this project.
package android.support.v4.app;

import android.app.Activity;

/** Runtime permission calls, passed to the platform Activity. */
public class ActivityCompat {

    private ActivityCompat() {
    }

    /** Whether the activity should explain why it needs the permission before asking again. */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // This needs API 23; the support class also serves older versions.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Asks for the permissions; the answer comes to the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
