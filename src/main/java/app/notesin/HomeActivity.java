/*
 * Builds the home screen as a set of tappable rows that open other screens, a help dialog, a share
 * sheet or store listings. On each creation it also schedules the periodic NotificationJobService.
 * When a network is connected and the refresh interval has passed, it clears the
 * in_app_notification table and refills it from a remote-config JSON payload through
 * NoteDatabaseHelper. The interval comes from shared preferences and is overwritten by the remote
 * value after a successful fetch, so a new interval applies only from the next onCreate. Finally
 * it forwards any click_action extra, as set by the notification builders, to the matching screen
 * inside this package.
 */
package app.notesin;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
    FirebaseRemoteConfig remoteConfig;
    /**
     * Preferences file and key holding the time, in epoch milliseconds, of the last notification
     * refresh; zero or absent means none has run yet.
     */
    String prefsName = "app.notesin.notification", lastPromptKey = "last_prompt";
    NoteDatabaseHelper notificationDb;
    /**
     * Default refresh interval in days; onCreate replaces it with the stored value before any use.
     */
    int updateIntervalDays=3;
    /**
     * The 24L literal forces long arithmetic: 3 days gives 3 * 24 * 60 * 60 * 1000 = 259,200,000
     * ms, and 30 days gives 2,592,000,000, which would overflow an int.
     */
    long updateIntervalMillis = updateIntervalDays * 24L * 60 * 60 * 1000;
    /**
     * The same key is used to read the interval from remote config and to cache it in the
     * preferences file named by prefsName.
     */
    String updateIntervalKey = "app_auto_notification_upd_interval";
    private JobScheduler jobScheduler;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_home);

        notificationDb = new NoteDatabaseHelper(this);
        // Reads the cached interval, falling back to 3 days, then recomputes the millisecond
        // value, because the field initializer ran with the default.
        updateIntervalDays = getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(updateIntervalKey, 3);
        updateIntervalMillis = updateIntervalDays * 24L * 60 * 60 * 1000;

        LinearLayout lloVoiceTyping = findViewById(R.id.lloVoiceTyping);
        lloVoiceTyping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen stays on the back stack, unlike the theme and chat rows below, which
                // finish it.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout lloChangeTheme = findViewById(R.id.lloChangeTheme);
        lloChangeTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SelectThemeActivity.class);
                startActivity(intent);
                // Home is finished here; SelectThemeActivity starts a fresh HomeActivity when it
                // goes back.
                finish();
            }
        });
        LinearLayout lloHelp = findViewById(R.id.lloHelp);
        lloHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final HomeActivity activity = HomeActivity.this;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View usageView = inflater.inflate(R.layout.usage_terms,null);
                builder.setView(usageView);

                final TextView textPrivacyPolicy = usageView.findViewById(R.id.textPrivacyPolicy);
                // Makes links embedded in the policy text respond to taps.
                textPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                TextView textDownloadLanguages = usageView.findViewById(R.id.textDownloadLanguages);
                textDownloadLanguages.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                // Targets an explicit activity in another package; when it is not
                                // installed, startActivity throws ActivityNotFoundException and a
                                // toast is shown instead.
                                intent.setComponent(new ComponentName("com.google.android.googlequicksearchbox","com.google.android.voicesearch.greco3.languagepack.InstallActivity"));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getApplicationContext(), "Offline Mode not available", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                );

                // The button only closes the dialog.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
            }
        });

        LinearLayout lloChatBuddy = findViewById(R.id.lloChatBuddy);
        lloChatBuddy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FloatingActivity.class);
                startActivity(intent);
                finish();
            }
        });

        LinearLayout lloShareApp = findViewById(R.id.lloShareApp);
        lloShareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The message is the subject, two body lines and the link, each separated by the
                // platform line separator; the subject is also passed on its own for targets that
                // read EXTRA_SUBJECT.
                String shareMessage = getString(R.string.share_subject) + System.getProperty("line.separator");
                shareMessage = shareMessage + getString(R.string.share_body1) + System.getProperty("line.separator");
                shareMessage = shareMessage + getString(R.string.share_body2) + System.getProperty("line.separator");
                shareMessage = shareMessage + getString(R.string.share_url);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(sendIntent, "Share via"));
            }
        });

        LinearLayout lloRateApp = findViewById(R.id.lloRateApp);
        lloRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // First tries the market scheme; if no app handles it, the catch opens the
                    // same listing over https. NO_HISTORY keeps the store page out of the back
                    // stack, and the other two flags open it as a separate task.
                    Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", "market://details", getPackageName())));
                    rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    startActivity(rateAppIntent);
                } catch (ActivityNotFoundException e) {
                    Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", "https://play.google.com/store/apps/details", getPackageName())));
                    rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    startActivity(rateAppIntent);
                }
            }
        });

        LinearLayout lloVoiceCalc = findViewById(R.id.lloVoiceCalc);
        lloVoiceCalc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same market-then-https fallback as the rate row, but for a fixed package id
                    // instead of this app's.
                    Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", "market://details", "app.voicecalc")));
                    rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    startActivity(rateAppIntent);
                } catch (ActivityNotFoundException e) {
                    Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", "https://play.google.com/store/apps/details", "app.voicecalc")));
                    rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    startActivity(rateAppIntent);
                }
            }
        });

        LinearLayout lloTranslator = findViewById(R.id.lloTranslator);
        lloTranslator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same fallback pattern again, for another fixed package id.
                    Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", "market://details", "text.voice.translator")));
                    rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    startActivity(rateAppIntent);
                } catch (ActivityNotFoundException e) {
                    Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", "https://play.google.com/store/apps/details", "text.voice.translator")));
                    rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    startActivity(rateAppIntent);
                }
            }
        });


        try {
            jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            ComponentName componentName = new ComponentName(getPackageName(), NotificationJobService.class.getName());
            // Job id 123 runs NotificationJobService every 30 * 60 * 1000 = 1,800,000 ms, which is
            // 30 minutes, and is persisted across reboots. Scheduling an id that already exists
            // replaces that job, so calling this on every onCreate keeps a single job. Any failure
            // is ignored and the screen still loads.
            JobInfo jobInfo = new JobInfo.Builder(123, componentName).setPersisted(true).setPeriodic(30 * 60 * 1000).build();
            jobScheduler.schedule(jobInfo);
        }catch(Exception e){}



        /*
            Auto notification check update
         */
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only an active network that is connected counts.
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        if (isConnected) {
            SharedPreferences sharedPref = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            long now = System.currentTimeMillis();
            long lastPromptMillis = sharedPref.getLong(lastPromptKey,0);
            // On the first run no timestamp exists, so one is set a single millisecond more than
            // an interval in the past. With now = N and interval I, the check below compares N >
            // (N - I - 1) + I = N - 1, which is true, so the first online launch always refreshes.
            if(lastPromptMillis==0){
                lastPromptMillis = now - updateIntervalMillis - 1;
                editor.putLong(lastPromptKey, lastPromptMillis);
            }
            if(now > (lastPromptMillis + updateIntervalMillis)) {
                // The new timestamp is committed before the fetch starts, so a failed or slow
                // fetch still waits a full interval before the next attempt. This also replaces
                // the value put on the first run.
                editor.putLong(lastPromptKey, System.currentTimeMillis()).commit();
                // Delete existing Auto Notifications
                try {
                    SQLiteDatabase db = notificationDb.getWritableDatabase();
                try {
                    // Old rows are removed before downloading, so if the fetch below fails the
                    // table stays empty until the next refresh. The null where clause deletes
                    // every row.
                    db.delete(
                            "in_app_notification",
                            null,
                            null);
                }catch (Exception ex){

                } finally {
                    if (db.isOpen()) {
                        db.close();
                    }
                }

                // Download and Add Auto Notifications
                remoteConfig = FirebaseRemoteConfig.getInstance();
                // The listener runs later, after onCreate has returned; the outer try only covers
                // starting the fetch.
                remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Activated values are read right away in the same callback.
                            remoteConfig.activateFetched();
                            String autoNotificationConfig = remoteConfig.getString("app_auto_notification", "configns:firebase");
                            try {
                                JSONObject jsonObject = new JSONObject(autoNotificationConfig);
                                // optJSONArray yields null when the key is absent or is not an
                                // array, and that value is handed to saveNotifications unchanged.
                                JSONArray notificationsArray = jsonObject.optJSONArray("notifications");
                                notificationDb.saveNotifications(notificationsArray);
                                SharedPreferences.Editor editor = getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
                                // Reached only after saving succeeds. A non-numeric value throws
                                // NumberFormatException, which keeps the saved notifications but
                                // leaves the cached interval unchanged. The fields are not updated
                                // here, so a new value applies from the next onCreate.
                                editor.putInt(updateIntervalKey, Integer.parseInt(remoteConfig.getString(updateIntervalKey, "configns:firebase")));
                                editor.commit();
                            } catch (JSONException | NumberFormatException e) {
                            }
                        }
                    }
                });
                } catch (Exception ex) {

                }
            }else{
                // Not yet due, so no refresh happens; only the pending editor is committed.
                editor.commit();
            }
        }

        // Runs on every creation, whether or not the network check passed.
        NotificationTracker.recordEvent(this, 0);
        Bundle extras = getIntent().getExtras();
        try {
            // click_action comes from notifications built by MyFirebaseMessagingService and
            // NotificationJobService. A non-empty value is used as an intent action limited to
            // this package, and all extras are copied onward. If no activity here handles that
            // action, the throw is ignored and the home screen stays shown.
            if (extras != null && getIntent().getStringExtra("click_action") != null && !getIntent().getStringExtra("click_action").equals("")) {
                Intent intent = new Intent(getIntent().getStringExtra("click_action"));
                intent.setPackage(getPackageName());
                intent.putExtras(extras);
                startActivity(intent);
            }
        }catch(Exception ex){

        }

    }

}
