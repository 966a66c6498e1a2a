/*
 * Tests of the Remove button. With root, the console reports at once and the image file disappears
 * a little later. In the no-root setup, which a marker file in the files folder selects, the image
 * is deleted right away and a reboot is asked for. Refusals depend on the mode: a missing image, a
 * /dev/x11dev file with root, and the desktop-running file without root.
 */
package org.veldania.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RemoveTest extends InstallerTestCase {
    @Test
    public void removesWithRootThroughRmlinux() throws Exception {
        MainActivity activity = start();
        File img = install();
        click(activity, R.id.remove_linux);
        assertEquals("Uninstall VeldaNia from device", shadowOf(dialog()).getTitle().toString());
        yes();
        // The console message is set right after confirming, but the image is deleted in the
        // background, hence the wait.
        assertEquals("Uninstalled VeldaNia distribution.", console(activity));
        await(() -> !img.exists(), 5000);
    }

    @Test
    public void removesInNoRootSetup() throws Exception {
        // The marker exists before start(), so the new activity runs in no-root mode.
        assertTrue(new File(files, "foundvolkspcrc").createNewFile());
        MainActivity activity = start();
        File img = install();
        click(activity, R.id.remove_linux);
        yes();
        // In no-root mode the image is already gone when the click returns.
        assertFalse(img.exists());
        assertEquals("Please reboot to uninstall VeldaNia distribution.", console(activity));
    }

    @Test
    public void refusesWhenNotInstalledOrDesktopRunning() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.remove_linux);
        assertEquals("VeldaNia distribution is not installed on this device.", ShadowToast.getTextOfLatestToast());

        File img = install();
        // /dev/x11dev stops removal in root mode.
        make("/dev/x11dev", "");
        click(activity, R.id.remove_linux);
        assertEquals("VeldaNia desktop is already running, reboot and then remove.", ShadowToast.getTextOfLatestToast());

        assertTrue(new File(files, "foundvolkspcrc").createNewFile());
        // A new activity is needed because the marker is read when the activity starts. This one
        // checks the desktop-running file instead.
        MainActivity noRoot = start();
        make(DESKTOP_RUNNING, "");
        click(noRoot, R.id.remove_linux);
        assertEquals("To remove VeldaNia please log out of desktop.", ShadowToast.getTextOfLatestToast());
        // None of the three refusals touched the image.
        assertTrue(img.exists());
    }
}
