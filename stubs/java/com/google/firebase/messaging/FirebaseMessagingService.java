/*
 * Stand-in for Firebase Cloud Messaging's service (not served for this app's era): whoever
 * delivers a message (a run or test) builds a RemoteMessage and calls onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
