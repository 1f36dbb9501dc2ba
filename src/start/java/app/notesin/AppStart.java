/*
 * Drives the real launch path under Robolectric and saves what two screens draw as PNG files. A
 * transliteration server from inputtools is started on a free port, and its URL is published as a
 * system property before any activity exists, so the keyboard reaches it. The run opens Voice
 * Typing from the home menu, picks a language and opens the keyboard popup's first entry. It then
 * pictures the notes screen.
 */
package app.notesin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import inputtools.TransliterationServer;

/**
 * Starts the app as its launcher does, under Robolectric, with the transliteration stand-in
 * running and the app pointed at it: HomeActivity first, then Voice Typing with the
 * English-to-native keyboard open. Each screen is left as a picture under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the bound address.
        HttpServer server = TransliterationServer.start(0);
        System.setProperty("notesin.inputtools.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/inputtools/request");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.notesin");
        Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        picture(home, "target/home.png");

        home.findViewById(R.id.lloVoiceTyping).performClick();
        // The permission is granted before MainActivity is built from the intent HomeActivity
        // started, so that screen finds microphone access already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity notes = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The language dialog's third entry is clicked next; ChatBuddyTest reads that entry as
        // te-IN.
        notes.findViewById(R.id.tvLanguage).performClick();
        ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_list)).getChildAt(2).performClick();
        notes.findViewById(R.id.ivKeyboard).performClick();
        ListView keyboards = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Position 0 is the English-to-native keyboard entry.
        keyboards.performItemClick(null, 0, 0);
        picture(notes, "target/keyboard.png");
        server.stop(0);
    }

    private static void picture(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at the window's current size gives the view tree its final
        // bounds before it is drawn into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target/ must already exist, because FileOutputStream does not create directories. PNG is
        // lossless, so the quality of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of " + activity.getClass().getSimpleName() + ": " + file);
    }
}
