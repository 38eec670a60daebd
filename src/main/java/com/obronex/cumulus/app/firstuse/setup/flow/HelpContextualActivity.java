/*
 * Full-screen help page that loads the FAQ address from a string resource into a WebView and keeps
 * any followed links inside it. Pressing back leaves the page through the default handling and
 * then SetupNavigator.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obronex.dna.icon.R;

public class HelpContextualActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contextual_help);
        setTitle(R.string.setup_help_title);

        String url = getString(R.string.http_app_faq);

        webView = (WebView) findViewById(R.id.webView);
        // Keep link navigation inside this WebView instead of an external browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading tells the WebView that the app has handled the URL
                // itself.
                view.loadUrl(url);
                return true;
            }
        });

        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back does not step through WebView history. goBack is protected so subclasses can
        // replace the navigation.
        goBack();
    }

    protected void goBack() {
        SetupNavigator.navigateBack(this);
    }
}
