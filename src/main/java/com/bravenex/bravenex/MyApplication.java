/*
 * Application subclass that opens the Realm database at schema version 2 on startup and serves as
 * the static gateway to one private SharedPreferences file, "AccessToken". That file holds the
 * bearer header, refresh token, user data, locale and other string items. A copy of the
 * Authorization header is kept in a static field so network code can read it without touching
 * preferences, and every method that writes that header refreshes the copy right after. Static
 * helpers go through mInstance, so they require onCreate to have run. It also caches one font and
 * switches the app locale, optionally restarting the calling activity.
 */
package com.bravenex.bravenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.models.LoginInfo;
import com.bravenex.bravenex.models.RayanSecurityInfo;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Date;
import java.util.Locale;

public class MyApplication  extends MultiDexApplication{
    private static Typeface typeface = null;
    private static MyApplication mInstance;
    /**
     * Cached "Authorization" preference value; it is an empty string when none is stored.
     */
    private static String apiKey="";
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        Realm.init(getApplicationContext());
        RealmConfiguration config = new RealmConfiguration.Builder()
                                .schemaVersion(2)
                                .migration(new RealmMigrations())
                                .build();
        Realm.setDefaultConfiguration(config);
        // Opening and closing one instance with this config makes Realm run RealmMigrations at
        // startup whenever the stored schema is older than version 2.
        Realm realm = Realm.getInstance(config);
        realm.close();

        MultiDex.install(getApplicationContext());
        SharedPreferences preferences = getSharedPreferences("AccessToken", Context.MODE_PRIVATE);
        // Loads the saved header so requests made before any login call already carry it.
        apiKey=preferences.getString("Authorization","");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }


    public static Context getContext() {
        // Needs onCreate to have set mInstance; a call before that throws a NullPointerException.
        return mInstance.getApplicationContext();
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }


    public static String getApiKey() {
        return apiKey;
    }

    public static void setRayanInfo(RayanSecurityInfo rayanSecurityInfo){

        SharedPreferences preferences = getContext().getSharedPreferences("AccessToken", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("rayan_public_pem_key", rayanSecurityInfo.getPublicPemKey());
        editor.putString("rayan_token", rayanSecurityInfo.getToken());
        editor.apply();
    }


    /**
     * Missing keys come back as null fields, so callers get a non-null object even when nothing
     * was saved.
     */
    public static RayanSecurityInfo getRayanInfo() {
        SharedPreferences preferences = getContext().getSharedPreferences("AccessToken", Context.MODE_PRIVATE);

        RayanSecurityInfo rayanSecurityInfo=new RayanSecurityInfo();
        rayanSecurityInfo.setPublicPemKey(preferences.getString("rayan_public_pem_key",null ));
        rayanSecurityInfo.setToken(preferences.getString("rayan_token",null ));

        return rayanSecurityInfo;

    }

    public static void setLoginInfo(LoginInfo loginInfo) {

        SharedPreferences preferences = getContext().getSharedPreferences("AccessToken", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // A null token would concatenate to "Bearer null", so the header becomes null instead, and
        // putString with null removes the key.
        String authorization = "Bearer " + loginInfo.getToken();
        if(loginInfo.getToken() == null)
            authorization=null;
        editor.putString("Authorization", authorization);
        editor.putString("refresh_token", loginInfo.getRefreshToken());
        // Stored as Date.toString() text; APIService.refreshToken parses it back with the matching
        // pattern to measure the token's age.
        editor.putString("time", new Date().toString());
        editor.putString("user_id", loginInfo.getId()!=null?loginInfo.getId().toString():null);
        editor.putString("userName", loginInfo.getUsername());
        editor.apply();

        // apply() updates the in-memory preferences at once, so this read already sees the new
        // value; a removed header yields "".
        apiKey = preferences.getString("Authorization","");
    }

    public static String getFromPreferences(String item) {

        SharedPreferences preferences = getContext().getSharedPreferences("AccessToken", Context.MODE_PRIVATE);
        return preferences.getString(item, null);
    }

    public static int getCurrentUserId() {

        SharedPreferences preferences = getContext().getSharedPreferences("AccessToken", Context.MODE_PRIVATE);
        // A missing user ID defaults to "0", and non-numeric text also ends up as 0 through the
        // catch.
        String userId = preferences.getString("user_id", "0");
        try {
            return Integer.parseInt(userId);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void putToPreferences(String item, String data) {

        SharedPreferences preferences = getContext().getSharedPreferences("AccessToken", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(item, data);
        editor.apply();
    }

    public static void putTokenToPreferences(String newToken) {

        SharedPreferences preferences = getContext().getSharedPreferences("AccessToken", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Same null rule as setLoginInfo; only the header and its cached copy change, while
        // refresh token and time stay as they were.
        String authorization = "Bearer " + newToken;
        if (newToken == null) {
            authorization = null;
        }
        editor.putString("Authorization", authorization);

        editor.apply();
        apiKey = preferences.getString("Authorization", "");
    }

    public static Typeface getSansTypeFace(Context context) {
        // Built once from assets using the first caller's context, then shared by every later
        // call.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/iran_sans_mobile.ttf");
        }
        return typeface;
    }

    public static void changeAppLanguage(Activity activity, String languageToLoad, boolean restart) {
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.setLocale(locale);
        // Pushes the new locale into the activity's resources so strings load in that language.
        activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());


        MyApplication.putToPreferences("locale", languageToLoad);
        // Relaunching with the activity's own intent recreates it under the new locale; for
        // MainActivity the back stack is cleared first.
        if (restart) {
            if (activity instanceof MainActivity)
                MainActivity.clearBackStack();
            Intent intent = activity.getIntent();
            activity.finish();
            activity.startActivity(intent);
        }
    }

    public static void setLanguageFromPref(Activity activity) {
        String locale = MyApplication.getFromPreferences("locale");
        // "fa" is the fallback when no language was saved; restart is false, so the activity is
        // not relaunched.
        if (locale == null)
            locale = "fa";
        MyApplication.changeAppLanguage(activity, locale, false);
    }

}
