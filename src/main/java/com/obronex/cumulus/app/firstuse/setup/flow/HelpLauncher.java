/*
 * Opens HelpContextualActivity with the help URL passed under the extra KEY_HELP_URL, then calls
 * SetupNavigator.afterLaunch with the same activity.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.app.Activity;
import android.content.Intent;

public class HelpLauncher {


    public static void openHelp(final Activity source, final String helpURL) {
        startHelpActivity(source, helpURL);
    }

    private static void startHelpActivity(final Activity source, final String helpURL) {
        final Intent intent = new Intent(source, HelpContextualActivity.class);
        intent.putExtra("KEY_HELP_URL", helpURL);
        source.startActivity(intent);
        SetupNavigator.afterLaunch(source);
    }
}
