/*
 * Immutable value for one row of record_task. It holds a thread index, the byte range from
 * startPos to endPos, the count of bytes done within that range, the URL and a started flag.
 * FileDownloader creates one per package, with thread 0 covering the whole file, and reads back
 * only the completed count to find its resume point.
 */
package com.eltavan.update.util;

/**
 * One download range of a package URL as Dao stores it.
 */
class DownloadFile {
    private final int currentThread;
    private final long startPos;
    private final long endPos;
    private final long completeSize;
    private final String url;
    private final boolean isStart;

    DownloadFile(int currentThread, long startPos, long endPos, long completeSize, String url, boolean isStart) {
        this.currentThread = currentThread;
        this.startPos = startPos;
        this.endPos = endPos;
        this.completeSize = completeSize;
        this.url = url;
        this.isStart = isStart;
    }

    int getCurrentThread() {
        return currentThread;
    }

    long getStartPos() {
        return startPos;
    }

    long getEndPos() {
        return endPos;
    }

    long getCompleteSize() {
        return completeSize;
    }

    String getUrl() {
        return url;
    }
}
