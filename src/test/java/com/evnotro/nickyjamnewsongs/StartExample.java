/*
 * Resolves the app's launcher activities under Robolectric and picks one by matching the end of
 * its class name against a system property. It then runs that activity through its lifecycle and
 * dumps its visible view tree and a PNG rendering. The AppHost is created first and closed in the
 * finally block, so it is released even when lookup or rendering throws. print walks the decor
 * view depth-first and skips hidden subtrees.
 */
package com.evnotro.nickyjamnewsongs;

import android.app.Activity;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start example, not a test: asks the package manager for the launcher entries, starts the
 * chosen screen (system property "screen", the first entry by default) with the stub media
 * server running, prints the visible views and writes target/screens/&lt;screen&gt;.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().withServer();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
            String wanted = System.getProperty("screen", "");
            String chosen = null;
            System.out.println("Launcher entries:");
            for (ResolveInfo entry : entries) {
                String name = entry.activityInfo.name;
                System.out.println("  " + name.substring(name.lastIndexOf('.') + 1) + "  \""
                        + entry.loadLabel(host.app.getPackageManager()) + "\"");
                // The first match wins, and an empty property matches every entry. The leading dot
                // keeps "Main" from matching "com.x.AudioMain" while still matching "com.x.Main".
                if (chosen == null && (wanted.isEmpty() || name.endsWith("." + wanted))) {
                    chosen = name;
                }
            }
            if (chosen == null) {
                throw new IllegalArgumentException("No launcher entry named " + wanted);
            }
            // setup() drives the activity through create, start, resume and visible, so the decor
            // view is attached and laid out before its size is read below.
            Activity activity = Robolectric.buildActivity(Class.forName(chosen).asSubclass(Activity.class),
                    new Intent(launcher).setClassName(host.app, chosen)).setup().get();
            host.runUntil(() -> false, 1500);
            System.out.println("Started " + chosen + ":");
            View root = activity.getWindow().getDecorView();
            print(root, "  ");
            File dir = new File("target/screens");
            dir.mkdirs();
            File png = new File(dir, activity.getClass().getSimpleName() + ".png");
            // createBitmap throws if either size is zero, so this depends on the layout done
            // during setup.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + png);
        } finally {
            host.close();
        }
    }

    private static void print(View view, String indent) {
        // isShown is false when any ancestor is not visible; returning here prunes the whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE || !view.isShown()) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // An id without a resource entry makes this throw Resources.NotFoundException, a
                // RuntimeException; the view is then printed without an id.
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException unnamed) {
                id = "";
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views with neither an id nor text are not printed, but their children are still visited
        // one level deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
