/*
 * A bound service that runs update tasks stored by id in a SparseArray. Only task 101 exists,
 * created in onCreate. The UI drives it through uiBinder, which reads status, progress, error code
 * and result straight from the UpdateTasks object and returns neutral defaults for unknown ids.
 * Task 101 reads the backend base URL from the app preferences, asks UpdateApi for the latest
 * version and compares it with this build. It then downloads the package into the files directory
 * through FileDownloader and accepts it only when its MD5 matches the published .md5 text.
 */
package com.zenvarel.otaupgrade;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.brivofen.android.ottplayer.BuildConfig;
import com.brivofen.android.ottplayer.backend.rest.api.UpdateApi;
import com.brivofen.android.ottplayer.backend.rest.model.VersionInfo;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.eltavan.update.UpdateTasks;
import com.eltavan.update.util.FileDownloader;
import com.eltavan.update.util.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The system update service. Task 101 asks the backend's latest.json (UpdateApi) for the newest
 * version, downloads a newer one, and checks it against the MD5 published beside it
 * (downloadUrl + ".md5"). The launcher binds it and polls the task through uiBinder; UpdateActivity
 * installs the downloaded package.
 */
public class UpdateService extends Service {
    private static final String TAG = "UpdateService";

    public static final int TASK_CHECK_AND_DOWNLOAD = 101;

    /** Task 101 has not run yet. */
    public static final int ERROR_NOT_CHECKED = 1;
    /** The backend has no version newer than the installed one. */
    public static final int ERROR_NO_NEW_VERSION = 2;
    /** latest.json could not be read. */
    public static final int ERROR_CHECK_FAILED = 3;
    /** The package could not be downloaded. */
    public static final int ERROR_DOWNLOAD_FAILED = 4;
    /** The downloaded package does not match its published MD5. */
    public static final int ERROR_BAD_CHECKSUM = 5;

    public static final String PACKAGE_FILE_NAME = "update.zip";

