// Stand-in for Firebase's FirebaseMessagingService: the app's subclass is handed each message that FirebaseMessaging.deliver brings.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Firebase calls onMessageReceived on a background thread; this stub calls it on the caller's
     * thread.
     */
    static void receive(Context context, String className, RemoteMessage message) throws ReflectiveOperationException {
        FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(className, true, context.getClassLoader()).getDeclaredConstructor().newInstance();
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        service.onMessageReceived(message);
        service.onDestroy();
    }
}
