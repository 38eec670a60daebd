package com.obronex.cumulus.app.firstuse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.permission.StoragePermissionHelper;
import com.obronex.dna.icon.R;

/**
 * Container activity for the first use flow; it starts with the welcome fragment.
 */
public class FirstUseActivity extends FragmentActivity implements FirstUseListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firstuse_activity_container);

        // The storage permission is requested before the welcome fragment is added.
        StoragePermissionHelper.requestStoragePermission(this);

        // A recreated activity gets its welcome fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, WelcomeFragment.newInstance());
            fragmentTransaction.commit();
        }
    }

    @Override
    public void proceedToMain() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // This finishes so that back from main does not return to the first-use flow.
        finish();
    }


}