    /**
     * Keyed by task id. It is filled once in onCreate and not changed afterwards.
     */
    private final SparseArray<UpdateTasks> mTasks = new SparseArray<>();
    /**
     * One binder for all clients, so every bound screen sees the same task objects.
     */
    private final uiBinder mBinder = new uiBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        mTasks.put(TASK_CHECK_AND_DOWNLOAD, new CheckAndDownloadTask(getApplicationContext()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class uiBinder extends Binder {

        public void startTask(int taskId) {
            // Unknown ids are ignored.
            UpdateTasks task = mTasks.get(taskId);
            if (task != null) {
                task.start();
            }
        }

        /** Runs task 101 again unless it is running now. */
        public void startCheckForUpdates() {
            UpdateTasks task = mTasks.get(TASK_CHECK_AND_DOWNLOAD);
            // Task 101 is fetched without a null check because onCreate always adds it. A running
            // task is left alone, so a retry cannot interrupt a download; otherwise reset clears
            // the old result and error before the new start.
            if (task.getRunningStatus() != UpdateTasks.RUNNING_STATUS_RUNNING) {
                task.reset();
                task.start();
            }
        }

        public int getTaskRunnningStatus(int taskId) {
            UpdateTasks task = mTasks.get(taskId);
            // An unknown id reads as never started, and the methods below report ERROR_NOT_CHECKED
            // and progress 0 for it.
            return task == null ? UpdateTasks.RUNNING_STATUS_UNSTART : task.getRunningStatus();
        }

        public int getTaskErrorCode(int taskId) {
            UpdateTasks task = mTasks.get(taskId);
            return task == null ? ERROR_NOT_CHECKED : task.getErrorCode();
        }

        public int getTaskProgress(int taskId) {
            UpdateTasks task = mTasks.get(taskId);
            return task == null ? 0 : task.getProgress();
        }

        /** The newer version that task 101 found, or null. */
        public VersionInfo getNewVersion() {
            // Stays null until a run succeeds, because onStart and onReset clear mResult and only
            // a successful end sets it.
            return (VersionInfo) mTasks.get(TASK_CHECK_AND_DOWNLOAD).getResult();
        }

        public File getPackageFile() {
            // The same path task 101 downloads to, so UpdateActivity installs exactly the file
            // that was checked.
            return new File(getFilesDir(), PACKAGE_FILE_NAME);
        }

        public void resetTask(int taskId) {
            UpdateTasks task = mTasks.get(taskId);
            if (task != null) {
                task.reset();
            }
        }
    }

    /** The installed version: this build's version name and code. */
    static VersionInfo installedVersion() {
        // Built from the app's BuildConfig version name and code. It is the value that newer
        // backend versions are compared against.
        VersionInfo installed = new VersionInfo();
        installed.setVersion(BuildConfig.VERSION_NAME);
        installed.setCode(BuildConfig.VERSION_CODE);
        return installed;
    }

    private static class CheckAndDownloadTask extends UpdateTasks {
        private final Context mContext;

        CheckAndDownloadTask(Context context) {
            mContext = context;
            // Until the first run, the task reports ERROR_NOT_CHECKED.
            mErrorCode = ERROR_NOT_CHECKED;
        }

        @Override
        protected void onStart() {
            // Cleared at each start, so a rerun does not show the previous result while it works.
            mErrorCode = NO_ERROR;
            mResult = null;
        }

        @Override
        protected void onReset() {
            mErrorCode = ERROR_NOT_CHECKED;
            mResult = null;
        }

        @Override
        protected void onRunning() {
            VersionInfo latest;
            try {
                String baseUrl = SharedPreferencesHelper.getAppPrefs().getString("base_url", null);
                UpdateApi api = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(UpdateApi.class);
                // execute blocks until the reply arrives or the call fails.
                Response<VersionInfo> response = api.getLatestVersion().execute();
                latest = response.body();
                // A reply that is not 2xx and an empty body both count as a failed check.
                if (!response.isSuccessful() || latest == null) {
                    mErrorCode = ERROR_CHECK_FAILED;
                    return;
                }
            } catch (Exception e) {
                // Any exception while building or calling the API ends the task as
                // ERROR_CHECK_FAILED, including the one Retrofit throws for a missing base_url.
                Log.w(TAG, "update check failed", e);
                mErrorCode = ERROR_CHECK_FAILED;
                return;
            }
            // A version equal to or older than this build, by VersionInfo's own comparison, ends
            // the task without downloading.
            if (latest.compareTo(installedVersion()) <= 0) {
                mErrorCode = ERROR_NO_NEW_VERSION;
                return;
            }
            File packageFile = new File(mContext.getFilesDir(), PACKAGE_FILE_NAME);
            // Download percentages go into mProgress, which getTaskProgress passes to the polling
            // screen.
            boolean downloaded = FileDownloader.download(mContext, latest.getDownloadUrl(), packageFile,
                    percent -> mProgress = percent);
            if (!downloaded) {
                mErrorCode = ERROR_DOWNLOAD_FAILED;
                return;
            }
            // The checksum text is fetched only after the package, from the package URL with .md5
            // appended.
            String expected = readText(latest.getDownloadUrl() + ".md5");
            String actual = MD5.getFileMD5String(packageFile);
            // The published text is trimmed and lower-cased. startsWith accepts a hash followed by
            // more text, such as the hash and then a file name on one line. A missing text or an
            // unreadable file also fails. The package is deleted on any failure here, so
            // getPackageFile never points at an unchecked file from this run.
            if (expected == null || actual == null || !expected.trim().toLowerCase(Locale.ROOT).startsWith(actual)) {
                packageFile.delete();
                mErrorCode = ERROR_BAD_CHECKSUM;
                return;
            }
            // Progress reaches 100 only after the checksum, and setting mResult last marks the run
            // as a success.
            mProgress = 100;
            mResult = latest;
        }

        /**
         * Reads a whole text response as UTF-8. It returns null for any status other than 200 and
         * on any I/O error.
         */
        private static String readText(String url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
