/*
 * Plays the receiving phone of a house share and reports to the sending test only through files.
 * Each step blocks in waitFor until the app reaches the state the next step needs: connected,
 * named, wrong code refused, right code received, house selected. Files are written under a
 * temporary name and then renamed, so a peer waiting for a file never reads it half-written. Once
 * the right code is entered, any failure is caught and written to the outcome file, so the sender
 * still gets an answer.
 */
package com.obronex.cumulus.app.sharepairings;

import static com.obronex.cumulus.connect.RealClient.waitFor;

import android.widget.EditText;

import com.obnefen.mdglib.standin.MdgNativeStandIn;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.sharepairings.receive.EnterCodeFragment;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.connect.RealClient;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Room;
import com.obronex.dna.icon.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The receiving phone of ShareHouseRealClientTest: a second instance of the program, run in a JVM
 * of its own (surefire does not pick this class). It talks to the test through files in the
 * directory "share.dir": it writes "ready" (its MDG id) once it is connected and named, tries a
 * wrong code, reads the right one from "otp", and writes what became of the received house to
 * "outcome".
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivingPhone {

    @BeforeClass
    public static void startWithoutLicence() {
        // Runs once, before the test asks for a connection.
        MdgNativeStandIn.startWithoutLicenceForTests();
    }

    @Test
    public void receiveTheHouse() throws Exception {
        Path dir = Paths.get(System.getProperty("share.dir"));
        CumulusApplication.getInstance().getServices().requestConnection();
        // Blocks until the control connection is up, within the given limit.
        waitFor(MdgProxy::isControlConnected, 30);
        ReceivePairingsActivity activity = Robolectric.buildActivity(ReceivePairingsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phone_name_field)).setText("Second phone");
        activity.findViewById(R.id.setup_button_right).performClick();
        RealClient.idle();
        // The id is written only after the name is confirmed and the client has idled, so "ready"
        // means the phone can be offered a house.
        write(dir.resolve("ready"), MdgProxy.getLocalId());

        // no phone offered this code
        ((EditText) activity.findViewById(R.id.enterCodeEditText)).setText("1234567");
        activity.findViewById(R.id.setup_button_right).performClick();
        // Both the error toast and the return to the code-entry fragment must happen before the
        // right code is tried.
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.share_house_receive_error_wrong_otp)), 30);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EnterCodeFragment, 30);

        Path otp = dir.resolve("otp");
        waitFor(() -> Files.exists(otp), 120);
        ((EditText) activity.findViewById(R.id.enterCodeEditText)).setText(read(otp));
        activity.findViewById(R.id.setup_button_right).performClick();
        String outcome;
        try {
            // Failures from waiting or from reading the store are caught below, so an outcome is
            // written either way.
            waitFor(() -> HouseManager.getInstance().getSelectedHouse() != null, 120);
            House2 house = HouseManager.getInstance().getSelectedHouse();
            // For a house "Home" with a room Kitchen of type Living on floor 0, this builds
            // "stored Home: Kitchen/Living/0".
            StringBuilder stored = new StringBuilder("stored " + house.getDescription() + ":");
            for (Room room : HomeManager.getRepository().getPairingsByHouse(house.getId())) {
                stored.append(' ').append(room.getDescription()).append('/').append(room.getRoomType()).append('/').append(room.getFloor());
            }
            outcome = stored.toString();
        } catch (RuntimeException | AssertionError e) {
            // On failure, the outcome holds the exception's simple class name and its message
            // instead of the room list.
            outcome = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        write(dir.resolve("outcome"), outcome);
    }

    private static void write(Path file, String text) throws Exception {
        // The text goes to a file named with ".part" added and is then moved to the real name, so
        // a reader waiting for the file to exist finds it complete; Files.move without options
        // throws if the target already exists.
        Path part = file.resolveSibling(file.getFileName() + ".part");
        Files.write(part, text.getBytes(StandardCharsets.UTF_8));
        Files.move(part, file);
    }

    static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // I/O failures become an AssertionError, which reports as a test failure and needs no
            // throws clause at the call site.
            throw new AssertionError(e);
        }
    }
}
