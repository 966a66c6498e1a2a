/*
 * Installs and runs a Linux disk image on an Android device by calling helper scripts through
 * Runtime.exec. On first start it copies a bundled zip out of the APK assets and extracts it into
 * the app's files directory, which provides the scripts that every later step calls. The install,
 * update, remove, resize and start buttons each check marker files and free space, ask for
 * confirmation in a top-aligned dialog, then run a script or an AsyncTask. Marker files in the
 * files directory ("installing", "resizeing", "foundvolkspcrc") carry state between launches, and
 * onCreate acts on any that an interrupted run left behind. Static flags (noroot, usesu,
 * validkernel, permission) cache what these checks found for the life of the process.
 */
package org.veldania.installer;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The static flags are shared by every instance in the process, so an activity recreated after
 * rotation or a restart starts with values an earlier instance set.
 */
public class MainActivity extends Activity {
    DisplayManager displayManager;
    /**
     * Set by StartTask once the desktop has been launched; nothing in this class clears it, so
     * later StartTask runs in the same activity skip straight to polling for the drminited file.
     */
    boolean desktoplaunched=false;
    static private String logtag = "VeldaNia";
    /**
     * True from InstallFromZip.onPreExecute until its onPostExecute; onDestroy uses it to decide
     * whether to cancel the task and release its wake lock.
     */
    boolean taskactive = false;
    /**
     * One timestamp is shared by all five click listeners, so a click on any button within 200 ms
     * of the last accepted click is dropped.
     */
    private long lastclicktime = 0;
    /**
     * Holds the bundled asset zip after first start, then the image zip path reported by
     * findvolkspcimg or checkupdates; InstallFromZip and the update dialog read whichever value
     * was set last.
     */
    private File zipfile;
    private long space;
    /**
     * Set from the foundvolkspcrc marker in onCreate or by startDownload; when true, scripts run
     * without su and several steps finish with a reboot instead.
     */
    private static boolean noroot = false;

