/*
 * Persists API credentials in one SQLite table with name, api and secret text columns, keyed by an
 * autoincrement _id. SQLiteOpenHelper opens the database lazily, so onCreate runs on the first
 * getWritableDatabase or getReadableDatabase call. It creates the table and seeds one row from the
 * API and secret keys held in PrefsManager when both are non-empty. Inserts and deletes use the
 * writable handle, while getAccount and loadAccounts read columns by position into TickerKey
 * objects, so the column order in onCreate must stay id, name, api, secret.
 */
package app.binance;

import androidx.annotation.Nullable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.List;

public class AccountDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "Binance";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_ACCOUNT = "account";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_API = "api";
    private static final String COLUMN_SECRET = "secret";

    /**
     * Kept because onCreate needs a context to reach PrefsManager when the table is first created.
     */
    public Context context;

    public AccountDatabase(@Nullable Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public long addAccount(String name, String apiKey, String secretKey) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_API, apiKey);
        values.put(COLUMN_SECRET, secretKey);
        // insert returns the new row id, or -1 when SQLite reports a failure.
        return getWritableDatabase().insert(TABLE_ACCOUNT, null, values);
    }

    /**
     * Same insert as addAccount, but the three values come from a TickerKey; only name and keys
     * are written, so SQLite assigns a fresh _id.
     */
    public long insertAccount(TickerKey account) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, account.name);
        values.put(COLUMN_API, account.apiKey);
        values.put(COLUMN_SECRET, account.secretKey);
        return getWritableDatabase().insert(TABLE_ACCOUNT, null, values);
    }

    public long deleteAccount(long id) {
        String whereClause = COLUMN_ID + " = ?";
        String[] whereArgs = {String.valueOf(id)};
        // Returns the number of rows removed: 0 when no row has that id, otherwise 1, since _id is
        // the primary key.
        return getWritableDatabase().delete(TABLE_ACCOUNT, whereClause, whereArgs);
    }

    public TickerKey getAccount(long _id) {
        // The id is a long joined into the SQL, so only numeric text can appear in the clause.
        String query = "SELECT * FROM " + TABLE_ACCOUNT + " WHERE " + COLUMN_ID + " = " + _id;
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        TickerKey account = null;
        // The loop keeps the last row read, and _id is unique, so at most one row matches; null is
        // returned when none does.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                account = new TickerKey(cursor.getInt(0),
                        cursor.getString(1), cursor.getString(2),
                        cursor.getString(3));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return account;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_ACCOUNT + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_NAME + " TEXT, " +
                COLUMN_API + " TEXT, " +
                COLUMN_SECRET + " TEXT)");

        // Carry over keys saved in preferences into the first account
        String apiKey = PrefsManager.getInstance(context).get(PrefsManager.KEY_API_KEY, String.class);
        String secretKey = PrefsManager.getInstance(context).get(PrefsManager.KEY_SECRET_KEY, String.class);
        // Seeding needs both keys. PrefsManager returns an empty string for a missing key, and
        // TextUtils.isEmpty treats that like null.
        if (!(TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(secretKey))) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME, "Binance Account");
            values.put(COLUMN_API, apiKey);
            values.put(COLUMN_SECRET, secretKey);
            // Uses the db passed in, because onCreate runs while the helper is still opening the
            // database.
            db.insert(TABLE_ACCOUNT, null, values);
        }
    }

    /**
     * Fills the two caller-owned lists in step, so names.get(i) is the name of keys.get(i). Both
     * are cleared first, so an empty table leaves them empty.
     */
    public void loadAccounts(List<TickerKey> keys, List<String> names) {
        keys.clear();
        names.clear();
        String selectQuery = "SELECT * FROM " + TABLE_ACCOUNT;
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                keys.add(new TickerKey(cursor.getInt(0),
                        cursor.getString(1), cursor.getString(2),
                        cursor.getString(3)));
                names.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
    }

    /**
     * DATABASE_VERSION is 1, and this callback makes no schema changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
