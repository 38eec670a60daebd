package com.obronex.cumulus.app;

import com.obronex.cumulus.app.firstuse.setup.flow.HelpContextualActivity;

/**
 * The FAQ page, from the main menu's help entry.
 */
public class HelpActivity extends HelpContextualActivity {
}
