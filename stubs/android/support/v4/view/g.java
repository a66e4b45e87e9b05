// A small stand-in for the support library class, written for this project.
// The code calls it by its shrunk name: g.b starts a menu item's refresh spinner, g.a stops it.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

/** Shows a spinning progress bar in place of a menu item while it works. */
public class g {

    private g() {
    }

    /** Starts the spinner on the item (the menu item has no context: the application's is used). */
    public static void b(MenuItem item) {
        if (item.getActionView() == null) {
            ProgressBar spinner = new ProgressBar(ActivityThread.currentApplication());
            spinner.setIndeterminate(true);
            item.setActionView(spinner);
        }
    }

    /** Stops the spinner: the item shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
