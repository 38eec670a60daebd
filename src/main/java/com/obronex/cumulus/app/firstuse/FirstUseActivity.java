package com.obronex.cumulus.app.firstuse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.r;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.permission.StoragePermissionHelper;
import com.obronex.dna.icon.R;

/**
 * Container activity for the first use flow; it starts with the welcome fragment.
 */
public class FirstUseActivity extends android.support.v4.app.h implements FirstUseListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firstuse_activity_container);

        // The storage permission is requested before the welcome fragment is added.
        StoragePermissionHelper.requestStoragePermission(this);

        r fragmentTransaction = d().a();
        fragmentTransaction.a(R.id.container, WelcomeFragment.newInstance());
        // This commits the transaction that places the welcome fragment in the container.
        fragmentTransaction.c();
    }

    @Override
    public void proceedToMain() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // This finishes so that back from main does not return to the first-use flow.
        finish();
    }


}
