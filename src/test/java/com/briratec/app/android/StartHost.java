package com.briratec.app.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.briratec.backend.BackendStandIn;
import com.rest.StartedRequests;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README's start command): starts the backend stand-in, launches the manifest's
 * launcher activity with BriratecApplication, follows the activities it starts, and saves a
 * screenshot of the screen it ends on as target/start.png. An activity that finishes in onCreate
 * is not started further, as on Android.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {

    /**
     * Run as a single test so the whole start happens in one Robolectric environment.
     */
    @Test
    public void start() throws Exception {
        BackendStandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        // Null if the manifest has no launcher activity, in which case the loop does not run.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            screen = controller.get();
            // An activity finished in onCreate still gets its next started activity checked.
            if (!screen.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            // Runs the requests the screen started before reading the next started activity.
            StartedRequests.run();
            intent = shadowOf(screen).getNextStartedActivity();
        }
        // lets it run a while (delayed work such as the sign-in buttons appearing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View view = screen.getWindow().getDecorView();
        // Measured, laid out and drawn at the same 480 by 800 pixels as the bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Relative to the working directory; mkdirs does nothing if target already exists.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("started " + screen.getClass().getName() + "; screenshot in target/start.png");
        BackendStandIn.stop();
    }
}
