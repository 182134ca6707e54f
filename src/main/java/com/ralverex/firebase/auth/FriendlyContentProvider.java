package com.ralverex.firebase.auth;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.Keep;

import java.util.HashMap;

// Provides access to a database of users. Each user has a name (text).
@Keep
public class FriendlyContentProvider extends ContentProvider {
    public static final String TableName = "users";
    public static final String ColumnName = "name";

    public static Uri GetAuthorityUri(Context context) {
        String uriString = "content://" + GetProviderName(context) + "/" + TableName;
        return Uri.parse(uriString);
    }
    /**
     * The authority is derived from the package name, so it must match the authority the provider
     * is registered under.
     */
    private static String GetProviderName(Context context) {
        return context.getPackageName() + ".FriendlyContentProvider";
    }

    /**
     * A content provider is identified by its content authority and supported content
     * types.
     */
    private static final int s_uriCode = 701;
    private UriMatcher s_uriMatcher;
    private static HashMap<String, String> values;

    /**
     * Content provider sends and receives data using SQLite database.
     * Here's some helper code for managing the creation and upgrading of that database.
     */
    private SQLiteDatabase _db;
    /**
     * SQLite table names are case-insensitive, so this and TableName refer to the same table.
     */
    static final String DATABASE_TABLE = "Users";

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context){
            super(context, "UserDB", null,1);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            String sqlCode = " CREATE TABLE " + DATABASE_TABLE +
                    " (id INTEGER PRIMARY KEY NOT NULL, " +
                    " name TEXT NOT NULL);";
            db.execSQL(sqlCode);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table, so stored users are lost rather than migrated.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting is not supported; callers always get an exception.
        throw new SQLiteException("Failed to delete a record into " + uri);
    }

    @Override
    public String getType(Uri uri) {
        int uriCode = s_uriMatcher.match(uri);
        if (uriCode == s_uriCode){
            return "vnd.ralverex.dir/" + TableName;
        } else {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }
    /**
     * Rows are written with replace, so a second insert overwrites the first instead of failing on
     * the primary key.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only a single user row (id 1) is kept; it is replaced on every insert.
        values.put("id",1);

        // Insert the new user into the database
        long rowID = _db.replace(DATABASE_TABLE, "", values);

        // Notify observers that the data changed.
        if (rowID > 0) {
            // With id fixed at 1, the returned URI always ends in "/1".
            Uri _uri = ContentUris.withAppendedId(GetAuthorityUri(getContext()), rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }

        // Reached when replace reports no row, which it signals with -1.
        throw new SQLiteException("Failed to add a record into " + uri);
    }
    @Override
    public boolean onCreate() {
        // Initialize a UriMatcher with no matches by passing in NO_MATCH to the constructor.
        // Add all URIs that will be matched by the content provider.
        s_uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        String authority = GetProviderName(getContext());
        // Both the table path and any single segment under it map to the same code, so query
        // treats "users/1" like "users".
        s_uriMatcher.addURI(authority, TableName, s_uriCode);
        s_uriMatcher.addURI(authority, TableName + "/*", s_uriCode);

        // Create a write able database which will trigger its
        // creation if it doesn't already exist.
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        // Opening here runs DatabaseHelper.onCreate on first use; the provider reports failure
        // only if no database was returned.
        _db = dbHelper.getWritableDatabase();
        return (_db != null);
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortId) {
        // Builds the query against the users table.
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        // Only the table is set, with no filter per row, so a "users/<id>" URI still returns the
        // whole table.
        sqLiteQueryBuilder.setTables(DATABASE_TABLE);

        switch (s_uriMatcher.match(uri)) {
            case s_uriCode:
                // The users table is the only supported URI.
                sqLiteQueryBuilder.setProjectionMap(values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A null or empty sort order falls back to ordering by id.
        if (sortId == null || sortId.equals("")){
            sortId = "id";
        }

        // Run the query with the values passed in by the caller;
        // the notification URI lets observers refresh when the data changes.
        Cursor cursor = sqLiteQueryBuilder.query(_db, projection, where, whereArgs, null, null, sortId);
        ContentResolver cr = getContext().getContentResolver();
        if (cr != null) {
            // Observers of this URI are notified when insert calls notifyChange.
            cursor.setNotificationUri(cr, uri);
        }
        return cursor;
    }
    @Override
    public int update(Uri url,ContentValues values,String where, String[] whereArgs) {
        // Updating is not supported; callers always get an exception; inserting replaces instead.
        throw new SQLiteException("Failed to update a record into " + url);
    }
}
