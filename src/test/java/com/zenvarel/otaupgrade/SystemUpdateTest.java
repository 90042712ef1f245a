/*
 * Robolectric tests of the over-the-air update service. Each test copies a backend data folder
 * into a temporary folder, may replace its ota.json, serves it with BackendServer and points the
 * app's base_url preference at it. It then runs update task 101 through the UpdateService binder,
 * polls until the task reports finished, and reads the error code, the new version and the package
 * file. The binder is registered with the shadow application, so UpdateActivity binds to this same
 * service instance. Installing is checked through the file RecoveryStandIn records.
 */
package com.zenvarel.otaupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.eltavan.update.UpdateTasks;
import com.eltavan.update.util.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import backendstub.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecoveryStandIn.Recovery.class, RecoveryStandIn.CachePartition.class})
public class SystemUpdateTest {
    private static final int TASK = 101;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private UpdateService.uiBinder binder;

    @Before
    public void setUp() {
        // The field is static, so without this reset a package from an earlier test would satisfy
        // the install loop.
        RecoveryStandIn.installed = null;
        // The OTA tasks run on the Amlogic boxes only (the M8S).
        ShadowBuild.setManufacturer("Amlogic");
        ShadowBuild.setModel("M8S");
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        binder = (UpdateService.uiBinder) service.onBind(new Intent(app, UpdateService.class));
        // Any bindService call for UpdateService, including UpdateActivity's, now gets this
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class), binder);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** The stand-in on a copy of stubs/backend-data whose ota.json is the given one. */
    private void startBackend(String otaJson) throws IOException {
        File dir = folder.newFolder("backend-data");
        // The relative path is resolved against the working directory. listFiles returns null when
        // the folder is missing, which ends in a NullPointerException here.
        for (File f : new File("stubs/backend-data").listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        // null keeps the copied ota.json; any other value overwrites it.
        if (otaJson != null) {
            Files.write(new File(dir, "ota.json").toPath(), otaJson.getBytes(StandardCharsets.UTF_8));
        }
        server = BackendServer.start(0, dir);
        // commit writes synchronously, so the service reads the new base URL when the task starts.
        SharedPreferencesHelper.getAppPrefs().edit().putString("base_url", server.apiBaseUrl()).commit();
    }

    private int runCheck() {
        binder.startTask(TASK);
        // Polls at most 400 times 50 ms, about 20 s; the assertion after the loop fails if the
        // task has still not finished.
        for (int i = 0; i < 400 && binder.getTaskRunnningStatus(TASK) != UpdateTasks.RUNNING_STATUS_FINISH; i++) {
            sleep(50);
        }
        assertEquals(UpdateTasks.RUNNING_STATUS_FINISH, binder.getTaskRunnningStatus(TASK));
        return binder.getTaskErrorCode(TASK);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private String shownStatus() {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(UpdateActivity.ACTION_DOWNLOAD).setClass(app, UpdateActivity.class)).setup().get();
        // Runs the work queued on the main looper, so the status text is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.checking_status)).getText().toString();
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndOffered() throws IOException {
        startBackend(null);

        assertEquals(UpdateTasks.NO_ERROR, runCheck());
        assertEquals("2.1", binder.getNewVersion().getVersion());
        File downloaded = binder.getPackageFile();
        assertTrue(downloaded.exists());
        String published;
        // Fetches the .md5 file published next to the package. startsWith allows text after the
        // hash.
        try (InputStream in = new URL(binder.getNewVersion().getDownloadUrl() + ".md5").openStream()) {
            published = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(published.startsWith(MD5.getFileMD5String(downloaded)));

        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(UpdateActivity.ACTION_DOWNLOAD).setClass(app, UpdateActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String offered = ((TextView) activity.findViewById(R.id.new_version_description)).getText().toString();
        assertTrue(offered, offered.contains("2.1"));

        // Installing hands the verified copy in the cache partition to recovery.
        activity.findViewById(R.id.download_pause_and_update).performClick();
        activity.findViewById(R.id.confirm_update).performClick();
        // Up to 200 rounds, each moving the main looper 50 ms and sleeping 50 ms of real time, so
        // work on the main thread and on other threads can both progress.
        for (int i = 0; i < 200 && RecoveryStandIn.installed == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
        // The package is copied into the cache folder as update.zip, and that copy is what reaches
        // installPackage.
        assertEquals(new File(RecoveryStandIn.cacheDir, "update.zip"), RecoveryStandIn.installed);
        assertEquals(MD5.getFileMD5String(downloaded), MD5.getFileMD5String(RecoveryStandIn.installed));
    }

    @Test
    public void sameVersionMeansNoUpdate() throws IOException {
        // ota.json announces version 2.0, which must count as no newer version, so nothing is
        // downloaded.
        startBackend("{\"version\": \"2.0\", \"code\": 200010, \"packageBytes\": 1024}");

        assertEquals(UpdateService.ERROR_NO_NEW_VERSION, runCheck());
        assertFalse(binder.getPackageFile().exists());
    }

    @Test
    public void badChecksumIsAnErrorCodeTheDialogShows() throws IOException {
        // ota.json gives its own md5 for the package; the check must end with ERROR_BAD_CHECKSUM
        // and keep no package file.
        startBackend("{\"version\": \"2.1\", \"code\": 210000, \"packageBytes\": 1024,"
                + " \"md5\": \"00000000000000000000000000000000\"}");

        assertEquals(UpdateService.ERROR_BAD_CHECKSUM, runCheck());
        assertFalse(binder.getPackageFile().exists());
        // The activity's status line ends with the error code in parentheses.
        assertTrue(shownStatus().endsWith("(" + UpdateService.ERROR_BAD_CHECKSUM + ")"));
    }
}
