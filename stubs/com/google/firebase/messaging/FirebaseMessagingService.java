// Stand-in for Firebase Cloud Messaging's service, which needs Google Play services and Google's
// servers: a plain Service whose callbacks do nothing until overridden. The host delivers the calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Always null here, so nothing can bind, whereas Firebase's real service returns its own
        // binder.
        return null;
    }
}
