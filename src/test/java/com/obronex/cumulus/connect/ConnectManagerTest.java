package com.obronex.cumulus.connect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.DemoMain;
import com.obronex.cumulus.model.DeviceConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ConnectManager with the demo client, which the app runs from its start. */
@RunWith(RobolectricTestRunner.class)
public class ConnectManagerTest {

    @After
    public void disconnect() {
        CumulusApplication.getInstance().getServices().releaseConnection();
    }

    @Test
    public void aPeerThatIsNotAvailableDoesNotCountAsConnected() {
        assertTrue(MdgProxy.isDemoActive());
        DemoMain.connect();
        assertTrue(MdgProxy.isControlConnected());

        ConnectManager.getInstance().addPeer(new DeviceConnection("PEER_ID_99", null));
        DemoMain.idle(1);

        assertFalse(ConnectManager.getInstance().isPeerConnected("PEER_ID_99"));
        assertTrue(ConnectManager.getInstance().isPeerActive("PEER_ID_99"));
    }
}
