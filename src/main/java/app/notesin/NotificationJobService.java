/*
 * Runs as the periodic job scheduled by HomeActivity and shows at most one locally stored
 * notification per run. It proceeds only when a network is connected and the app has no foreground
 * process. It then takes the first row from NoteDatabaseHelper.queryPendingNotifications, posts it
 * with its click_action as an extra for HomeActivity, and stamps the row's sent_date. All work
 * happens inside onStartJob, which returns false to mark the run finished, and exceptions are
 * swallowed so the job ends quietly.
 */
package app.notesin;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class NotificationJobService extends JobService {
    NoteDatabaseHelper database;
    @Override
    public boolean onStartJob(JobParameters params) {

        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        if (isConnected) {
            try {
                // execute(...).get() blocks the calling thread until the background check returns,
                // so the result is used synchronously.
                Boolean isInForeground = new ForegroundCheckTask().execute(this).get();
                if(!isInForeground){
                    database = new NoteDatabaseHelper(this);
                    // The helper decides which rows count as pending; only the first is used here,
                    // so several pending rows are shown one per run.
                    Cursor notificationCur = database.queryPendingNotifications();
                    if (notificationCur != null && notificationCur.getCount() > 0) {
                        notificationCur.moveToFirst();
                        // send notification
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            String chan1 = "notesin_channel_01";
                            String chan1Name = "notesin_channel_01";

                            NotificationChannel notificationChannel = new NotificationChannel(chan1, chan1Name, NotificationManager.IMPORTANCE_HIGH);
                            notificationChannel.setDescription("NotesIn Channel 01");
                            notificationChannel.enableLights(true);
                            notificationChannel.setLightColor(Color.RED);

                            notificationChannel.setShowBadge(false);
                            notificationManager.createNotificationChannel(notificationChannel);
                        }

                        Intent intent = new Intent(this, HomeActivity.class);

                        Bundle bundle = new Bundle();
                        // HomeActivity forwards this click_action when the notification is tapped.
                        bundle.putString("click_action", notificationCur.getString(notificationCur.getColumnIndex("click_action")));
                        intent.putExtras(bundle);

                        // Request code 0 with FLAG_UPDATE_CURRENT means every notification from
                        // this job shares one PendingIntent, whose extras are replaced by the
                        // latest.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "notesin_channel_01")
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(notificationCur.getString(notificationCur.getColumnIndex("n_title")))
                                .setContentText(notificationCur.getString(notificationCur.getColumnIndex("n_body")))
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent);

                        // The fixed id 0 makes each new notification from this job replace the
                        // previous one; it does not collide with push notification ids, which
                        // start at 1000.
                        notificationManager.notify(0, notificationBuilder.build());
                        //update db
                        String notificationId = notificationCur.getString(notificationCur.getColumnIndex("n_id"));
                        SQLiteDatabase db = database.getWritableDatabase();
                        // Stored as an eight-digit year, month and day string in the device's
                        // default time zone.
                        String sentDate = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
                        try {
                            ContentValues values = new ContentValues();
                            values.put("sent_date", sentDate);
                            // Matches on n_id, so only the row just shown is marked.
                            db.update("in_app_notification", values, "n_id = ? ", new String[]{notificationId});
                        } catch (Exception ex) {

                        } finally {
                            if (db.isOpen()) {
                                db.close();
                            }
                        }
                        NotificationTracker.recordEvent(this, 1);
                    }
                    if (notificationCur != null && !notificationCur.isClosed()) {
                        notificationCur.close();
                    }
                }
            } catch (Exception ex) {

            }
        }
        // False tells the scheduler that no work for this run continues in the background.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // True asks the scheduler to retry the job if the system stops it early.
        return true;
    }

    /**
     * Checks for a foreground process on a background thread; it is used only through the blocking
     * get() above.
     */
    final class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        private boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            // A null process list counts as not in the foreground.
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // A match needs both foreground importance and a process name equal to the package
                // name, so a process whose name carries a suffix does not count.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
