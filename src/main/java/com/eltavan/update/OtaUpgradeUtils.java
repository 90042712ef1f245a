/*
 * Runs a system update on an Android device. For an OTA package, upgrade verifies the signature,
 * copies the package to the cache partition as update.zip while reporting progress, verifies the
 * copy again, and hands it to RecoverySystem, which reboots into recovery. The other types only
 * reboot the device with a reason string. A low-battery receiver and forceStop share the
 * mFocusStop flag; upgrade and the copy loop both poll it and abort with FAIL_STOP_FORCE. Results
 * reach the caller through the boolean return and the ProgressListener callbacks.
 */
package com.eltavan.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.RecoverySystem;

import com.eltavan.update.util.MD5;
import com.eltavan.update.util.PrefUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * FAIL_* codes go to onStopProgress and ERROR_* codes go to onVerifyFailed, so equal numbers are
 * told apart by the callback that receives them; FAIL_STOP_FORCE and ERROR_FILE_IO_ERROR are both
 * 2.
 */
public class OtaUpgradeUtils {
    /**
     * Values for the type argument of upgrade. UPDATE_OTA takes the verify, copy and install path.
     * The other three go to bootCommand, which maps UPDATE_RECOVERY to "recovery", UPDATE_REBOOT
     * to "normal_reboot" and UPDATE_UPDATE to "update".
     */
    public static final int UPDATE_REBOOT = 0;
    public static final int UPDATE_RECOVERY = 1;
    public static final int UPDATE_UPDATE = 2;
    public static final int UPDATE_OTA = 3;

    /**
     * Error while verifying or unzipping signature.
     */
    public static final int ERROR_INVALID_UPGRADE_PACKAGE = 0;
    /**
     * 未找到升级包
     */
    public static final int ERROR_FILE_DOES_NOT_EXIT = 1;
    /**
     * IO读写异常
     */
    public static final int ERROR_FILE_IO_ERROR = 2;

    /**
     * 强制中止升级，如电量过低等问题
     */
    public static final int FAIL_STOP_FORCE = 2;
    /**
     * 电池电量不足
     */
    public static final int FAIL_REASON_BATTERY = 1;
    /**
     * 拷贝校验错误
     */
    public static final int FAIL_STOP_COPYERROR = 3;

    /**
     * The OTA path always copies to this name in the download cache directory, so each run
     * replaces the previously cached package.
     */
    public static final String DEFAULT_PACKAGE_NAME = "update.zip";
    public static final File CHCHE_PARTITION_DIRECOTRY = Environment.getDownloadCacheDirectory();

    private static File RECOVERY_DIR = new File("/cache/recovery");
    private static File COMMAND_FILE = new File(RECOVERY_DIR, "command");
    private static File LOG_FILE = new File(RECOVERY_DIR, "log");

    private Context mContext;
    private boolean mCacheFileFlag = true;
    private boolean mDeleteSource = false;
    /**
     * Guards registration so the receiver is added at most once and is only removed while
     * registered, since unregistering an unknown receiver throws.
     */
    private boolean mReceiverBattery = false;
    /**
     * Shared stop flag. upgrade reads it between stages and the copy loop reads it after every
     * buffer; batteryReceiver and forceStop write it.
     */
    private boolean mFocusStop = false;
    /**
     * Holds the last forceStop value, so a healthy-battery broadcast restores a user stop instead
     * of clearing it.
     */
    private boolean mUserStop = false;

    private PrefUtil util = null;
    /**
     * 升级进度监听器
     */
    public interface ProgressListener extends RecoverySystem.ProgressListener {
        /**
         * 拷贝失败回调
         *
         * @param error
         * @param object
         */
        void onCopyFailed(int error, Object object);

        /**
         * 拷贝进度通知
         *
         * @param progress 拷贝百分比
         */
        void onCopyProgress(int progress);

        /**
         * 更新升级进度
         *
         * @param progress 升级百分比
         */
        @Override
        void onProgress(int progress);

        /**
         * 升级包拷贝或校验过程中停止通知回调
         *
         * @param reason 停止原因
         */
        void onStopProgress(int reason);

