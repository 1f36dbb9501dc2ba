/*
 * Robolectric tests for the app's two ways of posting notifications. NotificationJobService,
 * scheduled when HomeActivity starts, takes notifications queued in NoteDatabaseHelper and posts
 * one per run, and posts nothing while the app is in front. MyFirebaseMessagingService turns a
 * push message's data map into a notification whose tap opens HomeActivity with extras. Both paths
 * add to the "event_1" count in the "app.notesin.tracker" preferences, which each test reads at
 * the end.
 */
package app.notesin;

import static app.notesin.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * JUnit makes a new test instance for each test, so this manager belongs to the current test's
     * application.
     */
    private final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

    private String postedTitle() {
        // Both job runs post under id 0, so the second post replaces the first and this reads the
        // latest one; the result is null when nothing was posted.
        Notification posted = shadowOf(notifications).getNotification(0);
        return posted == null ? null : posted.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void jobPostsOnePendingNotificationARunWhileTheAppIsNotInFront() throws Exception {
        prefs("app.notesin.notification", "last_prompt", System.currentTimeMillis());
        start(HomeActivity.class);
        // Starting HomeActivity schedules job 123, persisted across reboots and repeating every 30
        // minutes, which is 1,800,000 ms.
        JobInfo job = shadowOf((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(123);
        assertTrue(job.isPersisted());
        assertEquals(30 * 60 * 1000, job.getIntervalMillis());
        assertEquals(NotificationJobService.class.getName(), job.getService().getClassName());

        NoteDatabaseHelper database = new NoteDatabaseHelper(app());
        // Two notifications are queued: the first has a click action and the second has an empty
        // one.
        database.saveNotifications(new JSONArray("[{\"n_id\":\"7\",\"n_title\":\"First\",\"n_body\":\"b\",\"click_action\":\"FloatingTyping\"},"
                + "{\"n_id\":\"8\",\"n_title\":\"Second\",\"n_body\":\"b\",\"click_action\":\"\"}]"));
        NotificationJobService service = Robolectric.setupService(NotificationJobService.class);
        // Null job parameters are enough for these runs; under Robolectric's default process list
        // the app counts as in front, so nothing is posted.
        service.onStartJob(null);
        assertNull("the app is in front", postedTitle());

        ActivityManager activityManager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list makes the app count as not in front.
        shadowOf(activityManager).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        service.onStartJob(null);
        // The run posts the first queued notification, and its tap intent carries that
        // notification's click_action.
        assertEquals("First", postedTitle());
        Intent tap = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("FloatingTyping", tap.getStringExtra("click_action"));
        // One run leaves one notification pending; the next run takes the second and leaves none.
        assertEquals(1, database.queryPendingNotifications().getCount());
        service.onStartJob(null);
        assertEquals("Second", postedTitle());
        assertEquals(0, database.queryPendingNotifications().getCount());
        // "event_1" counts one for each notification posted, so 2 here.
        assertEquals(2, app().getSharedPreferences("app.notesin.tracker", 0).getInt("event_1", 0));
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensHomeWithItsExtras() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A message with no data posts nothing.
        service.onMessageReceived(new RemoteMessage(new HashMap<String, String>()));
        assertEquals(0, shadowOf(notifications).size());

        Map<String, String> data = new HashMap<>();
        data.put("title", "Hello");
        data.put("body", "Try the bubble");
        data.put("click_action", "FloatingTyping");
        // Names and values are split on "~" and paired by position, giving first=1 and second=2;
        // third has no value and gets no extra.
        data.put("name", "first~second~third");
        data.put("value", "1~2");
        service.onMessageReceived(new RemoteMessage(data));
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("FloatingTyping", tap.getStringExtra("click_action"));
        assertEquals("1", tap.getStringExtra("first"));
        assertEquals("2", tap.getStringExtra("second"));
        assertFalse(tap.hasExtra("third"));
        // One post counts once in "event_1".
        assertEquals(1, app().getSharedPreferences("app.notesin.tracker", 0).getInt("event_1", 0));
    }
}
