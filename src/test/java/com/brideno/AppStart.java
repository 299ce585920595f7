/*
 * Robolectric tests with native graphics that drive the app's entry activities through their
 * lifecycle and save what they draw. One test shows the main activity's splash, then idles the
 * looper and shows the main screen. The other starts at the password screen and follows each
 * activity that the current one starts, up to three hops. show prints each visible text and writes
 * a 1080×1920 PNG per screen.
 */
package com.brideno;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideno.DanceFloorGame.LVAPasswordScreen;
import com.brideno.masterproject.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs each launcher activity as Android starts it, prints the texts on screen and
 * writes a screenshot of each screen under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void masterproject() throws Exception {
        // Runs the lifecycle up to resume but leaves the window hidden until visible() below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        Activity activity = controller.get();
        // Shown before the window is: once it is, the frames of the splash's fade advance the clock.
        show(activity, "masterproject-splash");
        controller.visible();
        // Advances the clock five seconds, running delayed tasks posted on the main thread, such
        // as a timed switch away from the splash.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        show(activity, "masterproject-main");
    }

    @Test
    public void danceFloorGame() throws Exception {
        Activity activity = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
        show(activity, "dancefloorgame-password");
        // Each screen starts the next one; start it as Android would.
        for (int i = 0; i < 3; i++) {
            // Takes the intent off Robolectric's queue of started activities, so each loop sees
            // the next one; null ends the walk early.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) break;
            // Throws if the started component is not an Activity.
            Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Built with the intent itself, so its extras reach the new screen.
            activity = Robolectric.buildActivity(nextClass, next).setup().get();
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
            show(activity, "dancefloorgame-" + nextClass.getSimpleName());
        }
        assertNotNull(activity);
    }

    public static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before the window is visible the decor view is not attached, so the content view is
        // drawn instead.
        if (!root.isAttachedToWindow()) root = activity.findViewById(android.R.id.content);
        // A view removed while its animation runs is drawn until the animation ends; nothing draws
        // frames here, so the splash's fade would never end and stay over the tabs.
        clearDisappearingChildren(root);
        System.out.println("== " + name + " (" + activity.getClass().getName() + "), title: " + activity.getTitle()
                + (activity.getActionBar() != null ? ", action bar: " + activity.getActionBar().getTitle() : ""));
        printTexts(root);
        // Measures at a fixed phone size regardless of the emulated configuration.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output folder can be changed with the screenshots.dir system property.
        File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void clearDisappearingChildren(View view) {
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            // Recurses so disappearing children are cleared in every nested group, not just the
            // root.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clearDisappearingChildren(((ViewGroup) view).getChildAt(i));
        }
    }

    static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree, matching what the screen shows.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
