package com.obronex.cumulus.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obronex.cumulus.model.Marker;
import com.obronex.dna.icon.R;

/**
 * What to check when the connection to the house is lost; opened from the main screen's banner. As a
 * Marker it keeps the connection attempts going while it shows.
 */
public class TroubleShootActivity extends AppCompatActivity implements Marker {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No logic of its own: the layout holds the advice, and implementing Marker keeps the
        // connection attempts going.
        setContentView(R.layout.activity_troubleshoot);
        setTitle(R.string.troubleshoot_title);
    }
}
