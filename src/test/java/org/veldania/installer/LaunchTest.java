/*
 * Tests of what MainActivity does as soon as it opens. It lays out its buttons, unpacks the helper
 * scripts as executables and asks for storage access if that is missing. It also clears what an
 * interrupted install or resize left behind, and it decides what to delete by comparing file times
 * with the "installing" marker.
 */
package org.veldania.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends InstallerTestCase {
    @Test
    public void opensScreenUnpacksHelpersAndAsksForStorage() {
        // The setup grants storage access, so it is denied here to make the activity ask.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = start();

        // buttons and words are parallel arrays: each id must show the word at the same index.
        int[] buttons = {R.id.start_download, R.id.update_linux, R.id.remove_linux, R.id.resize_linux, R.id.start_linux};
        String[] words = {"Install", "Update", "Remove", "Resize", "Start"};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(words[i], ((Button) activity.findViewById(buttons[i])).getText().toString());
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
        assertEquals("", console(activity));
        for (String helper : new String[] {"rminstall", "findvolkspcimg", "chksu", "chklinuxfs",
                                           "checkupdates", "rmlinux", "expandvolkspcimg", "runmxwin", "startnoroot"}) {
            assertTrue(helper, new File(files, helper).canExecute());
        }

        // The request made at start-up is answered with a denial, and the activity answers that
        // with a toast.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                                            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission to read external storage not granted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearsCutOffInstallAndReportsAbortedResize() throws Exception {
        // The first start unpacks the helpers and is finished at once. The files below then look
        // like a cut-off install for the second start to find.
        start().finish();
        File flag = new File(files, "installing");
        assertTrue(flag.createNewFile());
        File img = install();
        File other = new File(files, "volkspc.conf");
        Files.write(other.toPath(), "partial".getBytes());
        File update = new File(files, "notes.txt");
        Files.write(update.toPath(), "from an earlier update".getBytes());
        // notes.txt dates from 60 s before the marker, while the image and conf date from 1 s
        // after it. The clean-up deletes only the newer ones, as the assertions show.
        update.setLastModified(flag.lastModified() - 60000);
        img.setLastModified(flag.lastModified() + 1000);
        other.setLastModified(flag.lastModified() + 1000);
        File resize = new File(files, "resizeing");
        assertTrue(resize.createNewFile());

        MainActivity activity = start();

        // The resize marker is handled at once during start-up, so no wait is needed before this
        // check.
        assertEquals("Resize command was aborted.", console(activity));
        assertFalse(resize.exists());
        // Clearing the install happens on its own, so the test polls for up to 5 s.
        await(() -> !flag.exists() && !img.exists() && !other.exists(), 5000);
        assertTrue(update.exists());
        // Files from before the marker survive, and so do the unpacked helpers.
        assertTrue(new File(files, "rminstall").exists());
    }
}
