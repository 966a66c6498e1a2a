/*
 * Base class for the Robolectric installer tests. Before each test it links the phone's app-data
 * path to Robolectric's own app folder, grants storage access and reports plenty of free space, so
 * the app's absolute paths work on the build machine. Tests create outside files through
 * make/makeZip, which records every path for the @After step to delete. The helpers click buttons,
 * answer dialogs and poll the console, so tests drive the activity only as a user could.
 */
package org.veldania.installer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Meets the phone's paths on this machine as ../shared/jobs.md says, and drives MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class InstallerTestCase {
    /**
     * Symlinked at set-up to the parent of the Robolectric files folder, so the helpers' absolute
     * /data/data paths land in the test sandbox.
     */
    static final Path APP_DATA = Paths.get("/data/data/org.veldania.installer");
    /**
     * Its presence tells the app that the desktop is running. Tests create it through make() when
     * they need that state.
     */
    static final String DESKTOP_RUNNING = "/data/local/tmp/mxwin/tmp/X11fakekey";

    Application app;
    File files;
    /**
     * Every path created by make(); removeMadeFiles deletes them. Directories created on the way
     * are not recorded.
     */
    private final List<Path> made = new ArrayList<>();

    @Before
    public void mapPhonePaths() throws Exception {
        // MainActivity's static flags outlive one activity in this JVM
        setStatic("noroot", false);
        // These flags are set the same way before every test, whatever an earlier test left in
        // them.
        setStatic("usesu", false);
        setStatic("validkernel", true);
        app = RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
        Files.createDirectories(APP_DATA.getParent());
        // A link left by an aborted run would make createSymbolicLink throw, so any old entry is
        // removed first.
        Files.deleteIfExists(APP_DATA);
        Files.createSymbolicLink(APP_DATA, files.getParentFile().toPath());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // 6000 MB clears every space check that the install and resize cases reach.
        freeMegabytes(6000);
    }

    @After
    public void removeMadeFiles() throws Exception {
        for (Path p : made) {
            Files.deleteIfExists(p);
        }
        // Deleting the link removes only the link itself, not Robolectric's app folder.
        Files.deleteIfExists(APP_DATA);
    }

    private static void setStatic(String name, boolean value) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setBoolean(null, value);
    }

    static void freeMegabytes(int mb) {
        // ShadowStatFs counts in 4096-byte blocks, so 256 blocks make one megabyte. This sets the
        // total, free and available figures for /data alike.
        ShadowStatFs.registerStats("/data", mb * 256, mb * 256, mb * 256);
    }

    MainActivity start() {
        // setup() takes a fresh activity through create, start and resume, which is where helpers
        // are unpacked and start-up checks run.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A file outside the app's folder (on /sdcard, /dev, /vendor ...) that the test removes after. */
    Path make(String path, String content) throws Exception {
        Path p = Paths.get(path);
        Files.createDirectories(p.getParent());
        Files.write(p, content.getBytes(StandardCharsets.UTF_8));
        made.add(p);
        return p;
    }

    /** A zip outside the app's folder of entries name, content, name, content ... */
    Path makeZip(String path, String... entries) throws Exception {
        // Creating the empty file through make() registers the zip for removal and makes its
        // parent folders.
        Path p = make(path, "");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(p.toFile()))) {
            // Entries must come in pairs; an odd count throws on entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return p;
    }

    File install() throws Exception {
        File img = new File(files, "linuxfs.img");
        // A 4096-byte file of zeros is enough for the app to treat the distribution as installed.
        // Resize tests measure growth from this length.
        Files.write(img.toPath(), new byte[4096]);
        return img;
    }

    void registerDesktopApp() throws Exception {
        ComponentName desktop = new ComponentName("org.veldania.desktop", "org.veldania.desktop.Desktop");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(desktop);
        // The MAIN/LAUNCHER filter lets a launcher query for the desktop package resolve to this
        // activity.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(desktop, launcher);
    }

    /** Clicks past the 200 ms that every button ignores after the last click. */
    void click(MainActivity activity, int id) {
        // Advancing the clock by 300 ms also lets two clicks in a row each be accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.findViewById(id).performClick());
        // Idling runs work that the click posted, such as showing a dialog or a toast, before the
        // test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void yes() {
        // The latest alert dialog is the one answered, so a test must call yes() only while its
        // confirmation is showing.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for helpers and AsyncTasks that run on their own, idling the main looper. */
    static void await(BooleanSupplier done, long millis) throws InterruptedException {
        // The loop checks the condition about every 50 ms. For example, 10000 ms allows roughly
        // 200 checks before the final assertion fails with "timed out".
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static String console(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.install_console)).getText().toString();
    }
}
