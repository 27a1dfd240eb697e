// Stand-in for Firebase's FirebaseInstanceId: a random token made once per install and kept in SharedPreferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = ActivityThread.currentApplication().getSharedPreferences("firebase_instance_id", 0);
        String token = preferences.getString("token", null);
        if (token == null) {
            // Firebase fetches its token from its servers, while this stub makes a random UUID
            // locally.
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).commit();
        }
        return new Task<>(new InstanceIdResult(token));
    }
}
