/*
 * Holds a single library Status object built from five fixed boolean flags.
 */
package com.obronex.cumulus.connect;

import com.obnefen.mdglib.MdgLib;

public class DefaultClientOptions implements ClientOptions{

    MdgLib.Status options = new MdgLib.Status(false, true, false, false, false);

}
