/*
 * Runs each launcher activity of the app's own package in turn under Robolectric with native
 * graphics, after binding the app's services through AppHarness. For each screen it lets the
 * harness settle, prints the action bar title, each list row's title and source type and the
 * player controls' texts, then draws the window's decor view into a PNG under target and destroys
 * the activity before the next one is built.
 */
package com.elvania.jostenan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (see README): launches each launcher screen under Robolectric with the
 * services running, prints what it shows and saves a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Limiting the query to this package keeps out launcher activities of other apps.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        for (ResolveInfo info : launchers) {
            // The resolved name is loaded by reflection; asSubclass throws ClassCastException for
            // a class that is not an Activity, which ends the whole run.
            show(Class.forName(info.activityInfo.name).asSubclass(Activity.class));
        }
    }

    private void show(Class<? extends Activity> type) throws Exception {
        AppHarness harness = new AppHarness(RuntimeEnvironment.getApplication()).bindServices();
        // setup() drives create, start, postCreate, resume and visible, so the views exist and are
        // laid out before they are read and drawn.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        harness.settle(1500, 20000);
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + ": " + activity.getActionBar().getTitle());
        AudioListAdapter adapter = (AudioListAdapter) ((android.support.v7.widget.RecyclerView)
                activity.findViewById(R.id.recycler)).getAdapter();
        // A null adapter prints no rows instead of failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            System.out.println("  row " + (i + 1) + ": " + item.title + " [" + item.source.type + "]");
        }
        System.out.println("  controls: " + text(activity, R.id.track_title) + "  "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A view the layout lacks gives an empty string, so the controls line still prints.
        return view != null ? view.getText().toString() : "";
    }
}
