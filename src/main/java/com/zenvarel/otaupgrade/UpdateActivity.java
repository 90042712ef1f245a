/*
 * On creation the screen binds UpdateService, starts task 101 if it has never run, and polls it
 * every 500 ms on the main Handler until it finishes. It swaps among three layouts as the state
 * changes. A finished task with no error and a version leads to the new-version screen, or
 * straight to the install screen when auto_action is set. Anything else shows the error with a
 * retry button. Installing runs OtaUpgradeUtils on a worker thread, and its results reach the
 * screen only through runOnUiThread.
 */
package com.zenvarel.otaupgrade;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.LinearLayout;

import com.brivofen.android.ottplayer.backend.rest.model.VersionInfo;
import com.eltavan.update.OtaUpgradeUtils;
import com.eltavan.update.UpdateTasks;

import java.io.File;

/**
 * The system update screen (action com.android.update.download). It follows task 101 of
 * UpdateService: the check and download, the new version found, or the error code the task ended
 * with. Installing hands the downloaded package to OtaUpgradeUtils, which verifies it, copies it
 * to the cache partition and has RecoverySystem install it. With the extra "auto_action" the
 * install starts at once.
 */
public class UpdateActivity extends Activity {
    public static final String ACTION_DOWNLOAD = "com.android.update.download";
    public static final String EXTRA_AUTO_ACTION = "auto_action";

    private static final int TASK = UpdateService.TASK_CHECK_AND_DOWNLOAD;
    private static final long POLL_MS = 500;

