/*
 * Tests of the Start button. When the desktop starts, the desktop app is launched for a result on
 * an external display. Start is refused when nothing is installed or a driver node is left over.
 * On a phone without su, the start fails and a toast says so. Files that the start helper may
 * create are removed after each case, because they were not made through make().
 */
package org.veldania.installer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends InstallerTestCase {
    /** Cases that pom.xml runs apart, with no su on PATH, as on a phone without root. */
    public interface WithoutSu {}

    /**
     * These flags are not recorded by make(), so they are deleted here, whether the app or the
     * test made them.
     */
    @After
    public void removeDesktopFlags() throws Exception {
        Files.deleteIfExists(Paths.get(DESKTOP_RUNNING));
        Files.deleteIfExists(Paths.get("/data/local/tmp/mxwin/tmp/drminited"));
    }

    private void assertDesktopLaunchedOn(MainActivity activity, int display) {
        // Takes the next activity started for a result. Its intent must target the desktop package
        // with ACTION_MAIN, and its ActivityOptions bundle must carry the expected display id.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("org.veldania.desktop", started.intent.getComponent().getPackageName());
        assertEquals(Intent.ACTION_MAIN, started.intent.getAction());
        assertEquals(display, ActivityOptions.fromBundle(started.options).getLaunchDisplayId());
    }

    @Test
    public void startsDesktopAndOpensDesktopAppOnExternalDisplay() throws Exception {
        install();
        registerDesktopApp();
        // addDisplay returns the id of the added 1920x1080 dp display, which is what the launch
        // options must name.
        int external = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        MainActivity activity = start();

        click(activity, R.id.start_linux);
        // Starting the desktop goes through helper scripts, so up to 30 s is allowed.
        await(() -> console(activity).equals("Started VeldaNia desktop."), 30000);
        assertDesktopLaunchedOn(activity, external);

        // A second click launches the desktop app again on the same display, with no wait.
        click(activity, R.id.start_linux);
        assertDesktopLaunchedOn(activity, external);
    }

    @Test
    public void refusesWhenNotInstalledOrDriverLeftOver() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.start_linux);
        assertEquals("VeldaNia distribution is not installed on this device.", ShadowToast.getTextOfLatestToast());

        install();
        make("/dev/x11dev", "");
        click(activity, R.id.start_linux);
        // A leftover /dev/x11dev gives the same text as a toast and on the console.
        assertEquals("User exited reboot system and start again.", ShadowToast.getTextOfLatestToast());
        assertEquals("User exited reboot system and start again.", console(activity));
    }

    @Test
    @Category(WithoutSu.class)
    public void phoneWithoutSuFailsToStart() throws Exception {
        install();
        MainActivity activity = start();
        click(activity, R.id.start_linux);
        await(() -> console(activity).equals("Failed to start VeldaNia desktop."), 10000);
        assertEquals("Don't have root access with su.", ShadowToast.getTextOfLatestToast());
    }
}
