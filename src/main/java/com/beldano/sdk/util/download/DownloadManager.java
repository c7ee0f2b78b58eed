package com.beldano.sdk.util.download;

import android.content.Context;

import com.beldano.sdk.bean.ProgressBean;
import com.beldano.sdk.util.AppExecutors;
import com.beldano.sdk.util.MainLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 断点续传下载：已有部分文件时以Range请求续传，进度记入DownloadDbHelper
 */
public class DownloadManager {

    public interface HttpDownLoad {
        /** 主线程；statusCode为HTTP状态码，没有应答时为-1 */
        void onError(Throwable e, int statusCode);

        /** 下载线程，每收到一段数据调用一次 */
        void onProgress(ProgressBean bean);

        /** 主线程 */
        void onSuccess(ProgressBean bean);
    }

    private final DownloadDbHelper dbHelper;
    private final HttpDownLoad listener;
    private volatile Task task;

    public DownloadManager(Context context, HttpDownLoad listener) {
        this.dbHelper = new DownloadDbHelper(context);
        this.listener = listener;
    }

    /**
     * 在networkIO上下载url到file，失败后最多重试retry次；先停止本对象正在进行的下载
     */
    public void downloadGet(String url, File file, int retry) {
        cancel();
        Task t = new Task(url, file, retry);
        task = t;
        AppExecutors.getInstance().networkIO().execute(t);
    }

    /**
     * 停止正在进行的下载，之后不再回调。断开连接放在networkIO上：卡住的连接会让disconnect等到超时
     */
    public void cancel() {
        Task t = task;
        if (t != null) {
            t.cancelled = true;
            HttpURLConnection conn = t.conn;
            if (conn != null) AppExecutors.getInstance().networkIO().execute(conn::disconnect);
        }
    }

    private class Task implements Runnable {
        final String url;
        final File file;
        final int retry;
        volatile boolean cancelled;
        volatile HttpURLConnection conn;
        int statusCode;

        Task(String url, File file, int retry) {
            this.url = url;
            this.file = file;
            this.retry = retry;
        }

        @Override
        public void run() {
            for (int attempt = 0; ; attempt++) {
                try {
                    ProgressBean bean = fetch();
                    MainLooper.getInstance().post(() -> {
                        if (!cancelled) listener.onSuccess(bean);
                    });
                    return;
                } catch (Exception e) {
                    if (cancelled) return;
                    if (attempt >= retry) {
                        int code = statusCode;
                        MainLooper.getInstance().post(() -> {
                            if (!cancelled) listener.onError(e, code);
                        });
                        return;
                    }
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }

        private ProgressBean fetch() throws IOException {
            statusCode = -1;
            long existing = file.exists() ? file.length() : 0;
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            conn = c;
            if (cancelled) throw new InterruptedIOException("cancelled");
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            if (existing > 0) c.setRequestProperty("Range", "bytes=" + existing + "-");
            statusCode = c.getResponseCode();
            if (statusCode == 416) {
                // The local part is not a prefix the server can continue; the next try starts over.
                file.delete();
            }
            if (statusCode != 200 && statusCode != 206) throw new IOException("HTTP " + statusCode);
            // 200 means the server sent the whole file, so the local part is overwritten.
            boolean append = statusCode == 206;
            long start = append ? existing : 0;
            long length = c.getContentLengthLong();
            ProgressBean bean = new ProgressBean();
            bean.setFileName(file.getName());
            bean.setPath(file.getAbsolutePath());
            bean.setSize(length < 0 ? -1 : start + length);
            bean.setProgress(start);
            bean.isFirstLocal = append;
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buf = new byte[32 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (cancelled) throw new InterruptedIOException("cancelled");
                    out.write(buf, 0, n);
                    bean.setProgress(bean.getProgress() + n);
                    dbHelper.save(bean);
                    listener.onProgress(bean);
                    bean.isFirstLocal = false;
                }
            }
            if (bean.getSize() < 0) bean.setSize(bean.getProgress());
            if (bean.getProgress() != bean.getSize()) throw new IOException("incomplete download");
            dbHelper.save(bean);
            return bean;
        }
    }
}
