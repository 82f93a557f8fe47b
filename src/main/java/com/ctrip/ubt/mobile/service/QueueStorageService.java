/*
 * Keeps outgoing tracking messages in a local SQLite table, ubt_mobile_msg, until they are
 * acknowledged, expire or are dropped for space. Messages are inserted in batches inside one
 * transaction and read back highest priority first. Each row is decoded as a protobuf SubPack, or
 * else as decrypted JSON that is then converted to a SubPack. Database work is serialized on the
 * single instance's monitor, and every delete is followed by a VACUUM to shrink the file.
 * initDBManage must run before the first getInstance, because the constructor reads the static
 * helper and context that it sets.
 */
package com.ctrip.ubt.mobile.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.UBTData;
import com.ctrip.ubt.mobile.common.UBTDataToProtobuf;
import com.ctrip.ubt.mobile.util.DESCipherUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.protobuf.Package.SubPack;
import com.squareup.wire.Wire;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The one instance is created when InstanceEnum is initialized; the database handle, helper, file
 * and context are static fields that the instance reads.
 */
public class QueueStorageService {

    private static final String LOG_TAG = "UBTMobileAgent-QueueStorageService";
    private static final String INSERT_SQL = "INSERT INTO ubt_mobile_msg (type,priority,offer_time,expire_time,version,msg_data) VALUES(?,?,?,?,?,?)";
    private static final String DISPATCH_SELECT_SQL = "SELECT * FROM ubt_mobile_msg ORDER BY priority DESC,id ASC LIMIT ?";
    /**
     * Stays null when construction failed; dbisOpen then makes every operation return without
     * touching the database.
     */
    private static SQLiteDatabase sqlitedb;
    private static DBManageHelper dbHelper;
    private static File dataBaseFile;
    private static Context mcontext;

    public enum InstanceEnum {

        StorageService(new QueueStorageService());

        private QueueStorageService instance;

        InstanceEnum(QueueStorageService instance) {
            this.instance = instance;
        }

        public static QueueStorageService getInstance(InstanceEnum instanceEnum) {
            return instanceEnum.instance;
        }

    }

    /**
     * If dbHelper or mcontext is still null here, the exception is caught and sqlitedb stays null.
     * The enum holds only this one instance, so the service then does nothing for the rest of the
     * process.
     */
    private QueueStorageService() {

        try {
            sqlitedb = dbHelper.getWritableDatabase();
            dataBaseFile = mcontext.getDatabasePath("UBT.db");
            initSQLitePragma();
        } catch (Exception e) {
            sqlitedb = null;
            LogCatUtil.e(LOG_TAG, "构造QueueStorageService异常", e);
        }

    }

    /**
     * A null context is ignored. Only the first non-null context creates the helper, and later
     * calls keep it; the class lock makes the check and the assignment atomic across threads.
     */
    public static void initDBManage(Context context) {

        if (context == null) {
            return;
        }
        synchronized (QueueStorageService.class) {
            if (dbHelper == null) {
                mcontext = context;
                dbHelper = new DBManageHelper(context, "UBT.db", 1);
            }
        }
    }

