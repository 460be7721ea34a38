/* Stand-in for Firebase's instance id (com.google.firebase.iid.FirebaseInstanceId), for builds and tests without Firebase.
   The token is made once per install and kept in the app's preferences, as Firebase keeps its own. */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Firebase finds the application through its init provider; the stand-in asks the process for it.
        SharedPreferences pref = ActivityThread.currentApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String token = pref.getString("token", null);
        if (token == null) {
            // A random 32-digit hex id, not a server-issued token as in Firebase.
            token = UUID.randomUUID().toString().replace("-", "");
            pref.edit().putString("token", token).apply();
        }
        return Task.forResult(new InstanceIdResult(token));
    }
}
