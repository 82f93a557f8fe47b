package com.selvetix.group.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's media store (Robolectric has none): its images table, kept in SQLite as the
 * system's media provider keeps it, with the picture files on the phone's shared storage.
 * Apps query it (the selection wrapped in parentheses, as the provider does), insert a new
 * picture and write it through openFile (a camera's output Uri).
 */
public class PhoneMedia extends ContentProvider {
    private static final List<String> COLUMNS = Arrays.asList("_data", "_size", "_display_name", "mime_type",
            "width", "height", "date_added", "date_modified", "datetaken", "bucket_id", "bucket_display_name",
            "relative_path", "orientation", "is_pending");
    private static SQLiteDatabase db;

    /** The phone's media store, empty. */
    public static void install() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER, "
                + "_display_name TEXT, mime_type TEXT, width INTEGER, height INTEGER, date_added INTEGER, "
                + "date_modified INTEGER, datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT, "
                + "relative_path TEXT, orientation INTEGER, is_pending INTEGER DEFAULT 0)");
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
    }

    /** A photo taken with the phone's camera: the file is copied to DCIM/Camera and the media store lists it. */
    public static Uri addPhoto(File photo) throws IOException {
        ContentValues values = new ContentValues();
        values.put("_display_name", photo.getName());
        values.put("relative_path", Environment.DIRECTORY_DCIM + "/Camera/");
        String name = photo.getName().toLowerCase(java.util.Locale.ROOT);
        values.put("mime_type", name.endsWith(".png") ? "image/png" : "image/jpeg");
        Uri uri = new PhoneMedia().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Files.copy(photo.toPath(), new File(path(uri)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return uri;
    }

    private static String path(Uri uri) {
        try (Cursor cursor = db.query("images", new String[]{"_data"}, "_id=" + ContentUris.parseId(uri), null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // the sizes of files written since (a camera's output) are known once written
        try (Cursor rows = db.query("images", new String[]{"_id", "_data"}, null, null, null, null, null)) {
            while (rows.moveToNext()) {
                db.execSQL("UPDATE images SET _size=? WHERE _id=?", new Object[]{new File(rows.getString(1)).length(), rows.getLong(0)});
            }
        }
        String where = selection == null ? null : "(" + selection + ")";
        if (isItem(uri)) {
            where = (where == null ? "" : where + " AND ") + "_id=" + ContentUris.parseId(uri);
        }
        return db.query("images", projection, where, selectionArgs, null, null, sortOrder);
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }

    @Override
    public String getType(Uri uri) {
        return isItem(uri) ? "image/jpeg" : "vnd.android.cursor.dir/image";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.keySet().retainAll(COLUMNS);
        long now = System.currentTimeMillis();
        if (!row.containsKey("_display_name")) {
            row.put("_display_name", "IMG_" + now + ".jpg");
        }
        if (!row.containsKey("relative_path")) {
            row.put("relative_path", Environment.DIRECTORY_PICTURES + "/");
        }
        File file = new File(Environment.getExternalStorageDirectory(), row.getAsString("relative_path") + row.getAsString("_display_name"));
        file.getParentFile().mkdirs();
        row.put("_data", file.getAbsolutePath());
        row.put("bucket_id", String.valueOf(file.getParent().toLowerCase(java.util.Locale.ROOT).hashCode()));
        row.put("bucket_display_name", file.getParentFile().getName());
        row.put("date_added", now / 1000);
        row.put("date_modified", now / 1000);
        if (!row.containsKey("mime_type")) {
            row.put("mime_type", "image/jpeg");
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, row));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = isItem(uri) ? path(uri) : null;
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return isItem(uri) ? db.delete("images", "_id=" + ContentUris.parseId(uri), null) : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        row.keySet().retainAll(COLUMNS);
        return isItem(uri) && row.size() > 0 ? db.update("images", row, "_id=" + ContentUris.parseId(uri), null) : 0;
    }
}
