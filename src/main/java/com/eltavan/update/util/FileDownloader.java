/*
 * Fetches a URL into a local file over HttpURLConnection. When Dao still holds a record for the
 * URL and the partial file exists, it resumes with an HTTP Range request. Progress is written back
 * to Dao every 256 KiB, and once more when the stream ends short, so a later call can continue
 * from there. A complete download deletes the record. Callers get a plain boolean result, plus
 * percentage callbacks on the thread that called download.
 */
package com.eltavan.update.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * Downloads an upgrade package as one range, recorded through Dao, so that a download broken off
 * resumes where its record ends.
 */
public class FileDownloader {

    /**
     * Called once per buffer read with the share of the total done, from 0 to 100, and only when
     * the total length is known.
     */
    public interface Listener {
        void onProgress(int percent);
    }

    /**
     * Returns true once the whole file stands in dest.
     */
    public static boolean download(Context context, String url, File dest, Listener listener) {
        Dao dao = Dao.getInstance(context);
        long done = 0;
        // isHasInfors is true when no record exists for the URL.
        if (!dao.isHasInfors(url) && dest.exists()) {
            List<DownloadFile> infos = dao.getInfos(url);
            if (!infos.isEmpty()) {
                // The resume point is the smaller of the recorded count and the file size, so it
                // never points past what reached disk. For example, a record of 600000 with a
                // 524288-byte file resumes at 524288.
                done = Math.min(infos.get(0).getCompleteSize(), dest.length());
            }
        } else {
            // When there is no record, or a record but no file, any leftover file and record are
            // discarded and the download starts at byte 0.
            dao.delete(url);
            dest.delete();
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            // A 200 means the server ignored the Range header and is sending the whole file, so
            // writing restarts at 0. Any status other than 200 or 206 fails.
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                return false;
            }
            // Content-Length counts only the bytes still to come, so the resume point is added
            // back. Resuming at 1000 with 9000 remaining gives 10000. With no length (-1) on a
            // fresh start, total is not positive, so no progress is reported and the final length
            // check is skipped.
            long total = done + connection.getContentLengthLong();
            // A fresh record is saved only when none exists. It covers bytes 0 to total - 1, with
            // nothing complete.
            if (dao.isHasInfors(url)) {
                dao.saveInfos(Collections.singletonList(new DownloadFile(0, 0, total - 1, 0, url, true)));
            }
            try (InputStream in = connection.getInputStream();
                 RandomAccessFile out = new RandomAccessFile(dest, "rw")) {
                // Truncating to the resume point drops any bytes written past the last checkpoint
                // before appending. After a 200 this empties the file.
                out.setLength(done);
                out.seek(done);
                byte[] buffer = new byte[8192];
                int len;
                long recorded = done;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    // The record is updated at most once per 256 KiB. This limits database writes
                    // and bounds how much a broken download must fetch again.
                    if (done - recorded >= 256 * 1024) {
                        recorded = done;
                        dao.updataInfos(0, (int) done, url, true);
                    }
                    if (listener != null && total > 0) {
                        listener.onProgress((int) (done * 100 / total));
                    }
                }
            }
            // A stream that ends before the total counts as a failure. The position it reached is
            // still recorded so the next call resumes there.
            if (total > 0 && done != total) {
                dao.updataInfos(0, (int) done, url, false);
                return false;
            }
            // Only a complete download removes the record, so the next call for this URL starts
            // from scratch.
            dao.delete(url);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
