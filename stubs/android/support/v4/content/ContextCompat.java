// A small stand-in for the support library class, written for this project.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

/** Permission checks and service starts that work on every Android version. */
public class ContextCompat {

    private ContextCompat() {
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        // Unlike the support class, this does not reject a null permission.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Starts a service that will call startForeground (Android O on), else a plain start. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
