/*
 * Checks ConnectManager and the library start with the demo client active. One test shows a made
 * licence key still fails to start the library. The other shows that a peer the demo does not
 * answer counts as active but not connected.
 */
package com.obronex.cumulus.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnefen.mdglib.MdgLib;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.DemoMain;
import com.obronex.cumulus.model.DeviceConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** ConnectManager with the demo client, which the app runs from its start. */
@RunWith(RobolectricTestRunner.class)
public class ConnectManagerTest {

    @After
    public void disconnect() {
        // Drops the connection request this test made, so the next test starts without one.
        CumulusApplication.getInstance().getServices().releaseConnection();
    }

    /** The licence check stays in force: not even a well-formed made key starts the library. */
    @Test
    public void theLibraryRefusesAMadeLicenceKey() {
        assertTrue(MdgProxy.isDemoActive());
        // Clears MdgLib's static instance, so the client built below has none left over from the
        // app.
        ReflectionHelpers.setStaticField(MdgLib.class, "instance", null);
        String madeKey = String.join("", Collections.nCopies(128, "5a"));
        try {
            // The anonymous subclass only swaps the key that the client reads from
            // getOverrideValue.
            new MdgLibClient(RuntimeEnvironment.getApplication()) {
                @Override
                public String getOverrideValue() {
                    return madeKey;
                }
            };
            fail("a made key started the library");
        } catch (IllegalStateException e) {
            // Both the message and the code in it must match exactly, or the test fails.
            assertEquals("MdgLibNative init failed with 5", e.getMessage());
        }
    }

    @Test
    public void aPeerThatIsNotAvailableDoesNotCountAsConnected() {
        assertTrue(MdgProxy.isDemoActive());
        DemoMain.connect();
        assertTrue(MdgProxy.isControlConnected());

        ConnectManager.getInstance().addPeer(new DeviceConnection("PEER_ID_99", null));
        // Gives the demo one step to handle the call to the new peer.
        DemoMain.idle(1);

        assertFalse(ConnectManager.getInstance().isPeerConnected("PEER_ID_99"));
        assertTrue(ConnectManager.getInstance().isPeerActive("PEER_ID_99"));
    }
}
