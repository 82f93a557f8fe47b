package com.selvetix.group.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts (Robolectric has no contacts provider of its own): the people added to the
 * phone (the start command's contact input, or a test's), answered for the contacts, phones and
 * emails tables the app reads, and the SIM card's contacts (content://icc/adn).
 */
public class TestContactsProvider extends ContentProvider {
    /** contact id, lookup key, display name, phone number, email ("" = none) */
    private static final List<String[]> PEOPLE = new ArrayList<>();
    /** name, number, emails, _id (the SIM card numbers its entries from 1, apart from the phone's) */
    private static final List<String[]> SIM = new ArrayList<>();

    /** A phone whose contacts provider and SIM card hold nobody yet. */
    public static void install() {
        PEOPLE.clear();
        SIM.clear();
        Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(TestContactsProvider.class, "icc");
    }

    /** A contact on the SIM card, which has no email. */
    public static void addToSim(String name, String number) {
        SIM.add(new String[]{name, number, null, String.valueOf(SIM.size() + 1)});
    }

    /** The user adds a contact to the phone; returns its URI (content://com.android.contacts/contacts/N). */
    public static Uri add(String name, String number, String email) {
        String id = String.valueOf(PEOPLE.size() + 1);
        PEOPLE.add(new String[]{id, "lk" + id, name, number, email == null ? "" : email});
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if ("icc".equals(uri.getAuthority())) {
            // read by position in the app's projection: name, number, emails, _id
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] entry : SIM) {
                cursor.addRow(entry);
            }
            return cursor;
        }
        if (path.startsWith("/data/phones")) {
            String[] columns = projection != null ? projection : new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String[] person : PEOPLE) {
                // getContactByUri asks for one contact's phones with "contact_id = <id>"
                if (selection != null && !selection.replace(" ", "").equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + person[0])) {
                    continue;
                }
                cursor.addRow(row(columns, person, false));
            }
            return cursor;
        }
        if (path.startsWith("/data/emails")) {
            String[] columns = projection != null ? projection : new String[]{
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String[] person : PEOPLE) {
                if (!person[4].isEmpty()) {
                    cursor.addRow(row(columns, person, true));
                }
            }
            return cursor;
        }
        if (path.startsWith("/contacts")) {
            String[] columns = projection != null ? projection : new String[]{
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
            MatrixCursor cursor = new MatrixCursor(columns);
            String id = uri.getLastPathSegment();
            for (String[] person : PEOPLE) {
                if (person[0].equals(id)) {
                    cursor.addRow(row(columns, person, false));
                }
            }
            return cursor;
        }
        return null;
    }

    private static Object[] row(String[] columns, String[] person, boolean emails) {
        List<Object> values = new ArrayList<>();
        for (String column : columns) {
            switch (column) {
                case ContactsContract.Contacts._ID:
                case ContactsContract.CommonDataKinds.Phone.CONTACT_ID:
                    values.add(person[0]);
                    break;
                case ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY:
                    values.add(person[1]);
                    break;
                case ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME:
                    values.add(person[2]);
                    break;
                case ContactsContract.CommonDataKinds.Phone.NUMBER:
                    // Phone.NUMBER and Email.DATA are both the "data1" column
                    values.add(emails ? person[4] : person[3]);
                    break;
                default:
                    values.add(null);
            }
        }
        return values.toArray();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
