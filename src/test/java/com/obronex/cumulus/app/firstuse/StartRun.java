/*
 * Drives the app from its launcher activity to the main screen under Robolectric and prints what
 * each screen shows. Each activity is built from the Intent that the previous one started, read
 * back from that activity's shadow, so the splash, welcome and main screens follow the app's own
 * navigation. Between steps the main looper is advanced so posted and delayed work runs. The main
 * screen is then read through its list views, and save draws it into two PNGs: one as first shown,
 * and one after the rooms page is opened.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.view.RootNavigationView;
import com.obronex.dna.icon.R;
import com.obronex.shared.view.ScrollSelectorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn test -Dtest=StartRun): starts the launcher SplashActivity through the
 * manifest and CumulusApplication, shows the welcome screen, taps demo and reports what the main screen
 * shows, as text and as PNGs under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs main-looper work posted within one simulated second, so the splash has started its
        // next activity before getNextStartedActivity is read; if nothing was started, next is
        // null and the following line throws.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash opens " + next.getComponent().getClassName());

        // Building from the captured Intent keeps its component and extras, as if the system had
        // launched the activity.
        FirstUseActivity firstUse = Robolectric.buildActivity(FirstUseActivity.class, next).setup().get();
        shadowOf(getMainLooper()).idle();
        System.out.println("Welcome screen:");
        report(firstUse.getWindow().getDecorView(), "  ");

        System.out.println("Tapping " + ((TextView) firstUse.findViewById(R.id.demo)).getText());
        firstUse.findViewById(R.id.demo).performClick();
        next = shadowOf(firstUse).getNextStartedActivity();
        System.out.println("Welcome opens " + next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Ten simulated seconds let the main screen's posted and delayed work finish before its
        // views are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        View root = main.getWindow().getDecorView();
        System.out.println("Main screen, circle page: house " + text(main, R.id.main_screen_system_name)
                + ", mode " + text(main, R.id.schedule_centerframe_title)
                + ", mode buttons " + (main.findViewById(R.id.btn_mode_pause).isEnabled() ? "enabled" : "disabled"));
        System.out.println("Main screen, rooms page:");
        ListView rooms = (ListView) main.findViewById(R.id.roomoverview_listview);
        // Position 0 is skipped. Rows are read from the live ListView children, so each position
        // must first be scrolled on screen.
        for (int i = 1; i < rooms.getAdapter().getCount(); i++) {
            // scrolled into view one by one, so each row shows as laid out on the screen
            rooms.setSelection(i);
            shadowOf(getMainLooper()).idle();
            // getChildAt takes an index among the visible children only, so the adapter position
            // is shifted by the first visible one; with positions 3 to 8 on screen, position 5 is
            // child 2.
            View row = rooms.getChildAt(i - rooms.getFirstVisiblePosition());
            // Only room rows carry a setpoint selector; any other row is printed as a heading,
            // with the shorter indent.
            if (row.getId() == R.id.roomoverview_room) {
                ScrollSelectorView setpoint = (ScrollSelectorView) row.findViewById(R.id.adjustable_temp);
                // The same shift applies inside the selector: its selected position minus its
                // first visible one gives the child that shows the setpoint.
                View shown = setpoint.getChildAt(setpoint.getSelectedPosition() - setpoint.getFirstVisiblePosition());
                System.out.println("    " + text(row, R.id.title) + ": " + text(row, R.id.cur_temp)
                        + ", set to " + ((TextView) shown.findViewById(android.R.id.text1)).getText());
            } else {
                System.out.println("  " + text(row, R.id.title));
            }
        }
        // Scrolls back to the top so the screenshot below starts at the first row.
        rooms.setSelection(0);
        System.out.print("Main screen, menu page:");
        ListView menu = (ListView) main.findViewById(R.id.main_menu_listview);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Menu rows are built fresh by the adapter with no view to reuse, so rows that are off
            // screen are read as well.
            System.out.print(" " + text(menu.getAdapter().getView(i, null, menu), R.id.mainmenu_text));
        }
        System.out.println();
        save(root, "start-main.png");

        RootNavigationView navigation = (RootNavigationView) main.findViewById(R.id.main_root_navigation_view);
        // After the rooms page is chosen, one simulated second lets the page change settle before
        // the second screenshot.
        navigation.navigateTo(RootNavigationView.Page.ROOMS, false);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        save(root, "start-main-rooms.png");
    }

    /**
     * Accepts a View or a MainActivity; any other object throws ClassCastException. Newlines
     * become " / " so each value stays on one output line.
     */
    private static String text(Object in, int id) {
        View view = in instanceof View ? ((View) in).findViewById(id) : ((MainActivity) in).findViewById(id);
        return ((TextView) view).getText().toString().replace("\n", " / ");
    }

    /** Prints the texts the screen shows, in the order of the view tree. */
    private static void report(View view, String indent) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, so blank labels add no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children get the same indent, so the output is a flat list in tree order.
                report(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void save(View view, String name) throws Exception {
        // The bitmap takes the view's laid-out size; a view with zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        // Creates target when missing; an existing directory is left as it is.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
