/*
 * Drives HomeActivity and SelectThemeActivity under Robolectric. It covers the menu entries and
 * the intents they start, the theme choice stored for later screens, and the remote-config auto
 * notifications, which are saved through NoteDatabaseHelper at most once per stored interval. It
 * also covers the start of a screen from a notification tap. Each test reads started intents,
 * toasts and dialogs through Screens helpers.
 */
package app.notesin;

import static app.notesin.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void menuOpensVoiceTypingThemesAndChatBuddy() {
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.lloVoiceTyping).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen());
        home.findViewById(R.id.lloChangeTheme).performClick();
        assertEquals(SelectThemeActivity.class.getName(), nextScreen());
        home.findViewById(R.id.lloChatBuddy).performClick();
        assertEquals(FloatingActivity.class.getName(), nextScreen());
    }

    @Test
    public void helpOpensLanguagePacksOrSaysTheyAreMissing() {
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents that
        // no activity answers, so the missing language-pack installer shows up as a toast.
        shadowOf(app()).checkActivities(true);
        start(HomeActivity.class).findViewById(R.id.lloHelp).performClick();
        TextView download = dialog().findViewById(R.id.textDownloadLanguages);
        download.performClick();
        assertEquals("Offline Mode not available", toast());

        ComponentName languagePacks = new ComponentName("com.google.android.googlequicksearchbox",
                "com.google.android.voicesearch.greco3.languagepack.InstallActivity");
        // Once the installer activity is registered, the same link opens it.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(languagePacks);
        download.performClick();
        assertEquals(languagePacks, next().getComponent());
    }

    @Test
    public void shareSendsTheShareTextThroughAChooser() {
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.lloShareApp).performClick();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The four strings are joined with the platform line separator, with none after the last
        // one.
        String separator = System.getProperty("line.separator");
        assertEquals(home.getString(R.string.share_subject) + separator + home.getString(R.string.share_body1) + separator
                + home.getString(R.string.share_body2) + separator + home.getString(R.string.share_url),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateAndSisterAppsOpenTheStoreOrElseTheWeb() {
        shadowOf(app()).checkActivities(true);
        HomeActivity home = start(HomeActivity.class);
        int[] entries = {R.id.lloRateApp, R.id.lloVoiceCalc, R.id.lloTranslator};
        String[] apps = {"app.notesin", "app.voicecalc", "text.voice.translator"};
        // For each entry, the web page is opened while only the web intent is answered; once the
        // market: URI is answered, the store is opened.
        for (int i = 0; i < entries.length; i++) {
            Uri web = Uri.parse("https://play.google.com/store/apps/details?id=" + apps[i]);
            Uri store = Uri.parse("market://details?id=" + apps[i]);
            answer(new Intent(Intent.ACTION_VIEW, web));
            home.findViewById(entries[i]).performClick();
            assertEquals(web, next().getData());
            answer(new Intent(Intent.ACTION_VIEW, store));
            home.findViewById(entries[i]).performClick();
            assertEquals(store, next().getData());
        }
    }

    @Test
    public void chosenThemeIsStoredAndShownByTheNextScreen() {
        SelectThemeActivity themes = start(SelectThemeActivity.class);
        GridView grid = themes.findViewById(R.id.gridview);
        // There are 18 colours, and position 0 is Red.
        assertEquals(18, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals("Red", app().getSharedPreferences("app.notesin.theme", 0).getString("selected_theme", null));
        assertEquals(HomeActivity.class.getName(), nextScreen());
        HomeActivity home = start(HomeActivity.class);
        // The next HomeActivity shows the Red theme: its voice typing entry is filled with
        // #b71c1c.
        assertEquals(Color.parseColor("#b71c1c"), ((ColorDrawable) home.findViewById(R.id.lloVoiceTyping).getBackground()).getColor());
    }

    @Test
    public void themesGoBackToTheTypingWindowWhenStartedFromIt() {
        Intent intent = new Intent(app(), SelectThemeActivity.class).putExtra("back_action", "FloatingTyping");
        SelectThemeActivity themes = start(SelectThemeActivity.class, intent);
        // With back_action FloatingTyping, back starts an intent that resolves to
        // FloatingTypingActivity and finishes the theme screen.
        themes.onBackPressed();
        Intent back = next();
        assertEquals(FloatingTypingActivity.class.getName(), app().getPackageManager().resolveActivity(back, 0).activityInfo.name);
        assertTrue(themes.isFinishing());
    }

    @Test
    public void autoNotificationsAreFetchedOncePerInterval() {
        // The published JSON holds a notifications array in the shape that saveNotifications
        // reads.
        FirebaseRemoteConfig.publish("configns:firebase", "app_auto_notification",
                "{\"notifications\":[{\"n_id\":\"1\",\"n_title\":\"One\",\"n_body\":\"b\",\"click_action\":\"\"}]}");
        FirebaseRemoteConfig.publish("configns:firebase", "app_auto_notification_upd_interval", "5");
        start(HomeActivity.class);
        // The first start fetches and stores one pending row and keeps the interval, 5, in the
        // notification preferences.
        assertEquals(1, new NoteDatabaseHelper(app()).queryPendingNotifications().getCount());
        assertEquals(5, app().getSharedPreferences("app.notesin.notification", 0).getInt("app_auto_notification_upd_interval", 0));

        FirebaseRemoteConfig.publish("configns:firebase", "app_auto_notification",
                "{\"notifications\":[{\"n_id\":\"2\",\"n_title\":\"Two\"},{\"n_id\":\"3\",\"n_title\":\"Three\"}]}");
        // A start within the interval does not fetch again, so the newly published pair is not
        // stored.
        start(HomeActivity.class);
        assertEquals(1, new NoteDatabaseHelper(app()).queryPendingNotifications().getCount());

        // The interval counts days: setting last_prompt 5 days and 1 s back (432,001,000 ms) makes
        // the next start fetch, and the pending count then equals the two published notifications.
        prefs("app.notesin.notification", "last_prompt", System.currentTimeMillis() - 5L * 24 * 60 * 60 * 1000 - 1000);
        start(HomeActivity.class);
        assertEquals(2, new NoteDatabaseHelper(app()).queryPendingNotifications().getCount());
    }

    @Test
    public void notificationTapStartsItsScreenWithTheExtras() {
        // A tap arrives as HomeActivity's intent with click_action. The started intent uses that
        // value as its action inside the app.notesin package and carries the other extras.
        Intent tap = new Intent(app(), HomeActivity.class).putExtra("click_action", "FloatingTyping").putExtra("source", "push");
        start(HomeActivity.class, tap);
        Intent started = next();
        assertEquals("FloatingTyping", started.getAction());
        assertEquals("app.notesin", started.getPackage());
        assertEquals("push", started.getStringExtra("source"));
        // The start is counted as tracker event 0.
        assertEquals(1, app().getSharedPreferences("app.notesin.tracker", 0).getInt("event_0", 0));

        // Without click_action, HomeActivity starts nothing.
        start(HomeActivity.class);
        assertNull(next());
    }
}
