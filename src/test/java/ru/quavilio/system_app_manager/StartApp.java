/*
 * Resolves this app's launcher activity through the package manager, builds it by reflection and
 * drives it to a visible state. It then polls until the title text holds an opening parenthesis
 * before reading anything. Only views it finds visible are reported, and the picture is drawn
 * after all output.
 */
package ru.quavilio.system_app_manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import ru.quavilio.system_app_manager.activity.MainActivity;

/**
 * Starts the app as the launcher does, with Robolectric as the device, lets it settle, prints what
 * its first screen shows and writes its picture to target/start.png. Not part of the test run:
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        // setPackage limits resolution to this app, so another package's launcher cannot be
        // picked.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = pm().resolveActivity(launcher, 0).activityInfo.name;
        @SuppressWarnings("unchecked")
        final Activity started = Robolectric.buildActivity((Class<Activity>) Class.forName(name), launcher).setup().get();
        // Throws ClassCastException if the launcher entry is any class other than MainActivity.
        final MainActivity a = (MainActivity) started;
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The wait ends only once the title contains an opening parenthesis.
                return a.titleText.getText().toString().contains("(");
            }
        });

        System.out.println("Started: " + name);
        System.out.println("Title: " + title(a));
        for (int id : new int[] {R.id.apps_layout, R.id.about_layout, R.id.recommendations_layout, R.id.info_layout, R.id.view_root_hint}) {
            if (a.findViewById(id).getVisibility() == View.VISIBLE) {
                System.out.println("Visible: " + a.getResources().getResourceEntryName(id));
            }
        }
        for (String row : rows(a)) {
            System.out.println("Row: " + row);
        }

        View screen = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode lets draw render
        // real pixels into it.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and opening fails if the
        // target folder is missing.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
