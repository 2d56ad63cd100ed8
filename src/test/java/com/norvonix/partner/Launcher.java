/*
 * Drives the app from launch to its first settled screen in one test method. start resolves the
 * launcher activity from the manifest and builds it through Robolectric's full lifecycle. The main
 * looper is then advanced three seconds so that screen can start the next one, and a guide screen
 * is ended through TestSupport before the screen it starts is built. settle and collect then poll
 * the visible view tree until its texts stop changing.
 */
package com.norvonix.partner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvonix.partner.activity.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app in Robolectric, its host here. Starts the backend
 * stand-in, launches the manifest's launcher activity, follows it to the screen it opens (through
 * the guide on a first launch) and prints the texts that screen shows. The ordinary test run
 * leaves this class out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        BackendServer.ensureStarted();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first matching activity is taken; the list is empty if the manifest declares no
        // launcher activity, and get(0) then throws.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // Naming the class makes the intent explicit, which start needs because it reads the
        // intent's component.
        launch.setClassName(app, info.activityInfo.name);
        Activity activity = start(launch);
        System.out.println("Started " + activity.getClass().getSimpleName());
        // idleFor moves the clock on by 3 s and runs any posts delayed within that time, so a
        // screen that opens another after a delay gets to do so.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // null when the launched screen started nothing.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            activity = start(next);
            System.out.println("Then " + activity.getClass().getSimpleName());
        }
        if (activity instanceof GuideActivity) {
            TestSupport.endGuide(activity);
            activity = start(shadowOf(app).getNextStartedActivity());
            System.out.println("Then " + activity.getClass().getSimpleName());
        }
        List<String> texts = settle(activity);
        System.out.println("The screen shows:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must be explicit; asSubclass throws ClassCastException if the named class is
        // not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, post-create, resume and becoming
        // visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the screen's requests come back until what it shows stays the same for a while. */
    private static List<String> settle(Activity activity) throws InterruptedException {
        List<String> last = new ArrayList<>();
        int still = 0;
        // Stops after 10 unchanged rounds in a row or after 150 rounds, about 15 s at 100 ms each.
        for (int i = 0; i < 150 && still < 10; i++) {
            // The real sleep gives background threads time to post their HTTP answers to the main
            // looper before idle runs them.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            List<String> now = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), now);
            // List equality compares texts in order, so a reordering also counts as a change.
            still = now.equals(last) ? still + 1 : 0;
            last = now;
        }
        return last;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view's whole subtree is skipped, including children that are themselves
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // The walk is depth-first with a parent before its children, so texts come out in
            // view-tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
