/*
 * Splash screen that, on its first resume, waits 900 ms and then opens FirstUseActivity if
 * HomeManager has no pairings or MainActivity otherwise, finishing itself afterwards. The resumed
 * flag stops the delayed step from running while the screen is paused, and a later resume
 * navigates at once. The navigated flag keeps navigation to one run.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.model.Marker;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.dna.icon.R;

import io.tpa.tpalib.lifecycle.TpaNoCheck;

public class SplashActivity extends AppCompatActivity implements Marker, TpaNoCheck {
    private boolean firstResume = true;
    private boolean navigated = false;
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout depends on CumulusApplication.isSupported.
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.active_red)));

        if(CumulusApplication.isSupported()){
            setContentView(R.layout.dna_firstuse_splash);
        } else {
            setContentView(R.layout.firstuse_splash);
        }

        firstResume = true;
        navigated = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        if(firstResume) {
            firstResume = false;

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // If the user left during the delay, nothing happens here and the next resume
                    // navigates.
                    if(resumed) {
                        tryNavigate();
                    }
                }
            };

            new Handler(getMainLooper()).postDelayed(r, 900);
        } else {
            // Later resumes skip the delay.
            tryNavigate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    private void tryNavigate() {
        // Guards against the delayed runnable and a later resume both navigating.
        if(!navigated) {
            navigated = true;
            navigate();
        }
    }

    private void navigate() {
        final Intent i;
        if(!HomeManager.getInstance().hasPairings()) {
            i = new Intent(this, FirstUseActivity.class);
        } else {
            i = new Intent(this, MainActivity.class);
        }

        startActivity(i);

        // Finishing removes the splash, so back does not return to it.
        finish();
    }

}
