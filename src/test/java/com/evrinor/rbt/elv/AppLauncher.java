/*
 * Runs under Robolectric with native graphics, so drawing the decor view produces real pixels. For
 * each launcher activity that passes the filter, it makes a bindable service host and builds the
 * activity through setup. It then settles the host, saves a PNG of the window and walks the view
 * tree printing its texts.
 */
package com.evrinor.rbt.elv;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app here as Android's launcher would: each launcher activity the package manager
 * lists (or the one named by -Dscreen), with its services, then writes a picture of its window to
 * target/ and prints the texts on it. Run: mvn -q test -Dtest=AppLauncher [-Dscreen=Audio288125]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty property keeps every launcher activity; otherwise only names ending in a dot
        // followed by the value are launched.
        String wanted = System.getProperty("screen", "");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            String name = info.activityInfo.name;
            if (!name.endsWith("." + wanted) && !wanted.isEmpty())
                continue;
            ServiceHost host = new ServiceHost().bindable();
            // The activity starts with the launcher's MAIN intent, aimed at this class and flagged
            // NEW_TASK.
            Intent intent = new Intent(main).setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            // The host settles after setup and before the window is drawn.
            host.settle();
            View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size from setup.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // Named after the simple class name, e.g. ...elv.Audio288125 gives
            // target/Audio288125.png.
            File file = new File("target", name.substring(name.lastIndexOf('.') + 1) + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(name + " -> " + file);
            printTexts(window);
        }
    }

    private static void printTexts(View view) {
        // GONE and INVISIBLE views are skipped together with all their children; visible TextViews
        // with text are printed depth first.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
