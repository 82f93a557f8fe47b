package com.ctrip.ubt.mobile.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens UBT.db and creates the queue table ubt_mobile_msg that QueueStorageService writes and
 * reads: one row per queued message, msg_data holding the SubPack protobuf bytes.
 */
public class DBManageHelper extends SQLiteOpenHelper {

    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ubt_mobile_msg ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "type TEXT NOT NULL,"
            + "priority INTEGER NOT NULL DEFAULT 1,"
            + "offer_time INTEGER NOT NULL,"
            + "expire_time INTEGER NOT NULL,"
            + "version TEXT,"
            + "msg_data BLOB)";
    private static final String CREATE_INDEX = "CREATE INDEX IF NOT EXISTS idx_ubt_mobile_msg_dispatch"
            + " ON ubt_mobile_msg (priority DESC, id ASC)";

    public DBManageHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_INDEX);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS ubt_mobile_msg");
        onCreate(db);
    }
}