    private void initSQLitePragma() {

        Cursor cursor = null;
        try {
            /**
             * 限制journal文件大小为4096字节
             */
            cursor = sqlitedb.rawQuery("PRAGMA journal_size_limit=4096", null);
            if (cursor == null) {
                return;
            }
            cursor.moveToFirst();

        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "initSQLitePragma Error", e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable e) {
                LogCatUtil.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    public void save(List<Message> msgs) {

        // Null or empty input, or a closed database, returns before any transaction is opened.
        if (msgs == null || msgs.isEmpty() || !dbisOpen()) {
            return;
        }
        synchronized (this) {
            try {
                // All inserts share one transaction. If any insert throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back the whole
                // batch, so no partial batch is kept.
                sqlitedb.beginTransaction();
                for (Message msg : msgs) {
                    // A message with a null type is skipped silently, while a message whose
                    // SubPack is null throws on toByteArray and so aborts the batch.
                    save(msg);
                }
                sqlitedb.setTransactionSuccessful();
                LogCatUtil.d(LOG_TAG, "batch insert queue-msg, rows: " + msgs.size());
            } catch (SQLiteException e) {
                LogCatUtil.e(LOG_TAG, "保存队列消息异常", e);
            } catch (Throwable e) {
                LogCatUtil.e(LOG_TAG, e.getMessage(), e);
            } finally {
                try {
                    sqlitedb.endTransaction();
                } catch (Throwable e) {
                    LogCatUtil.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }
    }

    public void remove(List<Integer> msgIds) {
        if (msgIds == null || msgIds.size() < 1 || !dbisOpen()) {
            return;
        }
        try {
            int affectedRows = 0;
            // Ids are bound as string arguments, one for each placeholder, so the IN list has
            // exactly as many entries as msgIds.
            String[] formatMsgIds = formatMsgIds(msgIds);
            synchronized (this) {
                affectedRows = sqlitedb.delete("ubt_mobile_msg", " id IN (" + makePlaceholders(msgIds) + ")", formatMsgIds);
                // VACUUM runs after every delete, even one that matched no rows. It re-enters the
                // monitor already held here.
                cleanSpace();
            }
            LogCatUtil.i(LOG_TAG, "ack remove mobile-msg from sqlite, rows: " + affectedRows);
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }
    }

    public void removeIfTimeout() {

        if (!dbisOpen()) {
            return;
        }
        try {
            int affectedRows = 0;

            synchronized (this) {
                // expire_time is compared with the current epoch time in milliseconds, so only
                // rows whose expiry is strictly in the past are deleted.
                affectedRows = sqlitedb.delete("ubt_mobile_msg", "expire_time < ?", new String[]{String.valueOf(System.currentTimeMillis())});
                cleanSpace();
            }


            LogCatUtil.i(LOG_TAG, "removeIfTimeout mobile-msg from sqlite, rows: " + affectedRows);
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Works like the no-argument form but uses the caller's cutoff. For example, passing now minus
     * one hour deletes rows that expired more than an hour ago and keeps rows that expired within
     * the last hour.
     */
    public void removeIfTimeout(long timestamp) {

        if (!dbisOpen()) {
            return;
        }
        try {
            int affectedRows = 0;
            synchronized (this) {
                affectedRows = sqlitedb.delete("ubt_mobile_msg", "expire_time < ?", new String[]{String.valueOf(timestamp)});
                cleanSpace();
            }
            LogCatUtil.i(LOG_TAG,
                    "removeIfTimeout mobile-msg from sqlite, rows: " + affectedRows + " ;ts:" + timestamp);
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }
    }

    public void removeIfLackSpace(short priority) {

        if (!dbisOpen()) {
            return;
        }
        try {
            int affectedRows = 0;

            synchronized (this) {
                // Deletes every row at or below the given priority. For example, 2 removes rows
                // with priority 2 or lower, and rows with priority 3 and up stay.
                affectedRows = sqlitedb.delete("ubt_mobile_msg", " priority <= ?", new String[]{String.valueOf(priority)});
                cleanSpace();
            }

            LogCatUtil.i(LOG_TAG, "removeIfLackSpace mobile-msg from sqlite, rows: " + affectedRows);
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns up to size messages, highest priority first and lowest id first within a priority.
     * The list is never null; it is empty when the database is closed or an error occurs.
     */
    public List<Message> query(int size) {
        Cursor cursor = null;
        List<Integer> msgIds = null;
        List<Message> msgs = new ArrayList<Message>();
        try {
            // Only the query start is locked; the rows are read from the cursor after the lock is
            // released.
            synchronized (this) {
                cursor = dispatchRawQuery(size);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Message msg = createQueueMsg(cursor);
                    // A row whose blob yields no SubPack by either decoding path is not returned.
                    // It is collected for deletion, so it is not selected again by later queries.
                    if (msg.getSubPack() != null) {
                        msgs.add(msg);
                    } else {
                        if (msgIds == null) {
                            msgIds = new ArrayList<Integer>();
                        }
                        msgIds.add(msg.getId());
                    }
                }
                LogCatUtil.i(LOG_TAG, "query effect mobile-msg from sqlite, rows: " + msgs.size());
                if (msgIds != null) {
                    LogCatUtil.d(LOG_TAG, "parse failed mobile-msg will be removed, rows: " + msgIds.size());
                }
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable e) {
                LogCatUtil.e(LOG_TAG, e.getMessage(), e);
            }
        }
        // Runs after the cursor is closed. A null list means every row decoded, and remove then
        // returns at once.
        remove(msgIds);
        return msgs;
    }

    public void cleanSpace() {
        if (!dbisOpen()) {
            return;
        }
        try {

            synchronized (this) {
                // Rebuilds the database file to reclaim the pages freed by deleted rows. Failures
                // are logged and not rethrown.
                sqlitedb.execSQL("VACUUM");
            }
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, "cleanSpace exception", e);
        }
    }

    public void closeDB() {
        try {
            // SQLiteOpenHelper.close also closes the handle taken in the constructor, so later
            // calls find dbisOpen false.
            dbHelper.close();
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }
    }

    public double getDBFileKBytes() {

        double length = 0.0d;
        if (dataBaseFile != null && dataBaseFile.exists()) {
            // Divides the byte count by 1024; for example, 3072 bytes gives 3.0. The result is 0
            // when the file is missing or was never resolved.
            length = dataBaseFile.length() / (1024.00);
        }

        return length;
    }


    /**
     * The first call initializes the enum, which runs the constructor.
     */
    public static QueueStorageService getInstance() {
        return InstanceEnum.getInstance(InstanceEnum.StorageService);
    }

    private void save(Message msg) {
        if (!dbisOpen() || msg == null || msg.getType() == null) {
            return;
        }
        // The argument order follows the INSERT_SQL columns, and the SubPack is stored as protobuf
        // bytes in msg_data.
        Object[] args = new Object[]{msg.getType(), msg.getPriority(), msg.getOfferTime(), msg.getExpireTime(), msg.getVersion(), msg.getSubPack().toByteArray()};
        sqlitedb.execSQL(INSERT_SQL, args);
    }

    private Cursor dispatchRawQuery(int size) {

        if (!dbisOpen()) {
            return null;
        }
        return sqlitedb.rawQuery(DISPATCH_SELECT_SQL, new String[]{String.valueOf(size)});
    }


    /**
     * Protobuf is tried first. If it fails, the same blob is read as encrypted JSON, and the
     * resulting UBTData is converted to a SubPack; the SubPack can still be null if that path also
     * fails.
     */
    private Message createQueueMsg(Cursor c) {
        Message msg = new Message();

        msg.setId(c.getInt(c.getColumnIndex("id")));
        msg.setExpireTime(c.getLong(c.getColumnIndex("expire_time")));
        msg.setOfferTime(c.getLong(c.getColumnIndex("offer_time")));
        msg.setPriority(c.getShort(c.getColumnIndex("priority")));
        msg.setType(c.getString(c.getColumnIndex("type")));
        msg.setVersion(c.getString(c.getColumnIndex("version")));

        byte[] blobData = c.getBlob(c.getColumnIndex("msg_data"));
        msg.setSubPack(createSubPack(blobData));
        if (msg.getSubPack() == null) {
            msg.setUbtData(createUbtData(blobData));
            msg.setSubPack(UBTDataToProtobuf.INSTANCE.toSubPack(msg));
        }

        return msg;
    }

    /***
     * 使用SubPack Protobuf解析
     */
    private SubPack createSubPack(byte[] msgData) {
        if (msgData == null) {
            return null;
        }
        try {
            Wire wire = new Wire();
            // A parse exception is logged and mapped to null, which sends createQueueMsg to the
            // JSON path.
            return wire.parseFrom(msgData, SubPack.class);
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, "createSubPack exception:" + e.getMessage());
        }
        return null;
    }

    /***
     * 使用json
     */
    private UBTData createUbtData(byte[] msgData) {
        if (msgData == null || msgData.length <= 0) {
            return null;
        }
        try {
            // The blob is DES-decrypted, and the bytes are decoded with the platform default
            // charset before JSON parsing.
            byte[] decrypt = DESCipherUtil.decrypt(msgData);
            if (decrypt != null) {
                return parseObject(new String(decrypt));
            }
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Does the reverse of createUbtData, serializing to JSON and then DES-encrypting. It returns
     * an empty array rather than null when data, header or body is missing, the JSON is blank, or
     * encryption yields null.
     */
    private byte[] encryptMsgData(UBTData data) {
        if (data != null) {
            String jsonString = toJsonString(data);
            if (jsonString != null && jsonString.trim().length() > 0) {
                byte[] encrypt = DESCipherUtil.encrypt(jsonString.getBytes());
                if (encrypt != null) {
                    return encrypt;
                }
            }
        }
        return new byte[0];
    }

    private boolean dbisOpen() {
        return sqlitedb != null && sqlitedb.isOpen();
    }

    private String[] formatMsgIds(List<Integer> msgIds) {

        String[] formatArray = new String[msgIds.size()];
        // For example, [7, 12] becomes {"7", "12"}.
        for (int i = 0, len = formatArray.length; i < len; i++) {
            formatArray[i] = String.valueOf(msgIds.get(i));
        }
        return formatArray;
    }

    private String makePlaceholders(List<Integer> len) {
        // Starts with one "?" and adds ",?" for each further id, so three ids give "?,?,?". remove
        // only calls this with at least one id.
        StringBuilder idSql = new StringBuilder("?");
        for (int i = 1, length = len.size(); i < length; i++) {
            idSql.append(",?");
        }
        return idSql.toString();

    }

    private String toJsonString(UBTData data) {
        if (data != null && data.getHeader() != null
                && data.getBody() != null) {
            // Null fields are still written: strings become empty, lists become empty and numbers
            // become zero.
            return JSON.toJSONString(data, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNullListAsEmpty, SerializerFeature.WriteNullStringAsEmpty,
                    SerializerFeature.WriteNullNumberAsZero);
        }
        return null;
    }

    private UBTData parseObject(String data) {
        return JSON.parseObject(data, UBTData.class);
    }

}