        /**
         * 对升级包校验失败
         *
         * @param error
         * @param object 当前为升级包路径
         */
        void onVerifyFailed(int error, Object object);
    }

    /**
     * 电量低于20%且未充电时强制停止升级
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // Sets the stop flag only while the level is below 20 and the battery is discharging. Any
        // later broadcast with charging or a higher level clears it again, unless a stop was set by
        // forceStop.
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            // A missing EXTRA_LEVEL reads as 0. A level of 15 while discharging sets the stop,
            // while a level of 15 while charging, or 50 while discharging, falls back to
            // mUserStop.
            if (level < 20 && status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                mFocusStop = true;
            } else {
                mFocusStop = mUserStop;
            }
        }
    };

    public OtaUpgradeUtils(Context context) {
        mContext = context;
        util  = new PrefUtil(context);
    }

    public void unregistBattery() {
        if (mReceiverBattery) {
            mReceiverBattery = false;
            mContext.unregisterReceiver(batteryReceiver);
        }
    }

    public void registerBattery() {
        if (!mReceiverBattery) {
            mReceiverBattery = true;
            // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state
            // right after registering instead of waiting for the next change.
            mContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public boolean upgredeFromOta(File package_file, OtaUpgradeUtils.ProgressListener listener) {
        return upgrade(package_file, listener, OtaUpgradeUtils.UPDATE_OTA);
    }

    /**
     * @param package_file 升级包位置
     * @param listener     真实回调监听器
     * @param type         升级方式
     * @return
     */
    public boolean upgrade(File package_file, OtaUpgradeUtils.ProgressListener listener, int type) {
        //每次升级开始之前，重置所有状态
        util.resetAll();
        // Only OTA packages are checked here. verifyPackage reports progress through
        // listener.onProgress, and with a null certificate file it uses the system's default
        // certificates. IOException maps to ERROR_FILE_DOES_NOT_EXIT and a bad signature maps to
        // ERROR_INVALID_UPGRADE_PACKAGE.
        if (type == OtaUpgradeUtils.UPDATE_OTA) {
            try {
                RecoverySystem.verifyPackage(package_file, listener, null);
            } catch (IOException e) {
                listener.onVerifyFailed(OtaUpgradeUtils.ERROR_FILE_DOES_NOT_EXIT, package_file.getPath());
                e.printStackTrace();
                return false;
            } catch (GeneralSecurityException e) {
                listener.onVerifyFailed(OtaUpgradeUtils.ERROR_INVALID_UPGRADE_PACKAGE, package_file.getPath());
                e.printStackTrace();
                return false;
            }
        }
        if (mFocusStop) {
            listener.onStopProgress(OtaUpgradeUtils.FAIL_STOP_FORCE);
            return false;
        }

        if (type == OtaUpgradeUtils.UPDATE_OTA) {
            if (!mFocusStop) {
                File package2cacheFile = new File(CHCHE_PARTITION_DIRECOTRY, DEFAULT_PACKAGE_NAME);
                if (copyFile(package_file, package2cacheFile, listener)) {
                    try {
                        // The cached copy gets its own signature check, so the file given to
                        // recovery has passed verification itself.
                        RecoverySystem.verifyPackage(package2cacheFile, listener, null);
                    } catch (IOException e) {
                        listener.onVerifyFailed(OtaUpgradeUtils.ERROR_FILE_DOES_NOT_EXIT, package2cacheFile.getPath());
                        e.printStackTrace();
                        return false;
                    } catch (GeneralSecurityException e) {
                        listener.onVerifyFailed(OtaUpgradeUtils.ERROR_INVALID_UPGRADE_PACKAGE, package2cacheFile.getPath());
                        e.printStackTrace();
                        return false;
                    }
                    if (mDeleteSource) {
                        package_file.delete();
                    }
                    // On success this call reboots into recovery. A failure makes upgrade return
                    // false.
                    return installPackage(mContext, package2cacheFile);
                }
            }
        } else {
            // bootCommand throws when no reboot happens; that exception is absorbed here, so
            // control falls through to return false.
            try {
                if (!mFocusStop) {
                    bootCommand(mContext, type);
                    return true;
                } else {
                    listener.onStopProgress(OtaUpgradeUtils.FAIL_STOP_FORCE);
                }
            } catch (IOException e) {
            }
        }
        return false;
    }
    /**
     * PowerManager.reboot needs the REBOOT permission and does not return on success, so reaching
     * the throw means no reboot happened. UPDATE_OTA, or any other unlisted value, goes straight
     * to the exception.
     */
    public static void bootCommand(Context context, int type) throws IOException {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (type == OtaUpgradeUtils.UPDATE_RECOVERY) {
            pm.reboot("recovery");
        }
        switch (type) {
            case OtaUpgradeUtils.UPDATE_REBOOT:
                pm.reboot("normal_reboot");
                break;
            case OtaUpgradeUtils.UPDATE_UPDATE:
                pm.reboot("update");
                break;

            default:
                break;
        }
        throw new IOException("Reboot failed (no permissions?)");
    }

