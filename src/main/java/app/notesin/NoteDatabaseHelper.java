/*
 * Wraps one SQLite file, notesin.db at schema version 1, whose two tables are created together on
 * first open. Notes are keyed by file_id, so saving an existing id overwrites it. Notification
 * rows have no key, so every save appends. A notification row is pending while sent_date is NULL,
 * and saveNotifications never writes that column, so each fresh row shows up in
 * queryPendingNotifications. All queries select every column, and callers read fields by name from
 * the cursor.
 */
package app.notesin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's store: saved notes in file_master, and the auto notifications fetched by HomeActivity
 * in in_app_notification (sent_date stays empty until NotificationJobService posts one).
 * Cursors are returned open; callers close them.
 */
public class NoteDatabaseHelper extends SQLiteOpenHelper {
    public NoteDatabaseHelper(Context context) {
        super(context, "notesin.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE file_master (file_id TEXT PRIMARY KEY, file_name TEXT, file_type TEXT, file_text TEXT, file_lang TEXT)");
        db.execSQL("CREATE TABLE in_app_notification (n_id TEXT, n_title TEXT, n_body TEXT, click_action TEXT, sent_date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Inserts the note, or replaces the one with the same id; true when it was stored. */
    public boolean saveNote(String fileId, String fileName, String fileType, String fileText, String fileLang) {
        ContentValues values = new ContentValues();
        values.put("file_id", fileId);
        values.put("file_name", fileName);
        values.put("file_type", fileType);
        values.put("file_text", fileText);
        values.put("file_lang", fileLang);
        // CONFLICT_REPLACE deletes the row holding the same file_id and inserts the new one;
        // insertWithOnConflict returns -1 only when the insert failed.
        return getWritableDatabase().insertWithOnConflict("file_master", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public Cursor getAllNotes() {
        // file_id is TEXT, so the descending order compares strings: "9" comes before "10" because
        // '9' sorts after '1'.
        return getReadableDatabase().query("file_master", null, null, null, null, null, "file_id DESC");
    }

    public Cursor getNote(String fileId) {
        return getReadableDatabase().query("file_master", null, "file_id = ?", new String[]{fileId}, null, null, null);
    }

    /** True when a note with that id was removed. */
    public boolean deleteNote(String fileId) {
        return getWritableDatabase().delete("file_master", "file_id = ?", new String[]{fileId}) > 0;
    }

    /** One row per object of the array, by its n_id, n_title, n_body and click_action; null stores nothing. */
    public void saveNotifications(JSONArray notifications) {
        if (notifications == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // Entries that are not JSON objects are skipped. A missing field is stored as the empty
        // string that optString returns, and a repeated n_id adds a second row.
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject notification = notifications.optJSONObject(i);
            if (notification == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("n_id", notification.optString("n_id"));
            values.put("n_title", notification.optString("n_title"));
            values.put("n_body", notification.optString("n_body"));
            values.put("click_action", notification.optString("click_action"));
            db.insert("in_app_notification", null, values);
        }
    }

    /** The notifications not yet sent, in the order they were stored. */
    public Cursor queryPendingNotifications() {
        // The condition uses IS NULL rather than = NULL, because an SQL comparison with NULL never
        // matches.
        return getReadableDatabase().query("in_app_notification", null, "sent_date IS NULL", null, null, null, "rowid");
    }
}
