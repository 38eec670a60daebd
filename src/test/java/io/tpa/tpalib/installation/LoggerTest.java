/*
 * A Robolectric test that runs the SDK against a local upload server and reads each uploaded event
 * as a protobuf message with no schema, so fields are addressed only by number. setUp points
 * EventSender at the server through a system property before calling SdkState.freshStart, and
 * tearDown clears that property again. The test foregrounds and backgrounds activities and checks
 * the events in the order they arrive: field 2 for a session, field 11 for an install and field 3
 * on going to the background.
 */
package io.tpa.tpalib.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.google.protobuf.UnknownFieldSet;

import io.tpa.stub.UploadServer;
import io.tpa.tpalib.SdkState;
import io.tpa.tpalib.events.EventSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private UploadServer server;

    @Before
    public void setUp() throws Exception {
        server = new UploadServer(0, null);
        System.setProperty(EventSender.SERVER_URL_PROPERTY, server.url());
        SdkState.freshStart(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty(EventSender.SERVER_URL_PROPERTY);
        server.stop();
    }

    /**
     * Fails the test when server.next gives null within its 5000 limit; otherwise the raw bytes
     * are parsed without a schema.
     */
    private UnknownFieldSet nextEvent() throws Exception {
        byte[] event = server.next(5000);
        assertNotNull("no event arrived", event);
        return UnknownFieldSet.parseFrom(event);
    }

    /**
     * The presence check comes first because an absent field has an empty list, and get(0) would
     * then throw without naming the field; only the first length-delimited value is parsed as the
     * nested message.
     */
    private static UnknownFieldSet field(UnknownFieldSet message, int field) throws Exception {
        assertTrue("no field " + field + " in " + message, message.hasField(field));
        return UnknownFieldSet.parseFrom(message.getField(field).getLengthDelimitedList().get(0));
    }

    /**
     * There is no presence check here, so an absent field throws IndexOutOfBoundsException from
     * get(0).
     */
    private static String text(UnknownFieldSet message, int field) {
        return message.getField(field).getLengthDelimitedList().get(0).toStringUtf8();
    }

    /**
     * Reads varint field 1 inside nested field 11; the test expects 1 for a first install and 2
     * after versionCode grows.
     */
    private static long installType(UnknownFieldSet event) throws Exception {
        return field(event, 11).getField(1).getVarintList().get(0);
    }

    /**
     * setup() takes the activity through create, start and resume, which puts the app in the
     * foreground.
     */
    private static ActivityController<Activity> foreground() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void foregroundSendsSessionAndInstallOnANewVersionAndBackgroundAHeartbeat() throws Exception {
        ActivityController<Activity> activity = foreground();

        UnknownFieldSet session = field(nextEvent(), 2);
        assertEquals(InstallationId.getInstance().getId(), text(session, 1));
        // the session token is the app's token at the upload server, which this app is not given
        assertFalse(session.hasField(2));
        assertEquals(1, installType(nextEvent()));

        activity.pause().stop();
        field(nextEvent(), 3);

        foreground().pause().stop();
        field(nextEvent(), 2);
        field(nextEvent(), 3); // the same version: no install event in between

        // Raising versionCode and reinstalling the package through the package-manager shadow
        // makes the next foreground see a new version, so install type 2 is expected instead of 1.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionCode++;
        shadowOf(app.getPackageManager()).installPackage(info);
        foreground();
        field(nextEvent(), 2);
        assertEquals(2, installType(nextEvent()));
    }
}
