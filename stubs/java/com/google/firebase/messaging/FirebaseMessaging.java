// Stand-in for Firebase's FirebaseMessaging: topics kept in SharedPreferences, and deliver(), the push service's side, for the device stand-in.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        SharedPreferences preferences = ActivityThread.currentApplication().getSharedPreferences("firebase_messaging", 0);
        Set<String> topics = new HashSet<>(preferences.getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        preferences.edit().putStringSet("topics", topics).commit();
        return new Task<>(null);
    }

    /**
     * Delivers a data message, on the calling thread, to the app's service declared for
     * com.google.firebase.MESSAGING_EVENT, as the push service would.
     */
    public static void deliver(Context context, Map<String, String> data) throws ReflectiveOperationException {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty())
            throw new IllegalStateException("No service declared for com.google.firebase.MESSAGING_EVENT");
        for (ResolveInfo info : services)
            FirebaseMessagingService.receive(context, info.serviceInfo.name, new RemoteMessage(data));
    }
}
