package com.solnolor.analytics.android.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Records that could not be sent yet, one row each: row id, the record's query string and the
 * time it was stored.
 */
public class MySqlLiteBd extends SQLiteOpenHelper {
    public static final String TABLE = "logdata";
    private static final int KEEP_ROWS = 1000;

    public MySqlLiteBd(Context context) {
        super(context, "yeefx_log.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Keeps only the newest 1000 rows.
     */
    public void delete1000Sql() {
        getWritableDatabase().execSQL("DELETE FROM " + TABLE + " WHERE id NOT IN (SELECT id FROM " + TABLE
                + " ORDER BY id DESC LIMIT ?)", new Object[]{KEEP_ROWS});
    }
}
