/*
 * Shows a splash image and then routes the user: MainActivity opens when MyApplication holds a
 * non-empty API key, and EnterActivity opens otherwise. The splash finishes after routing, so back
 * does not return to it. The same routing also runs from introductionWasFinished, which first
 * records in preferences that the introduction was shown.
 */
package com.bravenex.bravenex.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.login.EnterActivity;
import com.bravenex.bravenex.utility.ExtendedPaperOnboardingEngine;

public class SplashActivity extends AppCompatActivity
        implements ExtendedPaperOnboardingEngine.IntroductionDisplayedListener {

    private ImageView imgSplash;
    private RelativeLayout rlIntroRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        imgSplash = findViewById(R.id.img_splash);
        rlIntroRootView = findViewById(R.id.onboardingRootView);

        Glide
                .with(this)
                .load(R.drawable.ic_splash)
                .into(imgSplash);

        // The 1 ms delay posts the routing to this thread's message queue, so it runs after
        // onCreate returns rather than inside it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity();
            }
        }, 1);
    }

    private void startActivity() {
        // Any non-empty key, compared against an empty string, sends the user to MainActivity; an
        // empty key sends them to EnterActivity.
        if (!MyApplication.getApiKey().equalsIgnoreCase(""))
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
        else {
            startActivity(new Intent(SplashActivity.this, EnterActivity.class));
        }
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not come back here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void introductionWasFinished() {
        // The flag is stored as the string "true" under introWasShowed before routing continues.
        MyApplication.putToPreferences("introWasShowed", "true");
        startActivity();
    }
}