    private TextView console;
    ProgressBar pbar;
    AlertDialog alertDialog;
    /**
     * 4 MiB = 4194304 bytes; it sizes the read buffers and also sets the minimum entry size for
     * which InstallFromZip reports progress.
     */
    private static final int BUFFER_SIZE = 4*1024*1024;
    /**
     * Written on the StartTask background thread and read in its onPostExecute; reset to 0 in
     * onPreExecute before each start.
     */
    int error;
    /**
     * Declared with the raw AsyncTask type, so onDestroy casts it back to InstallFromZip to reach
     * the wake lock.
     */
    public AsyncTask installtask;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityvolkspc);

        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

        Button downloadbtn = findViewById(R.id.start_download);
        downloadbtn.setOnClickListener(startDownload);
        console = findViewById(R.id.install_console);
        pbar = findViewById(R.id.progressbar);

        Button removebtn = findViewById(R.id.remove_linux);
        removebtn.setOnClickListener(removeListener);
        Button updatebtn = findViewById(R.id.update_linux);
        updatebtn.setOnClickListener(updateListener);
        Button resizebtn = findViewById(R.id.resize_linux);
        resizebtn.setOnClickListener(resizeListener);

        Button startbtn = findViewById(R.id.start_linux);
        startbtn.setOnClickListener(startListener);

        // The asset zip is copied and extracted only when no copy exists yet in the files
        // directory, so later launches reuse scripts already extracted there.
        File file = new File(this.getApplicationContext().getFilesDir() + "/volkspcassets.zip");
        if (!file.exists()) {
            InputStream iStream;
            try {
                iStream = this.getAssets().open("volkspcassets.zip");
            } catch (IOException e2) {
                Log.d(logtag, "Cannot open asset file");
                Toast.makeText(getApplicationContext(), "Cannot open asset file.", Toast.LENGTH_LONG).show();
                // An early return here also skips the root marker, the permission request and the
                // kernel check for this launch.
                return;
            }
            OutputStream oStream;
            try {
                oStream = new FileOutputStream(file);
            } catch (FileNotFoundException e1) {
                Log.d(logtag, "Cannot create target asset file");
                Toast.makeText(getApplicationContext(), "Cannot create target asset file.", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // copyFile closes both streams, including when the copy fails.
                copyFile(iStream, oStream);
            } catch (IOException e) {
                Log.d(logtag, "Cannot copy asset file to destination");
                Toast.makeText(getApplicationContext(), "Cannot copy asset file to destination.", Toast.LENGTH_LONG).show();
                return;
            }
            // Assigns the field so zipfile refers to the bundled zip until a button picks an image
            // zip.
            zipfile = new File(this.getApplicationContext().getFilesDir() + "/volkspcassets.zip");
            if (!zipfile.exists()) {
                Log.d(logtag, "Did not find volkspcassets.zip");
                return;
            } else {
                // unZip extracts into the files directory and marks each file executable, which
                // the script calls below and in the listeners depend on.
                if(unZip(zipfile) < 0){
                    Log.d(logtag, "failed to copy asset file to destination and unzipping");
                } else {
                    Log.d(logtag, "succes copying asset file to destination and unzipping");
                }
            }
        }

        // The marker is written by startDownload when no su is available but the vendor rc file
        // exists, so noroot survives process restarts.
        if (new File(this.getApplicationContext().getFilesDir() + "/foundvolkspcrc").exists()) {
            noroot = true;
            Log.d(logtag, "Installer doesn't need root access");
        }

        // The flag is reset on every create; when a request is needed, the answer arrives later in
        // onRequestPermissionsResult, and startDownload refuses to run until it is true.
        permission = false;
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                              Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            Log.d(logtag, "Requesting permission to read external storage");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                      PERMISSION_REQUEST_CODE);
        }
        else {
            permission = true;
            Log.d(logtag, "Have permission to read external storage");
        }

        // The installing marker is still present only when an earlier InstallFromZip did not reach
        // its success branch, so rminstall is started to clean up; the call does not wait for it
        // to finish.
        if (new File(this.getApplicationContext().getFilesDir() + "/installing").exists()) {
            try {
                Runtime.getRuntime().exec("/data/data/org.veldania.installer/files/rminstall");
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            Log.d(logtag, "Removed incomplete VeldaNia installation");
        }
        // The resizeing marker remains only when a ResizeTask never reached onPostExecute, so it
        // is reported as aborted and removed so a new resize is allowed.
        File fd3 = new File(this.getApplicationContext().getFilesDir() + "/resizeing");
        if (fd3.exists()){
            console.setText("Resize command was aborted.");
            Log.d(logtag, "Resize command aborted");
            fd3.delete();
        }
        // Runs last because checkversion is one of the files extracted from the asset zip above.
        checkkernel();
    }

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 12345;
    private static boolean permission;

    @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
        case PERMISSION_REQUEST_CODE:
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                permission = true;
                Log.d(logtag, "Have permission to read external storage");
            }
            else {
                permission = false;
                Log.d(logtag, "Declined permission to read external storage");
                Toast.makeText(this.getApplicationContext(), "Permission to read external storage not granted.",
                               Toast.LENGTH_LONG).show();
            }
            break;
        }
    }

    private static boolean validkernel = true;

    /**
     * When no checkversion script exists, validkernel keeps its current value (true by default);
     * otherwise the script's exit code decides, 0 meaning valid, and the UI thread waits until it
     * exits.
     */
    public void checkkernel() {
        File checkversion = new File(this.getApplicationContext().getFilesDir() + "/checkversion");
        if (checkversion.exists()) {
            try {
                Process p;
                p = Runtime.getRuntime().exec("/data/data/org.veldania.installer/files/checkversion");
                p.waitFor();
                if (p.exitValue() == 0) {
                    validkernel = true;
                } else {
                    Log.d(logtag, "Invalid Installer APK");
                    console.setText("Installer APK will not work on this device");
                    Toast.makeText(getApplicationContext(), "Installer APK will not work on this device", Toast.LENGTH_LONG).show();
                    validkernel = false;
                }
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Looks for a display other than the default that is on and launches the desktop package's
     * launcher activity there; with no such display it launches on the current one.
     */
    public void launchdesktop() {
        if (displayManager != null) {
            // Get the 2nd (external) screen and put desktop there
            Display disp = null;
            // Each matching display overwrites disp, so with several external displays the last
            // one listed is used.
            for (Display display : displayManager.getDisplays()) {
                if (display.getState() == Display.STATE_ON) {
                    if (display.getDisplayId() != Display.DEFAULT_DISPLAY)
                        disp = display;
                }
            }
            Intent launchIntent = getApplicationContext().getPackageManager()
                                                         .getLaunchIntentForPackage("org.veldania.desktop");
            if (launchIntent != null) {
                if(disp != null) {
                    // The new-task flag together with the launch display id in the options bundle
                    // starts the activity in its own task on the chosen display.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent, ActivityOptions.makeBasic()
                        .setLaunchDisplayId(disp.getDisplayId()).toBundle());
                } else
                    startActivity(launchIntent);
            } else
                Toast.makeText(getApplicationContext(),
                    "Cannot start org.veldania.desktop.", Toast.LENGTH_LONG).show();
        }
    }


    private static boolean usesu = false;

    /**
     * A hassu marker file counts as verified su without running anything; otherwise chksu is run
     * and waited on, and exit code 0 sets usesu.
     */
    public void checksu() {
        if(new File("/data/data/org.veldania.installer/files/hassu").exists()){
            usesu = true;
            Log.d(logtag, "su verified");
        } else {
            try {
                Process p;
                p = Runtime.getRuntime().exec("/data/data/org.veldania.installer/files/chksu");
                p.waitFor();
                if (p.exitValue() == 0) {
                    usesu = true;
                } else {
                    // usesu stays false here, so the next startDownload click calls checksu again.
                    Log.e(logtag, "su test failed");
                }
            }
            catch (IOException e) {
                Log.e(logtag, "su exception");
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                Log.e(logtag, "su exception");
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interrupt does not reach onPostExecute, so the wake lock taken in
        // onPreExecute has to be released here.
        if (taskactive) {
            Log.e(logtag, "Cancelled active installation");
            installtask.cancel(true);
            ((InstallFromZip) installtask).wakeLock.release();
            taskactive = false;
        }
        super.onDestroy();
    }

    /**
     * Resolves a zip entry name against baseDir and rejects names whose canonical path leaves it,
     * e.g. with base /x/files the entry "../y" resolves to /x/y and throws, while "a/b" gives
     * /x/files/a/b.
     */
    private File entryTarget(File baseDir, String entryName) throws IOException {
        File target = new File(baseDir, entryName);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator suffix stops a sibling such as /x/files2 from matching the prefix
        // /x/files; a path equal to the base itself is accepted.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside of target directory: " + entryName);
        }
        return target;
    }

    /**
     * Copies with a 1 KiB buffer until read returns -1; try-with-resources closes both streams in
     * every case.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        try (in; out) {
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
        }
    }
        
    /**
     * Extracts every entry of the zip into the app's files directory, overwriting existing files,
     * and returns 0 on success or -1 after logging any failure; it runs on the calling thread.
     */
    public int unZip(File zipfile) {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            ZipInputStream zis;
            try {
                // A zip that cannot be opened is reported as -1 before any entry is touched.
                zis = new ZipInputStream(new FileInputStream(zipfile));
            } catch(Exception e) {
                Log.e(logtag, "Unzip exception", e);
                return -1;
            }
            try {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    // Each name is checked before any directory or file is created, so an entry
                    // outside the files directory aborts the whole extraction with -1.
                    File targetFile = entryTarget(getApplicationContext().getFilesDir(), ze.getName());
                    if(ze.isDirectory()) {
                        if (!targetFile.isDirectory())
                            targetFile.mkdirs();
                    } else {
                        File parentDir = targetFile.getParentFile();
                        // Parent directories are created for file entries too, because an archive
                        // may list files without separate directory entries.
                        if (parentDir != null && !parentDir.isDirectory())
                            parentDir.mkdirs();
                        // Append false truncates any existing file of the same name.
                        FileOutputStream fout = new FileOutputStream(targetFile, false);
                        try {
                            int count;
                            // read returns -1 at the end of the current entry, not at the end of
                            // the archive, so this loop copies exactly one entry.
                            while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                                fout.write(buffer, 0, count);
                            }
                            zis.closeEntry();
                        } finally {
                            fout.flush();
                            fout.close();
                            // Every extracted file is marked executable, which lets the scripts be
                            // started directly by Runtime.exec.
                            targetFile.setExecutable(true);
                        }		
                    }
                }
            } finally {
                // Closing the stream in finally also closes the FileInputStream under it when an
                // entry fails.
                zis.close();
            }
            return 0;
        } catch(Exception e) {
            Log.e(logtag, "Unzip exception",e);
            return -1;
        }
    }
    /**
     * Free space available to the app under pathname, in whole MiB with integer division, e.g.
     * 5,242,880,000 bytes gives 5000.
     */
    public static long getSpaceInMB(String pathname) {
        StatFs stat = new StatFs(pathname);
        return stat.getAvailableBytes() / (1024 * 1024);
    }

    /**
     * Extracts the image zip named by zipfile into the files directory in the background, showing
     * progress per large entry, then runs chklinuxfs to decide whether the install succeeded.
     */
    public class InstallFromZip extends AsyncTask<String, Integer, String> {
        /**
         * The power service and a partial wake lock are obtained when the task object is
         * constructed, so every task owns its own lock.
         */
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Installer:WakelockTag");
        File flagFile;

        @Override
        protected void onPreExecute() {
            console.setText("Installing VeldaNia desktop, please wait...");
            pbar.setIndeterminate(false);
            pbar.setMin(0);
            pbar.setMax(100);
            pbar.setVisibility(View.VISIBLE);
            // Stops the window from taking touch input while the install runs, so no other button
            // can start a second operation.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                 WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The partial wake lock keeps the CPU running if the screen goes off; onPostExecute or
            // onDestroy releases it.
            wakeLock.acquire();
            taskactive = true;
            try {
                // The installing marker lets the next onCreate detect and remove an install that
                // never finished.
                flagFile = new File(getApplicationContext().getFilesDir() + "/installing");
                if (flagFile.createNewFile()) {
                    Log.d(logtag, "File created: " + flagFile.getName());
                } else {
                    Log.d(logtag, "File existed: " + flagFile.getName());
                }
            } catch (IOException e) {
                Log.d(logtag, "An error occurred.");
                e.printStackTrace();
            }
        }
        @Override
        protected String doInBackground(String... unusedParams) {
            byte[] buffer = new byte[BUFFER_SIZE];
            try {
                ZipInputStream zis;
                try {
                    // The 4 MiB buffered stream reduces the number of reads from storage for large
                    // images.
                    zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile), BUFFER_SIZE));
                } catch(Exception e) {
                    // An unopenable zip also returns null, so success then depends only on the
                    // chklinuxfs exit code.
                    return null;
                }
                try {
                    ZipEntry ze;
                    while ((ze = zis.getNextEntry()) != null) {
                        File targetFile = entryTarget(getApplicationContext().getFilesDir(), ze.getName());
                        if(ze.isDirectory()) {
                            if (!targetFile.isDirectory())
                                targetFile.mkdirs();
                        } else {
                            File parentDir = targetFile.getParentFile();
                            if (parentDir != null && !parentDir.isDirectory())
                                parentDir.mkdirs();
                            // getSize returns -1 when the entry header does not carry the size, in
                            // which case no progress is shown for that entry.
                            long ssize = ze.getSize();
                            long ratio = 1;
                            if (ssize > BUFFER_SIZE) {
                                Log.d(logtag, "Installer " + ze.getName() + " size in MB:" + ssize/(1024*1024));
                                // Example: a 200 MiB entry gives ratio 209715200 / 100 = 2097152
                                // bytes per percent.
                                ratio = ssize/100;	// bytes per percent
                            }
                            FileOutputStream fout = new FileOutputStream(targetFile, false);
                            try {
                                long counter = 0;
                                int count;
                                while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                                    fout.write(buffer, 0, count);
                                    if (ssize > BUFFER_SIZE) {	// update if size is greater than buffer
                                        counter += count;
                                        // Progress is per entry and restarts at 0 for each large
                                        // entry; with the example above, 4194304 bytes written
                                        // gives 2%.
                                        publishProgress((int)(counter/ratio));
                                    }
                                }
                                zis.closeEntry();
                            } finally {
                                fout.flush();
                                fout.close();
                            }
                        }
                    }
                } finally {
                    zis.close();
                }
                return null;
            } catch(Exception e) {
                return e.toString();
            }
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread, so it may touch the console and progress bar.
            console.setText("Installing VeldaNia desktop, please wait..." + values[0] + "%");
            pbar.setProgress(values[0]);
        }
        @Override
        protected void onPostExecute(String s) {
            // Undoes every setting from onPreExecute before checking the result, so the window
            // becomes touchable again even on failure.
            int exitValue;
            pbar.setVisibility(View.INVISIBLE);
            wakeLock.release();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            taskactive = false;
            Process p;
            try {
                // chklinuxfs runs on the UI thread and the activity waits until it exits; exit
                // code 0 means the extracted filesystem passed its check.
                p = Runtime.getRuntime().exec("/data/data/org.veldania.installer/files/chklinuxfs");
                p.waitFor();
                exitValue = p.exitValue();
                if (s == null && exitValue == 0 ) {
                    // The installing marker is removed only here; on failure it stays, so the next
                    // onCreate runs rminstall.
                    flagFile.delete();
                    if (noroot) {
                        Log.d(logtag, "VeldaNia installation complete. Please reboot system.");
                        console.setText("VeldaNia installation complete. Please reboot system.");
                    } else {
                        Log.d(logtag, "VeldaNia installation complete");
                        console.setText("VeldaNia installation complete.");
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                    if (noroot)
                        builder1.setTitle("Installation complete, reboot system");
                    else
                        builder1.setTitle("Installation complete");
                    builder1.setMessage("Increase VeldaNia image size if you plan to install additional Linux applications");
                    builder1.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }
                    );
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else {
                    // Reached both when extraction returned an error and when chklinuxfs exited
                    // non-zero.
                    Log.d(logtag, "VeldaNia installation failed size check");
                    console.setText("VeldaNia installation failed size check.");
                    Toast.makeText(getApplicationContext(),
                        "Bad volkspcimgxxx.zip.", Toast.LENGTH_LONG).show();
                }
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Asks checkupdates for an update zip, then after confirmation extracts it into the files
     * directory with unZip.
     */
    private View.OnClickListener updateListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Drops a click within 200 ms of the previous accepted click on any of the buttons.
            if ((SystemClock.elapsedRealtime() - lastclicktime) < 200) {
                Log.d(logtag, "debounce click");
                return;
            }
            lastclicktime = SystemClock.elapsedRealtime();

            Process p;
            String path="";
            int exitValue;
            try {
                // checkupdates reports on standard output: with exit code 0 its first line is the
                // zip path, otherwise that line is a message for the user.
                p = Runtime.getRuntime().exec("/data/data/org.veldania.installer/files/checkupdates");

                BufferedReader ib= new BufferedReader(new InputStreamReader(p.getInputStream()));
                // Only the first line is read; readLine returns null when the script printed
                // nothing.
                String linestring = ib.readLine();
                ib.close();

                p.waitFor();
                exitValue = p.exitValue();
                if (exitValue == 0 ) {
                    path = linestring;
                    zipfile = new File(path);
                    if(!zipfile.exists()) {
                        Toast.makeText(getApplicationContext(), "Error: "+path,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    // With no output, "" + null shows the text null.
                    Toast.makeText(getApplicationContext(), ""+linestring, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
            builder1.setTitle("Update VeldaNia");
            // Only the text shown in the dialog loses the prefix; zipfile keeps the full path.
            if (path.contains("/sdcard/")) {
                path = path.replace("/sdcard/","");	// do not display sdcard prefix
            }
            builder1.setMessage("Do you want to update with "+path+" ?");
            builder1.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // unZip runs on the UI thread, so the dialog callback blocks until the
                        // whole update is written.
                        if(unZip(zipfile) < 0){
                            Log.d(logtag, "Could not update VolksPCdistribution.");
                            console.setText("Could not update VeldaNia distribution.");
                        } else {
                            Log.d(logtag, "VeldaNia distribution updated successfully.");
                            console.setText("VeldaNia distribution updated successfully.");
                        }
                        dialog.cancel();
                        // Re-runs the check so validkernel reflects any checkversion script the
                        // update zip replaced.
                        checkkernel();
                    }
                }
            );
            builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
            );
            // The field holds only the most recently created dialog; each listener overwrites it.
            alertDialog = builder1.create();

            Window window = alertDialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Places the dialog at the top of the window instead of the centre.
            wlp.gravity = Gravity.TOP;
            window.setAttributes(wlp);

            alertDialog.show();
        }
    };


    /**
     * Removes the installed image after confirmation, refusing while a desktop session appears to
     * be active.
     */
    private View.OnClickListener removeListener = new View.OnClickListener() {
        public void onClick(View v) {

            if ((SystemClock.elapsedRealtime() - lastclicktime) < 200) {
                Log.d(logtag, "debounce click");
                return;
            }
            lastclicktime = SystemClock.elapsedRealtime();

            File fd = new File(getApplicationContext().getFilesDir() + "/linuxfs.img");
            if (!fd.exists()) {
                Toast.makeText(getApplicationContext(), "VeldaNia distribution is not installed on this device.", Toast.LENGTH_LONG).show();
                return;
            }
            // Without root, X11fakekey marks a running desktop that the user can log out of; with
            // root, /dev/x11dev means the desktop was started since boot, so a reboot is needed
            // first.
            if (noroot) {
                File fx11 = new File("/data/local/tmp/mxwin/tmp/X11fakekey");
                if (fx11.exists()) {
                    Toast.makeText(getApplicationContext(), "To remove VeldaNia please log out of desktop.", Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                File fx11 = new File("/dev/x11dev");
                if (fx11.exists()) {
                    Toast.makeText(getApplicationContext(), "VeldaNia desktop is already running, reboot and then remove.", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
            builder1.setTitle("Uninstall VeldaNia from device");
            builder1.setMessage("Are you sure? You will loose all user data.");
            builder1.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The image is checked again because it may have been removed between
                        // opening the dialog and confirming.
                        File fd = new File(getApplicationContext().getFilesDir() + "/linuxfs.img");
                        if (fd.exists()) {
                            if (noroot) {
                                // Without root only the image file is deleted, and a reboot
                                // completes the removal.
                                fd.delete();
                                Log.d(logtag, "Please reboot to uninstall VeldaNia distribution");
                                console.setText("Please reboot to uninstall VeldaNia distribution.");
                            } else {
                                try {
                                    // Runtime.exec splits the string on spaces into su, -c and the
                                    // script path; the call does not wait, so the success text is
                                    // shown before rmlinux finishes.
                                    Runtime.getRuntime().exec("su -c /data/data/org.veldania.installer/files/rmlinux");
                                }
                                catch (IOException e) {
                                    throw new RuntimeException(e);
                                }
                                Log.d(logtag, "Uninstalled VeldaNia distribution");
                                console.setText("Uninstalled VeldaNia distribution.");
                            }
                        }
                        dialog.cancel();
                    }
                }
            );
            builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
            );
            alertDialog = builder1.create();

            Window window = alertDialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.TOP;
            window.setAttributes(wlp);

            alertDialog.show();
        }
    };

    /**
     * Grows the Linux image through the expandvolkspcimg script after checking that it exists,
     * that no desktop session is active and that enough space is free.
     */
    private View.OnClickListener resizeListener = new View.OnClickListener() {
        public void onClick(View v) {

            if ((SystemClock.elapsedRealtime() - lastclicktime) < 200) {
                Log.d(logtag, "debounce click");
                return;
            }
            lastclicktime = SystemClock.elapsedRealtime();

            File fd = new File(getApplicationContext().getFilesDir() + "/linuxfs.img");
            if (!fd.exists()) {
                Toast.makeText(getApplicationContext(), "VeldaNia distribution is not installed on this device.", Toast.LENGTH_LONG).show();
                return;
            }
            File fx11 = new File("/data/local/tmp/mxwin/tmp/X11fakekey");
            if (fx11.exists()) {
                Toast.makeText(getApplicationContext(), "To resize VeldaNia please log out of desktop.", Toast.LENGTH_LONG).show();
                return;
            }
            space = getSpaceInMB("/data");
            // Requires at least 2000 MiB free under /data before asking for confirmation.
            if (space < 2000) {
                Toast.makeText(getApplicationContext(), "Not enough space on internal flash.",
                               Toast.LENGTH_LONG).show();
                return;
            }
            AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
            builder1.setTitle("Increase VeldaNia image size");
            builder1.setMessage("Are you sure? Android will loose about 1GB of storage space to be used for VeldaNia image.");
            builder1.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        File fd2 = new File(getApplicationContext().getFilesDir() + "/resizeing");
                        // A present resizeing marker means a resize is already under way or was
                        // left over, so the request is ignored.
                        if (fd2.exists()) {
                            Log.d(logtag, "Ignoring resize request");
                        } else {
                            Log.d(logtag, "Resizing linuxfs.img");

                            ResizeTask resize = new ResizeTask();
                            resize.execute();

                        }
                    }
                }
            );
            builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
            );
            alertDialog = builder1.create();

            Window window = alertDialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.TOP;
            window.setAttributes(wlp);

            alertDialog.show();
        }
    };



    /**
     * Starts the desktop, or only relaunches the desktop app when its session already exists.
     */
    private View.OnClickListener startListener = new View.OnClickListener() {
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - lastclicktime) < 200) {
                    Log.d(logtag, "debounce click");
                    return;
                }
                lastclicktime = SystemClock.elapsedRealtime();

                // validkernel is false only after checkversion exited non-zero.
                if (!validkernel) {
                    Toast.makeText(getApplicationContext(),
                                   "Installer APK will not work on this device", Toast.LENGTH_LONG).show();
                    return;
                }
                File fd = new File(getApplicationContext().getFilesDir() + "/linuxfs.img");
                if (!fd.exists()) {
                    Toast.makeText(getApplicationContext(), "VeldaNia distribution is not installed on this device.", Toast.LENGTH_LONG).show();
                    return;
                }
                File fx11 = new File ("/data/local/tmp/mxwin/tmp/X11fakekey");
                // X11fakekey present means the desktop session is already up, so only the desktop
                // activity is brought up again.
                if (fx11.exists()) {
                    Log.d(logtag, "Starting VeldaNia desktop.");
                    launchdesktop();
                    return;
                }
                File fx11dev = new File ("/dev/x11dev"); // created by driver
                // /dev/x11dev without X11fakekey means the driver is loaded but the session ended,
                // and starting again needs a reboot.
                if (fx11dev.exists()) {
                    Log.d(logtag, "User exited from VeldaNia desktop.");
                    Toast.makeText(getApplicationContext(), "User exited reboot system and start again.", Toast.LENGTH_LONG).show();
                    console.setText("User exited reboot system and start again.");
                    return;
                }
                StartTask start = new StartTask();
                start.execute();
            }
        };

    /**
     * Runs the start script, then polls marker files to launch the desktop activity and detect
     * when startup completed, storing a result code in error for onPostExecute.
     */
    private class StartTask extends AsyncTask<Void, Void, Void> {
        File file;
        Process p;
        /**
         * secs is a budget counter, not elapsed time: each 5-second sleep adds deltasecs to it.
         */
        int secs, deltasecs;

        @Override
        protected void onPreExecute() {
            console.setText("Starting VeldaNia desktop, please wait...");
            pbar.setIndeterminate(true);
            pbar.setVisibility(View.VISIBLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                 WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            super.onPreExecute();
            // Resetting error before each run means a run that ends without setting it is shown as
            // started.
            error = 0;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (noroot) {
                try {
                    // Without root the startnoroot script is waited on; any non-zero exit code
                    // ends the task with error 1, shown as a reboot request.
                    p = Runtime.getRuntime().exec("/data/data/org.veldania.installer/files/startnoroot");
                    p.waitFor();
                    int exitValue = p.exitValue();
                    if ( exitValue != 0 ) {
                        error = 1;
                        return null;
                    }
                }
                catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } else {
                try {
                    // With root the script is started and not waited on; p is kept so the loop can
                    // check whether it is still alive.
                    p = Runtime.getRuntime().exec("su -mm -c /data/data/org.veldania.installer/files/runmxwin");
                }
                catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                "Don't have root access with su." , Toast.LENGTH_LONG).show();
                        }
                    });
                    // Error 4 is shown as a failed start; the toast is posted to the UI thread
                    // because this code runs in the background.
                    error = 4;
                    return null;
                }
            }
            secs = 0;
            deltasecs = 2;
            // Before launch the budget grows by 2 per 5-second sleep, so 20 sleeps (100 seconds)
            // reach 40; after launch it grows by 5, and at most 8 more sleeps remain.
            while (secs < 40) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Toast.makeText(getApplicationContext(), "Thread sleep error." , Toast.LENGTH_LONG).show();
                }
                secs += deltasecs;
                if (!desktoplaunched) {
                    file = new File ("/data/local/tmp/mxwin/tmp/X11fakekey");
                    if (file.exists()) {
                        // The first time X11fakekey appears the desktop activity is launched once;
                        // later passes only wait for drminited.
                        launchdesktop();
                        desktoplaunched = true;
                        deltasecs = 5;  // reduce loop time since driver has come up
                    }
                } else {
                    file = new File ("/data/local/tmp/mxwin/tmp/drminited");
                    if (file.exists()) {
                        // drminited ends the task with error still 0, which onPostExecute reports
                        // as started.
                        return null;
                    }
                }
                if (noroot) {
                    // if driver doesn't come up then there's issue
                    if (secs == 20) {
                        file = new File ("/dev/x11dev");
                        if (!file.exists()) {
                            error = 3;
                            return null;
                        }
                    }
                } else if (!p.isAlive()) { // abnormal error terminated pre maturely
                    // The script's exit code becomes the error code, so codes 1 to 4 from it
                    // select the messages in onPostExecute; exit code 0 keeps the loop waiting.
                    error = p.exitValue();
                    if (error != 0) {
                        return null;
                    }
                }
            }
            // Reached when the budget runs out before drminited appears.
            error = 4;
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            pbar.setVisibility(View.INVISIBLE);
            // Codes: 1 start script failed, 2 image not mounted, 3 driver missing, 4 timeout or no
            // su; any other value prints the started message.
            if (error == 1)
                console.setText("Please reboot.");
            else if (error == 2)
                console.setText("Could not mount Linux image, please try again.");
            else if (error == 3)
                console.setText("Could not load driver.");
            else if (error == 4)
                console.setText("Failed to start VeldaNia desktop.");
            else
                console.setText("Started VeldaNia desktop.");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Runs expandvolkspcimg in the background with touch input blocked, the screen kept on and a
     * wake lock held, guarded by the resizeing marker.
     */
    private class ResizeTask extends AsyncTask<Void, Void, Void> {
        File flagFile;
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Installer:WakelockTag");
        @Override
        protected void onPreExecute() {
            console.setText("Increasing VeldaNia image size, don't abort and please wait...");
            try {
                pbar.setIndeterminate(true);
                pbar.setVisibility(View.VISIBLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                     WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                wakeLock.acquire();
                // The marker lets onCreate report an interrupted resize and lets the resize dialog
                // refuse a second request.
                flagFile = new File(getApplicationContext().getFilesDir() + "/resizeing");
                if (flagFile.createNewFile()) {
                    Log.d(logtag, "File created: " + flagFile.getName());
                } else {
                    Log.d(logtag, "File existed: " + flagFile.getName());
                }
            } catch (IOException e) {
                Log.d(logtag, "An error occurred.");
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Without root the script runs directly, with root through su -mm -c; both wait for it
            // to exit and ignore its exit code.
            if (noroot) {
                try {
                    Process p = Runtime.getRuntime().exec("/data/data/org.veldania.installer/files/expandvolkspcimg");
                    p.waitFor();
                }
                catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } else {
                try {
                    Process p = Runtime.getRuntime().exec("su -mm -c /data/data/org.veldania.installer/files/expandvolkspcimg");
                    p.waitFor();
                }
                catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pbar.setVisibility(View.INVISIBLE);
            // The wake lock and the marker are released only here, so an interrupted resize leaves
            // the marker for the next onCreate.
            wakeLock.release();
            console.setText("Next  VeldaNia start will show new image size.");
            flagFile.delete();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Checks, in order, debounce, kernel validity, storage permission, an existing image, the
     * desktop app, free space and root access, then asks findvolkspcimg for an image zip and,
     * after confirmation, starts InstallFromZip.
     */
    private View.OnClickListener startDownload = new View.OnClickListener() {
            public void onClick(View v) {
                Process p;
                String path;

                if ((SystemClock.elapsedRealtime() - lastclicktime) < 200) {
                    Log.d(logtag, "debounce click");
                    return;
                }
                lastclicktime = SystemClock.elapsedRealtime();

                if (!validkernel) {
                    Toast.makeText(getApplicationContext(),
                        "Installer APK will not work on this device", Toast.LENGTH_LONG).show();
                    return;
                }
                if (!permission) {
                    Toast.makeText(getApplicationContext(),
                        "Don't have permission to read external storage.", Toast.LENGTH_LONG).show();
                    return;
                }
                File fd = new File(getApplicationContext().getFilesDir() + "/linuxfs.img");
                if (fd.exists()) {
                    Toast.makeText(getApplicationContext(), "VeldaNia distribution is already installed on this device.", Toast.LENGTH_LONG).show();
                    return;
                }
                // DESKTOP APK INSTALL CHECK
                Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage("org.veldania.desktop");
                if (launchIntent == null) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                    builder1.setTitle("Please install Desktop.apk application");
                    builder1.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }
                    );
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                    return;
                }
                // SPACE CHECK
                space = getSpaceInMB("/data");
                // Requires at least 5000 MiB free under /data before installing.
                if (space < 5000) {
                    Toast.makeText(getApplicationContext(), "Not enough space on internal flash.",
                                   Toast.LENGTH_LONG).show();
                    return;
                }
                // ROOT CHECK
                if (!noroot) {
                    // checksu runs only while usesu is still false, so a positive result is cached
                    // for the process.
                    if (!usesu) {
                        checksu();
                    }

                    if (!usesu) {
                        // Without su the vendor rc file allows a rootless install; the
                        // foundvolkspcrc marker written below makes later launches set noroot in
                        // onCreate.
                        if(new File("/vendor/etc/init/veldania.rc").exists()) {
                            Log.d(logtag, "Found veldania.rc");
                            try {
                                File myObj = new File(getApplicationContext().getFilesDir() + "/foundvolkspcrc");
                                if (myObj.createNewFile()) {
                                    Log.d(logtag, "File created: " + myObj.getName());
                                } else {
                                    Log.d(logtag, "File existed: " + myObj.getName());
                                }
                            } catch (IOException e) {
                                Log.d(logtag, "An error occurred.");
                                e.printStackTrace();
                            }
                            noroot = true;
                            // The desktop file in the files directory means an earlier rootless
                            // install is still in place, so a reboot is required before installing
                            // again.
                            File fd2 = new File("/data/data/org.veldania.installer/files/desktop");
                            if (fd2.exists()) {
                                Log.d(logtag, "Please reboot to uninstall VeldaNia");
                                console.setText("Please reboot to uninstall VeldaNia.");
                                Toast.makeText(getApplicationContext(), "Please reboot to uninstall VeldaNia.", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                            builder1.setTitle("Please root or install volkspcupdate.zip");
                            builder1.setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }
                            );
                            AlertDialog alert11 = builder1.create();
                            alert11.show();
                            return;
                        }
                    }
                } else {
                    File fd2 = new File("/data/data/org.veldania.installer/files/desktop");
                    if (fd2.exists()) {
                        Log.d(logtag, "Please reboot to uninstall VeldaNia");
                        console.setText("Please reboot to uninstall VeldaNia.");
                        Toast.makeText(getApplicationContext(), "Please reboot to uninstall VeldaNia.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                try {
                    // findvolkspcimg prints the path of the image zip as its first line; its exit
                    // code is not used.
                    p = Runtime.getRuntime().exec("/data/data/org.veldania.installer/files/findvolkspcimg");

                    BufferedReader ib= new BufferedReader(new InputStreamReader(p.getInputStream()));
                    path = ib.readLine();
                    ib.close();

                    p.waitFor();
                }
                catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                // A null path means the script printed nothing, so no image zip was found.
                if(path == null) {
                    Toast.makeText(getApplicationContext(),
                                   "Please download file from https://www.downloads.example/installation/.", Toast.LENGTH_LONG).show();
                    return;
                }
                // zipfile is assigned before confirmation, and InstallFromZip reads it when the
                // user picks Yes.
                zipfile = new File(path);
                if (!zipfile.exists()) {
                    Toast.makeText(getApplicationContext(), "Couldn't open  "+path+" .", Toast.LENGTH_LONG).show();
                    Log.d(logtag, "Couldn't open   " + path);
                    return;
                }

                AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                builder1.setTitle("Found VeldaNia image");
                // Only the displayed text loses the prefix; zipfile keeps the full path.
                if (path.contains("/sdcard/")) {
                    path = path.replace("/sdcard/","");	// do not display sdcard prefix
                }
                builder1.setMessage("Do you want to install this "+path+"?");
                builder1.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            File fd2 = new File(getApplicationContext().getFilesDir() + "/installing");
                            // A present installing marker means an install is running or was left
                            // over, so a second task is not started.
                            if (fd2.exists()) {
                                Log.d(logtag, "Ignoring install request");
                            } else {
                                Log.d(logtag, "Installing volkspcimgxxx.zip");

                                // The task is kept in installtask so onDestroy can cancel it and
                                // release its wake lock.
                                installtask = new InstallFromZip().execute();
                            }
                        }
                    }
                );
                builder1.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }
                );
                alertDialog = builder1.create();

                Window window = alertDialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.TOP;
                window.setAttributes(wlp);

                alertDialog.show();
            }
        };
}
