/*
 * Starts the app's launcher activity on Robolectric's emulated device and saves its rendered
 * screen as a PNG. The storage stats for the data directory are copied from the host disk, so the
 * free-space readout shows real numbers. It then waits until the app's list has arrived before
 * drawing.
 */
package online.lanviria.cachedoctor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric's device as a launcher would and writes its screen to
 * target/cachedoctor-screen.png. Its name keeps it out of the test run:
 * mvn test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        File disk = new File(".").getAbsoluteFile();
        // Both counts are in 4096-byte blocks and are narrowed to int to fit
        // ShadowStatFs.registerStats.
        int free = (int) (disk.getUsableSpace() / 4096);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / 4096), free, free);
        String name = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(name);
        // The class named by the launch intent must be loaded and cast to Activity, because
        // Robolectric.buildActivity takes a class rather than an intent.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // The scan runs on the app's worker thread and posts its list to the main looper.
        View decor = activity.getWindow().getDecorView();
        ArrayList<View> count = new ArrayList<>();
        // Polls up to 100 times at 50 ms each, about 5 seconds in all, and stops at the first view
        // whose text contains " installed".
        for (int i = 0; i < 100 && count.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(activity.getMainLooper()).idle();
            decor.findViewsWithText(count, " installed", View.FIND_VIEWS_WITH_TEXT);
        }
        // The bitmap takes the decor view's laid-out size, which the landscape 960x540 dp
        // qualifiers set.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/cachedoctor-screen.png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out);
    }
}
