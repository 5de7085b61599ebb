/*
 * Drives the app from its launcher entry to the puzzle screen and dumps each screen it reaches.
 * start resolves the launcher activity through the package manager, builds it, clicks the view
 * whose text is the Play label, takes the intent the menu started and builds that activity as
 * well. show prints the visible view tree through print and renders the decor view into a PNG.
 * StandIn.start runs before any activity is built.
 */
package com.taldetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric (not a test of the suite): launches the launcher
 * activity as Android would, with the stand-in servers of stubs/ running, taps Play, and for each screen it reaches prints what it shows and
 * saves a screenshot under target/screens/. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        standin.StandIn.start();
        // ACTION_MAIN with CATEGORY_LAUNCHER, limited to the app's own package, makes
        // resolveActivity return this app's entry point and not another app's launcher activity;
        // if nothing matches, info is null and the next line throws.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // Setting the class name makes the intent explicit, so the activity receives the same
        // component a real launch would give it.
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the decor view is attached
        // and laid out before show measures it.
        Activity menu = Robolectric.buildActivity(launcher, launch).setup().get();
        show(menu, "01-main-menu");

        View play = Screens.withText(menu, menu.getString(R.string.btn_play));
        play.performClick();
        // The click only records the started intent in the shadow and launches nothing, so the
        // next activity is built by hand from that intent; if the click started nothing, this is
        // null and getComponent throws.
        Intent next = shadowOf(menu).getNextStartedActivity();
        Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity puzzle = Robolectric.buildActivity(nextClass, next).setup().get();
        // Runs work posted to the main looper during setup before the screen is dumped.
        shadowOf(Looper.getMainLooper()).idle();
        show(puzzle, "02-puzzle");
    }

    private static void show(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        System.out.println("== " + name + " (" + a.getClass().getSimpleName() + ")");
        print(a, root, "  ");
        // A window that is not laid out has width or height 0, which createBitmap rejects;
        // clamping to 1 yields a 1x1 image there instead of an exception.
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on the first run; on later runs it returns false, and the
        // result is not checked.
        out.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("   screenshot: " + out.getPath());
    }

    /**
     * The walk is depth first and prints every child at the same indent, so the output is a flat
     * list in drawing order.
     */
    private static void print(Activity a, View v, String indent) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a hidden subtree is
        // skipped with all its children.
        if (!v.isShown()) return;
        // View.NO_ID is -1, so views without an id get no name.
        String id = v.getId() > 0 ? safeName(a, v.getId()) : "";
        // A TextView with empty text falls through to the next check, where it is printed only
        // when it is clickable and not a group.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + id + ": " + ((TextView) v).getText());
        } else if (v instanceof ImageView || (v.isClickable() && !(v instanceof ViewGroup))) {
            System.out.println(indent + v.getClass().getSimpleName() + id);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(a, g.getChildAt(i), indent);
        }
    }

    private static String safeName(Activity a, int id) {
        try {
            return " #" + a.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return "";
        }
    }
}
