/*
 * Tests of the Update button. An update zip on /sdcard is unpacked into the files folder once the
 * user confirms, and then its checkversion script is run. A failing check marks the device
 * unsupported, and from then on the Install and Start buttons are refused. Also checked: the toast
 * shown when no zip exists, and that an entry naming a path outside the files folder is not
 * written.
 */
package org.veldania.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends InstallerTestCase {
    private static final String UPDATE_ZIP = "/sdcard/volkspcupdatetest.zip";

    @Test
    public void updatesFromSdcardAndChecksKernelAgain() throws Exception {
        // The zip carries a checkversion script that exits 1, which makes the version check fail
        // after unpacking.
        makeZip(UPDATE_ZIP, "checkversion", "#!/bin/sh\nexit 1\n", "notes.txt", "new release");
        MainActivity activity = start();
        click(activity, R.id.update_linux);

        assertEquals("Update VeldaNia", shadowOf(dialog()).getTitle().toString());
        // The message puts a space before the question mark, and the assertion must match it
        // exactly.
        assertEquals("Do you want to update with volkspcupdatetest.zip ?", shadowOf(dialog()).getMessage().toString());
        yes();

        // Both entries land in the files folder as soon as the dialog is confirmed.
        assertTrue(new File(files, "checkversion").exists());
        assertTrue(new File(files, "notes.txt").exists());
        assertEquals("Installer APK will not work on this device", console(activity));
        for (int button : new int[] {R.id.start_download, R.id.start_linux}) {
            // Clearing toasts first means the second button cannot pass by reusing the toast from
            // the first.
            ShadowToast.reset();
            click(activity, button);
            assertEquals("Installer APK will not work on this device", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refusesWithoutZipOrWithEntryOutsideFilesFolder() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.update_linux);
        // The toast names both folders that are searched for the zip.
        assertEquals("No volkspcupdate.zip found in /sdcard or /sdcard/Download.", ShadowToast.getTextOfLatestToast());

        // The entry name climbs one folder above files.
        makeZip(UPDATE_ZIP, "../escaped", "outside");
        click(activity, R.id.update_linux);
        yes();
        assertEquals("Could not update VeldaNia distribution.", console(activity));
        // The update fails as a whole, and nothing is written next to the files folder.
        assertFalse(new File(files.getParentFile(), "escaped").exists());
    }
}
