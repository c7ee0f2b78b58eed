package com.beldano.sdk.util.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beldano.sdk.bean.ProgressBean;

/**
 * 下载进度记录，按文件名保存
 */
public class DownloadDbHelper extends SQLiteOpenHelper {

    public DownloadDbHelper(Context context) {
        super(context, "aw_download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE download (file_name TEXT PRIMARY KEY, path TEXT, size INTEGER, progress INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void save(ProgressBean bean) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO download (file_name, path, size, progress) VALUES (?, ?, ?, ?)",
                new Object[]{bean.getFileName(), bean.getPath(), bean.getSize(), bean.getProgress()});
    }

    public ProgressBean findProgressByFileName(String fileName) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT path, size, progress FROM download WHERE file_name = ?", new String[]{fileName})) {
            if (!c.moveToFirst()) return null;
            ProgressBean bean = new ProgressBean();
            bean.setFileName(fileName);
            bean.setPath(c.getString(0));
            bean.setSize(c.getLong(1));
            bean.setProgress(c.getLong(2));
            return bean;
        }
    }
}