    /**
     * Uses the main looper, so refresh always runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private UpdateService.uiBinder mBinder;
    private boolean mBound;
    /**
     * Set once the install screen shows. refresh then returns at once, so polling can no longer
     * swap the install output away.
     */
    private boolean mInstalling;
    /**
     * Non-null once an install has started. It guards startInstall against a second start and
     * tells onDestroy what to stop.
     */
    private OtaUpgradeUtils mUpgradeUtils;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (UpdateService.uiBinder) service;
            // The task is started only when it has never run. A task that is running, or finished
            // during an earlier visit, is shown as it stands.
            if (mBinder.getTaskRunnningStatus(TASK) == UpdateTasks.RUNNING_STATUS_UNSTART) {
                mBinder.startTask(TASK);
            }
            refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With no binder, refresh returns without reposting, so polling resumes only if the
            // service connects again.
            mBinder = null;
        }
    };

    /**
     * A single Runnable instance, so removeCallbacks in onDestroy can cancel a pending poll.
     */
    private final Runnable mRefresh = this::refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.system_update);
        // This matches the initial value of mLayout, so ensureLayout does not inflate the checking
        // layout a second time.
        setContentView(R.layout.update_checking);
        // Records whether binding succeeded, so onDestroy only unbinds a connection that exists.
        mBound = bindService(new Intent(this, UpdateService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mRefresh);
        if (mUpgradeUtils != null) {
            // An install in progress is told to stop, and the battery registration made in
            // startInstall is undone.
            mUpgradeUtils.forceStop(true);
            mUpgradeUtils.unregistBattery();
        }
        if (mBound) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    /** Shows the state of task 101, polling while it runs. */
    private void refresh() {
        if (mBinder == null || mInstalling) {
            return;
        }
        int status = mBinder.getTaskRunnningStatus(TASK);
        if (status == UpdateTasks.RUNNING_STATUS_RUNNING) {
            showChecking(mBinder.getTaskProgress(TASK));
            // While the task runs, the screen repaints with fresh progress every 500 ms.
            mHandler.postDelayed(mRefresh, POLL_MS);
        } else if (status == UpdateTasks.RUNNING_STATUS_FINISH) {
            int error = mBinder.getTaskErrorCode(TASK);
            // A finished task that reports NO_ERROR but found no version still goes to the error
            // screen, with that code.
            if (error == UpdateTasks.NO_ERROR && mBinder.getNewVersion() != null) {
                if (getIntent().getBooleanExtra(EXTRA_AUTO_ACTION, false)) {
                    showInstall(true);
                } else {
                    showNewVersion(mBinder.getNewVersion());
                }
            } else {
                showError(error);
            }
        } else {
            // Any other status, such as not yet started, keeps polling.
            mHandler.postDelayed(mRefresh, POLL_MS);
        }
    }

    private void showChecking(int progress) {
        ensureLayout(R.layout.update_checking);
        findViewById(R.id.checking_progress).setVisibility(View.VISIBLE);
        // The retry button is hidden while the task runs. Progress 0 shows the connecting text;
        // any higher value shows the download text with the percentage, so 42 gives the download
        // text followed by 42%.
        findViewById(R.id.check_update).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.checking_status)).setText(progress > 0
                ? getString(R.string.download_ing) + " " + progress + "%"
                : getString(R.string.check_connecting));
    }

    /** The message for an error code of task 101, with the code. */
    private void showError(int error) {
        ensureLayout(R.layout.update_checking);
        int message;
        // Codes without a case of their own, such as ERROR_CHECK_FAILED or ERROR_NOT_CHECKED, get
        // the generic message. The code is always appended, so a bad checksum shows the download
        // error text followed by (5).
        switch (error) {
            case UpdateService.ERROR_NO_NEW_VERSION:
                message = R.string.menu_has_not_newnewsion;
                break;
            case UpdateService.ERROR_DOWNLOAD_FAILED:
                message = R.string.Download_failed;
                break;
            case UpdateService.ERROR_BAD_CHECKSUM:
                message = R.string.download_error;
                break;
            default:
                message = R.string.check_failed;
                break;
        }
        findViewById(R.id.checking_progress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.checking_status)).setText(getString(message) + " (" + error + ")");
        Button check = findViewById(R.id.check_update);
        check.setVisibility(View.VISIBLE);
        // Resets and restarts task 101 through the binder, then calls refresh, which polls again
        // because the task is now running. mBinder must still be connected at that moment.
        check.setOnClickListener(v -> {
            mBinder.startCheckForUpdates();
            refresh();
        });
        // Focus goes to the button so a remote's D-pad can press it at once.
        check.requestFocus();
    }

    private void showNewVersion(VersionInfo version) {
        // Reached only after the download and checksum have passed, so the bar is shown full
        // rather than with live progress.
        ensureLayout(R.layout.download_update_new);
        ((TextView) findViewById(R.id.new_version_description)).setText(
                getString(R.string.new_version_faund) + ": " + version.getVersion() + " (" + version.getCode() + ")");
        ((ProgressBar) findViewById(R.id.download_progress)).setProgress(100);
        ((TextView) findViewById(R.id.percent)).setText("100%");
        Button install = findViewById(R.id.download_pause_and_update);
        install.setText(R.string.download_install);
        // Installing needs a second confirmation on the install screen.
        install.setOnClickListener(v -> showInstall(false));
        install.requestFocus();
    }

    private void showInstall(boolean start) {
        // Set before the layout changes, so a poll already posted returns without drawing the
        // check screen over the install screen.
        mInstalling = true;
        ensureLayout(R.layout.install_ota_new);
        Button confirm = findViewById(R.id.confirm_update);
        confirm.setOnClickListener(v -> startInstall());
        // Cancel closes the screen, and onDestroy then stops any install in progress.
        findViewById(R.id.confirm_cancel).setOnClickListener(v -> finish());
        confirm.requestFocus();
        if (start) {
            // auto_action skips the confirmation and starts installing straight away.
            startInstall();
        }
    }

    private void startInstall() {
        if (mUpgradeUtils != null) {
            // A second press, or a press after an automatic start, starts nothing new.
            return;
        }
        findViewById(R.id.confirm_update).setEnabled(false);
        // The service gives the same path that task 101 downloaded to and checked.
        final File packageFile = mBinder.getPackageFile();
        mUpgradeUtils = new OtaUpgradeUtils(this);
        mUpgradeUtils.registerBattery();
        output(R.string.install_ota_output_checking);
        // upgradeFromOta runs on a worker thread so the UI stays responsive. output and
        // setVerifyProgress post to the UI thread because they may be called from this thread.
        new Thread(() -> {
            boolean started = mUpgradeUtils.upgradeFromOta(packageFile.getPath(), mListener);
            // A false result adds nothing here, so the last lines shown are whatever the listener
            // already added.
            if (started) {
                output(R.string.install_ota_output_restart);
            }
        }, "ota-install").start();
    }

    private final OtaUpgradeUtils.ProgressListener mListener = new OtaUpgradeUtils.ProgressListener() {
        @Override
        public void onCopyFailed(int error, Object object) {
            output(R.string.install_ota_output_copy_failed);
        }

        @Override
        public void onCopyProgress(int progress) {
            // Only the first and last copy steps add a text line, but every step moves the bar.
            if (progress == 0) {
                output(R.string.install_ota_output_copying);
            } else if (progress == 100) {
                output(R.string.install_ota_output_copy_ok);
            }
            // Copying and verifying share one progress bar.
            setVerifyProgress(progress);
        }

        @Override
        public void onProgress(int progress) {
            setVerifyProgress(progress);
            if (progress == 100) {
                output(R.string.install_ota_output_check_ok);
            }
        }

        @Override
        public void onStopProgress(int reason) {
            // Any reason other than a copy error is shown as the low-battery message.
            output(reason == OtaUpgradeUtils.FAIL_STOP_COPYERROR ? R.string.copy_failed_restart : R.string.stop_low_battery);
        }

        @Override
        public void onVerifyFailed(int error, Object object) {
            output(R.string.install_ota_output_check_error);
        }
    };

    private void setVerifyProgress(int progress) {
        runOnUiThread(() -> {
            View bar = findViewById(R.id.verify_progress);
            // The bar exists only in the install layout. The instanceof check skips the update
            // when another layout is showing.
            if (bar instanceof ProgressBar) {
                ((ProgressBar) bar).setProgress(progress);
            }
        });
    }

    /** Adds one line to the install output. */
    private void output(int message) {
        runOnUiThread(() -> {
            View field = findViewById(R.id.output_field);
            if (field instanceof LinearLayout) {
                // Inflated against the field without attaching it, so its layout parameters come
                // from the LinearLayout before addView adds it.
                TextView line = (TextView) LayoutInflater.from(this).inflate(R.layout.medium_text, (LinearLayout) field, false);
                line.setText(message);
                ((LinearLayout) field).addView(line);
            }
        });
    }

    /**
     * Tracks which layout is on screen. It starts with the one set in onCreate.
     */
    private int mLayout = R.layout.update_checking;

    private void ensureLayout(int layout) {
        // setContentView runs only on a real change, so repeated refreshes keep the existing
        // views, their focus and their click listeners.
        if (mLayout != layout) {
            mLayout = layout;
            setContentView(layout);
        }
    }
}
