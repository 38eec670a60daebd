/*
 * Tests the feedback screen's drawing tools and its send path, with native graphics so that pixels
 * can be read back. setUp starts a local UploadServer, resets the SDK through SdkState, writes a
 * white 100×100 PNG into the app's files directory and opens FeedbackActivity on it. tearDown
 * clears the server URL property and stops the server. stroke draws a short horizontal line
 * through the centre, and middle reads the pixel it crosses, so colours can be compared after
 * drawing, undo and clear. The send test decodes the upload as raw protobuf fields.
 */
package io.tpa.tpalib.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.protobuf.UnknownFieldSet;

import io.tpa.stub.UploadServer;
import io.tpa.tpalib.SdkState;
import io.tpa.tpalib.events.EventSender;
import io.tpa.tpalib.resources.ResourceIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * Native graphics mode makes bitmaps hold real pixels, so getPixel and PNG encoding and decoding
 * give true results.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private UploadServer server;
    private File screenshot;
    private FeedbackActivity activity;
    /**
     * The view holding the screenshot and the strokes, looked up once the activity is set up.
     */
    private ImageDrawingView drawing;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() later gives the address to point the SDK
        // at.
        server = new UploadServer(0, null);
        // The SDK is reset before the activity is built, so the activity starts against a new
        // process's state.
        SdkState.freshStart(app);
        // An all-white picture makes the stroke colour at the centre easy to tell apart, and a
        // cleared drawing reads back as white.
        Bitmap white = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        screenshot = new File(app.getFilesDir(), "tpa_screenshot.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        white.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(screenshot.toPath(), png.toByteArray());
        // The activity gets the screenshot as a file path in the "screenshotPath" extra.
        Intent intent = new Intent(app, FeedbackActivity.class).putExtra("screenshotPath", screenshot.getPath());
        activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        drawing = activity.findViewById(ResourceIds.ViewIds.screenshot_view);
    }

    @After
    public void tearDown() {
        // Clearing the property keeps this server's address from reaching later tests.
        System.clearProperty(EventSender.SERVER_URL_PROPERTY);
        server.stop();
    }

    /** A short line across the middle of the screen. */
    private void stroke() {
        // Coordinates are relative to the view, so the stroke runs from 20 px left of centre to 20
        // px right of it and crosses the middle pixel.
        float x = drawing.getWidth() / 2f;
        float y = drawing.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // All three events share down time t and are 10 ms apart, so they form one gesture.
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 20, y, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 20, y, 0));
    }

    private static int middle(Bitmap bitmap) {
        // For a 100×100 bitmap this reads pixel (50, 50).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private int color(int id) {
        // Resolves a colour resource to an ARGB int that can be compared with getPixel.
        return activity.getResources().getColor(id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private View popup() {
        // The colour picker and the comment box both appear as popup windows, and the latest one
        // shown is the one read.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    @Test
    public void drawsInThePickedColourUndoesAndClears() {
        stroke();
        // With no colour picked yet, the stroke must be in the first drawing colour.
        assertEquals(color(ResourceIds.ColorIds.ui_draw_color_1), middle(drawing.getDrawingBitmap()));

        click(ResourceIds.ViewIds.feedback_button_color);
        ((ViewGroup) popup()).getChildAt(1).performClick();
        stroke();
        assertEquals(color(ResourceIds.ColorIds.ui_draw_color_2), middle(drawing.getDrawingBitmap()));

        // Undo removes only the last stroke, so the centre shows the first-colour stroke beneath
        // it again.
        click(ResourceIds.ViewIds.feedback_button_undo);
        assertEquals(color(ResourceIds.ColorIds.ui_draw_color_1), middle(drawing.getDrawingBitmap()));
        // Delete clears every stroke, leaving the white screenshot.
        click(ResourceIds.ViewIds.feedback_button_delete);
        assertEquals(Color.WHITE, middle(drawing.getDrawingBitmap()));
    }

    @Test
    public void sendDeliversTheDrawingAndTheComment() throws Exception {
        stroke();
        click(ResourceIds.ViewIds.feedback_button_comment);
        ((EditText) popup().findViewById(ResourceIds.ViewIds.feedback_comment_text)).setText("Too cold in the kitchen");
        popup().findViewById(ResourceIds.ViewIds.feedback_button_ok).performClick();
        // The server address reaches the SDK through EventSender's system property.
        System.setProperty(EventSender.SERVER_URL_PROPERTY, server.url());
        click(ResourceIds.ViewIds.feedback_button_send);

        // Sending must finish the activity and delete the screenshot file.
        assertTrue(activity.isFinishing());
        assertFalse(screenshot.exists());
        // Waits for the upload with a timeout of 10000; a null result means nothing arrived.
        byte[] event = server.next(10000);
        assertNotNull("no feedback arrived", event);
        // Field 1 of the outer message holds the feedback as an embedded message; without a
        // schema, fields are kept by number.
        UnknownFieldSet feedback = UnknownFieldSet.parseFrom(UnknownFieldSet.parseFrom(event).getField(1).getLengthDelimitedList().get(0));
        // Within the feedback, field 2 is the comment, field 4 the MIME type and field 5 the PNG
        // bytes.
        assertEquals("Too cold in the kitchen", feedback.getField(2).getLengthDelimitedList().get(0).toStringUtf8());
        assertEquals("image/png", feedback.getField(4).getLengthDelimitedList().get(0).toStringUtf8());
        byte[] png = feedback.getField(5).getLengthDelimitedList().get(0).toByteArray();
        Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The sent picture keeps the screenshot's width of 100 and shows the first stroke's colour
        // at its centre.
        assertEquals(100, sent.getWidth());
        assertEquals(color(ResourceIds.ColorIds.ui_draw_color_1), middle(sent));
    }
}
