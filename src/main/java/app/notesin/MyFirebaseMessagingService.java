/*
 * Turns incoming push messages that carry a data payload into system notifications that open
 * HomeActivity. The data map is read as JSON, and its title and body become the notification text.
 * click_action and the tilde-separated name/value pairs become intent extras, which HomeActivity
 * later forwards to the screen named by click_action. Messages without data fields show nothing.
 */
package app.notesin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage.getData().size() > 0) {
            // Missing keys do not throw, because optString returns its default instead.
            JSONObject jsonObject = new JSONObject(remoteMessage.getData());
            showNotification(jsonObject.optString("title"),
                    jsonObject.optString("body"),
                    jsonObject.optString("click_action"),
                    jsonObject.optString("name"),
                    jsonObject.optString("value")
                    );

        }

    }

    private void showNotification(String title, String message, String click_action, String name, String value) {
        Random r = new Random();
        // The random id runs from 1000 to 9998 inclusive. It is also the PendingIntent request
        // code, so separate notifications keep separate extras instead of FLAG_UPDATE_CURRENT
        // overwriting one shared intent.
        int notificationId = r.nextInt(8999) + 1000;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String chan1 = "notesin_channel_01";
            String chan1Name = "notesin_channel_01";

            // Recreating a channel id that already exists does not reset settings the user
            // changed, such as importance.
            NotificationChannel notificationChannel = new NotificationChannel(chan1, chan1Name, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("NotesIn Channel 01");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);

            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(this, HomeActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("click_action", click_action);
        try {
            // Pairs are matched by position: name "a~b" with value "1~2" gives extras a=1 and b=2.
            // If value has fewer parts, the index error is caught and the remaining names are
            // skipped.
            String[] nameArr = name.split("~");
            String[] valueArr = value.split("~");
            for(int i=0;i<nameArr.length;i++){
                bundle.putString(nameArr[i], valueArr[i]);
            }
        }catch(Exception ex){}
        intent.putExtras(bundle);
        // Clears any activities above an existing HomeActivity in the task, so the tap lands on
        // home.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "notesin_channel_01")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        notificationManager.notify(notificationId, notificationBuilder.build());
        NotificationTracker.recordEvent(getApplicationContext(), 1);
    }

}
