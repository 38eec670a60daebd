/*
 * Static help screen that shows its layout under a fixed title and closes when the action bar's up
 * button is pressed.
 */
package com.obronex.cumulus.app.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.obronex.dna.icon.R;

/**
 * Explains renaming rooms of a hub house (the info action of the rooms list).
 */
public class DnaRoomRenameHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dna_room_rename_help);
        setTitle(R.string.settings_room_rename_help_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes, which returns to whichever screen started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
