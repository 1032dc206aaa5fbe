/*
 * Walks the launch chain from the launcher activity. Each activity is built and the main looper is
 * driven for up to three seconds or until it finishes. If it finished and started another
 * activity, that one is built next. The walk ends at the first activity that stays open, or that
 * finishes without a successor. That screen's class, title and visible texts are printed; nothing
 * is asserted, so the test fails only when something throws.
 */
package com.sollavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does: the manifest's launcher activity under Robolectric with the backend stand-in running,
 * following the activities it starts, then prints the screen it lands on.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends BackendTest {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity;
        while (true) {
            System.out.println("started " + next.getComponent().getShortClassName());
            // setup() takes the activity through creation to resumed and visible, as a real launch
            // would.
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // A wall-clock budget of 3 000 ms; the loop exits early as soon as the activity is
            // finishing.
            long end = System.currentTimeMillis() + 3000;
            while (!activity.isFinishing() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            next = shadowOf(activity).getNextStartedActivity();
            // An activity still open after its budget is the landing screen; one that finished
            // with nothing started ends the walk too.
            if (!activity.isFinishing() || next == null) {
                break;
            }
        }
        // Prefers the support action bar title when there is one, otherwise the window title.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title: " + title);
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // isShown also checks ancestors, so a hidden view prunes its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped so only visible content is printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
