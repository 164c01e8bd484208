/*
 * Stand-in for the platform's media store: a ContentProvider for MediaStore's authority on
 * SQLite, with the audio media (content://media/external/audio/media) and albums
 * (content://media/external/audio/albums) that the widget and the player stand-in read.
 */
package com.sonyericsson.music.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT,"
                + " album_id INTEGER, duration INTEGER)");
        mDb.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album_art TEXT)");
        return true;
    }

    /** The table is the URI's last segment: media or albums. */
    private static String table(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!"media".equals(table) && !"albums".equals(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