    public boolean upgradeFromOta(String path, OtaUpgradeUtils.ProgressListener listener) {
        return upgredeFromOta(new File(path), listener);
    }

    private boolean copyFile(File source, File dest, OtaUpgradeUtils.ProgressListener listener) {
        long fileLength = source.length();
        int oldProgress = 0;
        // Listeners always see 0 first. An empty source skips the loop, so the percentage is never
        // computed with a zero length.
        listener.onCopyProgress(0);
        long copySize = 0;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            if (dest.exists()) {
                dest.delete();
                dest.createNewFile();
            }
            fis = new FileInputStream(source);
            fos = new FileOutputStream(dest);

            byte[] buffer = new byte[1024];
            int len = 0;

            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                copySize += len;
                // For a 2048-byte file, the first 1024 bytes give 1024 / 2048.0 * 100 = 50 and the
                // second give 100. For a 1 MB file, one percent step takes about ten reads, so
                // most reads send no callback.
                int c_progress = (int) (copySize / ((float) fileLength) * 100);
                if (c_progress != oldProgress) {
                    oldProgress = c_progress;
                    listener.onCopyProgress(oldProgress);
                }
                if (mFocusStop) {
                    listener.onStopProgress(OtaUpgradeUtils.FAIL_STOP_FORCE);
                    fos.flush();
                    fis.close();
                    fos.close();
                    return false;
                }
            }

            // Blocks the calling thread for two seconds before the final checks, which also delays
            // upgrade by that much.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A length or MD5 mismatch is reported as FAIL_STOP_COPYERROR, and the method then
            // closes both streams and returns true.
            if (copySize != fileLength || !MD5.checkMd5Files(source, dest)) {
                listener.onStopProgress(OtaUpgradeUtils.FAIL_STOP_COPYERROR);
            }
            fos.flush();
            fis.close();
            fos.close();

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean copyFile(String source, String dest, OtaUpgradeUtils.ProgressListener listener) {
        return copyFile(new File(source), new File(dest), listener);
    }

    /**
     * Reboots the device and installs the update package at the path
     * specified by <code>packageFile</code>; failures are printed.
     *
     * @param context The application context.
     * @param packageFile The update package to install.
     * @return false when the install could not be started.
     */
    public static boolean installPackage(Context context, File packageFile) {
        // Writes the recovery command for the package and reboots into recovery; only an
        // IOException from that step yields false.
        try {
            RecoverySystem.installPackage(context, packageFile);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Any failure to reboot is ignored, so the caller gets no signal.
     */
    public static void rebootRecovery( Context context)  {
        try {
            bootCommand(context, UPDATE_RECOVERY);
        } catch (IOException e) {
        }
    }

    public static void rebootNormal( Context context)  {
        try {
            bootCommand(context, UPDATE_REBOOT);
        } catch (IOException e) {
        }
    }

    /**
     * PrefUtil.DEBUG is static, so this switches debug mode for every PrefUtil.
     */
    public static void setDebugMode(boolean debug) {
        PrefUtil.DEBUG = debug;
    }

    /**
     * 设置强制停止标志
     */
    public void forceStop(boolean stop) {
        // Setting both flags makes the stop take effect at once and survive later battery
        // broadcasts. forceStop(false) clears both, though a low-battery broadcast can set
        // mFocusStop again.
        mUserStop = stop;
        mFocusStop = stop;
    }
}
