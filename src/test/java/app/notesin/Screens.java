/*
 * Static helpers that the Robolectric tests share. They reach the test application, store
 * preferences before a screen starts and start activities fully set up. They also read back what a
 * step left behind (the next started intent, the latest dialog and the latest toast) and run the
 * main looper so that posted work finishes. They hold no state of their own: each reads
 * Robolectric's records, so it answers for whatever happened most recently in the current test.
 */
package app.notesin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts screens as the app does and reads what they leave behind. */
final class Screens {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores key/value pairs (String, Integer, Long or Boolean values) in the named preferences. */
    static void prefs(String name, Object... keyValues) {
        // Key/value pairs are read two at a time: prefs("p", "a", 1, "b", "x") puts int a=1 and
        // string b="x". An odd count throws on keyValues[i + 1], and a value of any other type
        // fails the String cast.
        SharedPreferences.Editor editor = app().getSharedPreferences(name, 0).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else editor.putString(key, (String) value);
        }
        // commit writes synchronously, so a screen started next reads these values.
        editor.commit();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, so it
        // is on screen when returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app(), screen));
    }

    /** The next activity started by anything in the app, or null. */
    static Intent next() {
        // Each call takes the intent off Robolectric's queue, so two calls return two different
        // starts.
        return shadowOf(app()).getNextStartedActivity();
    }

    static String nextScreen() {
        // This throws NullPointerException when nothing was started.
        return next().getComponent().getClassName();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a button of the latest dialog and lets its handler run. */
    static void tap(int button) {
        dialog().getButton(button).performClick();
        // Running the looper lets the handler's posted work finish, so its effects can be checked
        // at once.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        // The result is null when no toast has been shown in this test.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Makes an app on this device answer the intent, once starts are checked. */
    static void answer(Intent intent) {
        // The package and class names only need to be present in the ResolveInfo; with
        // checkActivities(true), a start that matches nothing throws, and this adds a match.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
