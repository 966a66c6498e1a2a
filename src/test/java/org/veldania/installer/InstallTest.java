/*
 * Tests for installing the distribution image, driven through MainActivity the way a user would
 * use it. Each case builds an image zip on /sdcard and then clicks Install. The confirming dialog,
 * the console text, a toast and the files left in the app's files folder show the outcome. The
 * cases cover a full install, the refusals that come before the zip is ever opened, failed size
 * checks, and the no-root path that a vendor init file selects.
 */
package org.veldania.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class InstallTest extends InstallerTestCase {
    private static final String IMAGE_ZIP = "/sdcard/volkspcimgtest.zip";

    private MainActivity clickInstall() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.start_download);
        return activity;
    }

    @Test
    public void installsImageFromSdcard() throws Exception {
        registerDesktopApp();
        // The arguments after the path are name/content pairs, so this zip holds two entries.
        makeZip(IMAGE_ZIP, "linuxfs.img", "an ext4 image", "volkspc.conf", "settings");
        MainActivity activity = clickInstall();

        assertEquals("Found VeldaNia image", shadowOf(dialog()).getTitle().toString());
        // The question names the zip file that was found, not a fixed file name.
        assertEquals("Do you want to install this volkspcimgtest.zip?", shadowOf(dialog()).getMessage().toString());
        yes();
        // The install runs off the main thread, so the test polls for up to 10 s until the console
        // shows the final message.
        await(() -> console(activity).equals("VeldaNia installation complete."), 10000);

        assertEquals("an ext4 image", new String(Files.readAllBytes(new File(files, "linuxfs.img").toPath())));
        assertTrue(new File(files, "volkspc.conf").exists());
        assertEquals("Installation complete", shadowOf(dialog()).getTitle().toString());
        // A successful install removes the "installing" marker. Compare
        // cutOffImageZipIsNotInstalled, where the marker stays behind.
        assertFalse(new File(files, "installing").exists());
        // Starting the activity again and giving it 500 ms shows that the start-up clean-up of
        // cut-off installs leaves a finished install alone.
        start();
        Thread.sleep(500);
        assertTrue(new File(files, "linuxfs.img").exists());
    }

    @Test
    public void refusesWithoutImageDesktopAppOrWhenInstalled() throws Exception {
        // The three refusals are checked in this order: no desktop app, then no image zip, then an
        // image already present. Each step removes the cause of the one before it.
        clickInstall();
        assertEquals("Please install Desktop.apk application", shadowOf(dialog()).getTitle().toString());

        registerDesktopApp();
        clickInstall();
        assertEquals("Please download file from https://www.downloads.example/installation/.",
                     ShadowToast.getTextOfLatestToast());

        install();
        clickInstall();
        assertEquals("VeldaNia distribution is already installed on this device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badImageFailsSizeCheck() throws Exception {
        registerDesktopApp();
        // A zip without linuxfs.img is accepted for confirmation but fails the size check. The
        // toast then names the zip generically rather than by its real file name.
        makeZip(IMAGE_ZIP, "volkspc.conf", "settings");
        MainActivity activity = clickInstall();
        yes();
        await(() -> console(activity).equals("VeldaNia installation failed size check."), 10000);
        assertEquals("Bad volkspcimgxxx.zip.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cutOffImageZipIsNotInstalled() throws Exception {
        registerDesktopApp();
        // Repeating the text 100000 times gives 1,300,000 bytes of content, so cutting the zip in
        // half leaves a damaged archive.
        Path zip = makeZip(IMAGE_ZIP, "linuxfs.img", "an ext4 image".repeat(100000));
        // The cast binds before the division, so the size becomes an int and is then halved. The
        // result is written back over the zip.
        Files.write(zip, Arrays.copyOf(Files.readAllBytes(zip), (int) Files.size(zip) / 2));
        MainActivity activity = clickInstall();
        yes();
        await(() -> console(activity).equals("VeldaNia installation failed size check."), 10000);
        // The marker survives a failed install, so the next start of the activity can find it and
        // clear the partial files.
        assertTrue(new File(files, "installing").exists());
    }

    @Test
    public void phoneWithoutRootUsesNoRootSetup() throws Exception {
        registerDesktopApp();
        makeZip(IMAGE_ZIP, "linuxfs.img", "an ext4 image");
        // An init file under /vendor is what makes this a no-root phone.
        make("/vendor/etc/init/veldania.rc", "service veldania");
        MainActivity activity = start();
        // chksu is replaced only after start(), because start() unpacks the helper scripts. This
        // version exits 1, so the later click sees no su.
        Files.write(new File(files, "chksu").toPath(), "#!/bin/sh\nexit 1\n".getBytes());

        click(activity, R.id.start_download);
        // The click records the found init file as a marker in the files folder before any
        // confirmation.
        assertTrue(new File(files, "foundvolkspcrc").exists());
        yes();
        await(() -> console(activity).equals("VeldaNia installation complete. Please reboot system."), 10000);
    }
}
