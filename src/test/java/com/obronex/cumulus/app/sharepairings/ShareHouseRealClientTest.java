package com.obronex.cumulus.app.sharepairings;

import static com.obronex.cumulus.connect.RealClient.waitFor;
import static com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup.MDG;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.MDG_ADD_PAIRING;
import static com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType.MDG_PAIRING_DESCRIPTION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.obnefen.mdglib.standin.MdgNativeStandIn;
import com.obnefen.mdglib.standin.RelayStandIn;
import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.app.sharepairings.send.OtpFragment;
import com.obronex.cumulus.app.sharepairings.send.SendPairingsActivity;
import com.obronex.cumulus.connect.RealClient;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.dna.icon.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Sharing a house between two phones through the relay stand-in, with the real MDG client: this
 * JVM is the sending phone, ReceivingPhone (a second instance of the program, in a JVM of its own)
 * the receiving one.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareHouseRealClientTest {
    /**
     * Started once for the whole class and shared by every test; the child JVM dials the same
     * relay.
     */
    private static RelayStandIn relay;
    /**
     * The Hall thermostat; the pairing assertions read their records from this one.
     */
    private RelayStandIn.Thermostat thermostat;

    @BeforeClass
    public static void startRelay() throws IOException {
        // This runs before Robolectric builds the first test's application, which is when the
        // library starts.
        relay = RealClient.startRelay();
    }

    @AfterClass
    public static void stopRelay() throws IOException {
        relay.close();
    }

    @Before
    public void pairAHouseOfTwoRooms() {
        RealClient.reset();
        // Each serial is two UUIDs without their dashes: 32 plus 32 hex characters, so 64.
        String serial = RealClient.newSerial();
        String kitchen = RealClient.newSerial();
        thermostat = RealClient.addThermostat(relay, serial);
        RealClient.addThermostat(relay, kitchen);
        RealClient.addRoom("Summer house", serial, "Hall", "None");
        RealClient.addRoom("Summer house", kitchen, "Kitchen", "Living");
        // The kitchen's zone and sort order go straight into the repository, so the stored order
        // is 2 without going through a screen.
        HomeManager.getRepository().setPairingZone(kitchen, "Living", 2);
        HouseManager.getInstance().reselectHouse();
        // Returns only once both thermostats count as connected peers.
        RealClient.connect(serial, kitchen);
    }

    @After
    public void disconnect() {
        RealClient.disconnect();
    }

    private static Fragment shown(FragmentActivity activity) {
        // Whatever fragment is in the container is the step of the send wizard now on screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void next(FragmentActivity activity) {
        activity.findViewById(R.id.setup_button_right).performClick();
        // Runs the posted main-looper work so that the fragment change caused by the click has
        // happened before anything checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The receiving phone: ReceivingPhone under JUnit in a JVM started like this one. */
    private static Process startReceivingPhone(Path dir) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // Passes on this JVM's own launch flags, so the child starts the way this test run did.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-D" + MdgNativeStandIn.RELAY_SETTING + "=" + relay.getAddress());
        // The shared directory for the handshake files and the child's log.
        command.add("-Dshare.dir=" + dir);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("org.junit.runner.JUnitCore");
        command.add(ReceivingPhone.class.getName());
        // The child's output and errors both go to receiver.log in the shared directory, which the
        // cleanup below deletes along with the rest.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("receiver.log").toFile()).start();
    }

    @Test
    public void aSharedHouseIsStoredOnTheOtherPhone() throws Exception {
        Path dir = Files.createTempDirectory("share-house");
        Process otherPhone = startReceivingPhone(dir);
        try {
            // Up to 180 seconds, since the child must boot a JVM and Robolectric before it can
            // write "ready".
            waitFor(() -> Files.exists(dir.resolve("ready")), 180);
            String otherId = ReceivingPhone.read(dir.resolve("ready"));

            SendPairingsActivity send = Robolectric.buildActivity(SendPairingsActivity.class).setup().get();
            // yes, the other phone may share the house too; then the code for it shows
            next(send);
            waitFor(() -> shown(send) instanceof OtpFragment, 30);
            // The screen shows the code with dashes, which are stripped before the child gets it.
            // For example, "123-456" is written as "123456".
            String otp = ((TextView) send.findViewById(R.id.otp_text)).getText().toString().replace("-", "");
            Files.write(dir.resolve("otp"), otp.getBytes(StandardCharsets.UTF_8));

            // the other phone pairs, sends its key and name, and is sent the house
            waitFor(() -> shown(send) instanceof LoadingFragment, 120);
            // A record carries an array as its length then its bytes. Here the id bytes gain one
            // leading length byte.
            assertArrayEquals(RealClient.array(InstallationCode.hexToBytes(otherId)), thermostat.get(MDG.id, MDG_ADD_PAIRING.code));
            // "Second phone" is 12 UTF-8 bytes, so the expected record is 13 bytes, starting with
            // 12.
            assertArrayEquals(RealClient.array("Second phone".getBytes(StandardCharsets.UTF_8)), thermostat.get(MDG.id, MDG_PAIRING_DESCRIPTION.code));

            // after a wrong code, it stores the house with its rooms' names, zones and sort order
            waitFor(() -> Files.exists(dir.resolve("outcome")), 120);
            // Kitchen's "Living/2" comes from the repository write in the setup; Hall's order of 1
            // is not set by this test.
            assertEquals("stored Summer house: Hall/None/1 Kitchen/Living/2", ReceivingPhone.read(dir.resolve("outcome")));
        } finally {
            otherPhone.destroy();
            // Waits for the child to exit so it no longer writes its log while the files are
            // deleted.
            otherPhone.waitFor();
            // Files.list holds the directory open, so the stream is closed by try-with-resources.
            try (java.util.stream.Stream<Path> files = Files.list(dir)) {
                // The cast turns the stream's iterator method into an Iterable, so that for-each
                // can walk it.
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.delete(file);
                }
            }
            // Files.delete fails on a directory that still has entries, so this comes after the
            // loop.
            Files.delete(dir);
        }
    }
}
