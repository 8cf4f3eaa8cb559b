package tordevik.com.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: the start of the app (README), `mvn -q test -Dtest=AppStart`; its name keeps it out of the default
 * test run. It plays the Android host and no more: it runs the backend stand-in and starts the manifest's content
 * providers (TestSupport.freshApp), launches the manifest's
 * MAIN/LAUNCHER activity as a launcher does, follows each activity the app itself starts, and prints the name
 * of each screen and writes it as a PNG to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.freshApp();
        Context app = RuntimeEnvironment.getApplication();

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screen = 1; intent != null; screen++) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
                if (target == null || !app.getPackageName().equals(target.activityInfo.packageName)) {
                    System.out.println("leaves the app: " + intent);
                    return;
                }
                component = new ComponentName(app, target.activityInfo.name);
            }
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            TestSupport.pump(1500);

            File png = new File(System.getProperty("basedir"), "target/screens/" + String.format("%02d-%s.png", screen, type.getSimpleName()));
            draw(activity, png);
            System.out.println("screen " + screen + ": " + type.getName() + " -> " + png.getPath());

            intent = TestSupport.nextStarted(activity, 5000);
        }
    }

    /** Draws the activity's whole window (its decor view) into a PNG. */
    private static void draw(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
