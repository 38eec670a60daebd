/*
 * Checks that the help screen loads the FAQ address from the app's string resources into its web
 * view.
 */
package com.obronex.cumulus.app;

import android.webkit.WebView;

import com.obronex.dna.icon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void showsTheFaq() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView webView = (WebView) help.findViewById(R.id.webView);
        // The Robolectric shadow records the last URL passed to loadUrl, so the test needs no
        // network.
        assertEquals(help.getString(R.string.http_app_faq), shadowOf(webView).getLastLoadedUrl());
    }
}
