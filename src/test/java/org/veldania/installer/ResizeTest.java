/*
 * Tests of the Resize button. It asks for confirmation and grows the image by one gigabyte, or
 * refuses when internal flash is short of space or the desktop is running.
 */
package org.veldania.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ResizeTest extends InstallerTestCase {
    @Test
    public void growsImageByOneGigabyte() throws Exception {
        // 2000 MB is the smallest free space that passes. ResizeTest's second case shows that 1999
        // MB is refused.
        freeMegabytes(2000);
        MainActivity activity = start();
        File img = install();
        click(activity, R.id.resize_linux);
        assertEquals("Increase VeldaNia image size", shadowOf(dialog()).getTitle().toString());
        yes();
        await(() -> console(activity).equals("Next  VeldaNia start will show new image size."), 10000);
        // 1073741824 bytes is 2^30, so a 4096-byte image grows to 1073745920 bytes.
        assertEquals(4096L + 1073741824L, img.length());
        // The "resizeing" marker exists only while a resize runs. LaunchTest shows that one found
        // at start-up is reported as aborted.
        assertFalse(new File(files, "resizeing").exists());
    }

    @Test
    public void refusesWithoutSpaceOrWhileDesktopRuns() throws Exception {
        freeMegabytes(1999);
        MainActivity activity = start();
        File img = install();
        click(activity, R.id.resize_linux);
        assertEquals("Not enough space on internal flash.", ShadowToast.getTextOfLatestToast());

        // After the space refusal, the desktop-running file gives a second, different refusal on
        // the same activity.
        make(DESKTOP_RUNNING, "");
        click(activity, R.id.resize_linux);
        assertEquals("To resize VeldaNia please log out of desktop.", ShadowToast.getTextOfLatestToast());
        assertEquals(4096L, img.length());
    }
}
