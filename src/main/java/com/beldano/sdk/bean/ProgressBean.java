/*
 * Plain holder for download progress, with accessors for the file name, path, total size and bytes
 * written so far.
 */
package com.beldano.sdk.bean;

/**
 * Progress of one download: bytes written so far out of the whole size.
 */
public class ProgressBean {
    private String fileName;
    private String path;
    private long size;
    /**
     * progress and size are both bytes, so a percentage is progress * 100 / size, e.g. 512 of 2048
     * gives 25; a size of 0 needs handling before dividing.
     */
    private long progress;
    /**
     * True on the first progress of a download that resumes a partial local file.
     */
    public boolean isFirstLocal;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }
}
