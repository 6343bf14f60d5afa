/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks (see README, "Stand-ins"). The start example and the tests register it. It keeps e-mail rows
 * in an in-memory SQLite table and answers queries of the e-mail URI with the caller's own
 * projection, selection and order.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;

public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, contact_id INTEGER, "
                + "display_name TEXT, photo_id INTEGER, data1 TEXT)");
        return true;
    }

    private static boolean isEmails(Uri uri) {
        return uri.getPath().startsWith(Email.CONTENT_URI.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return isEmails(uri) ? mDatabase.query("emails", projection, selection, selectionArgs, null, null, sortOrder) : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return isEmails(uri) ? ContentUris.withAppendedId(uri, mDatabase.insert("emails", null, values)) : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return isEmails(uri) ? Email.CONTENT_TYPE : null;
    }
}
