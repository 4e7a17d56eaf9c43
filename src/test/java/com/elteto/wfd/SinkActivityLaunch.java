/*
 * Builds the activity from the manifest's launch intent instead of naming a class, so it runs
 * whichever SinkActivityBase subclass the manifest declares. The target directory must already
 * exist, or opening the output file throws.
 */
package com.elteto.wfd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app's launcher activity, lets it begin its search, prints its status
 * and saves a picture of its window to target/sink-activity.png. Run with -Dtest=SinkActivityLaunch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SinkActivityLaunch {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher activity does not extend
        // SinkActivityBase.
        SinkActivityBase activity = Robolectric.buildActivity(Class.forName(
                intent.getComponent().getClassName()).asSubclass(SinkActivityBase.class), intent)
                .setup().get();
        // The pause gives the background search time to run, and idling the main looper then
        // applies any status updates it posted before the text is read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.status)).getText());

        View window = activity.getWindow().getDecorView();
        // The decor view must have been laid out at a non-zero size, or createBitmap throws; the
        // native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/sink-activity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Ends the repeating search so that no background work outlives the run.
        activity.stopSearch();
    }
}
