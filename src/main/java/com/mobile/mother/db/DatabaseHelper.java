/*
 * Stores feed entries in an SQLite table, plus a second table that maps entry ids to image file
 * locations, and removes each deleted entry's image folder on disk by running a shell remove
 * command named after the entry id. Most methods open a connection, do one job and close it again.
 * getEntriesCursor and getImageURL instead return open cursors that the caller must close.
 * addEntryItems returns the highest id before it inserts, and getImageURL takes that id to read
 * only the rows added after it. Caller filters are passed as strings that are empty or begin with
 * " WHERE ".
 */
package com.mobile.mother.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mobile.mother.utils.Constants;
import com.mobile.mother.utils.PrefUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 7;

    // Database Name
    private static final String DATABASE_NAME = "MobileMother.db";

    /**
     * Column type fragments spliced into the CREATE TABLE statements; TYPE_BOOLEAN columns hold 0
     * or 1, which is what the is_read and fav queries compare against.
     */
    private static final String TYPE_PRIMARY_KEY = "INTEGER PRIMARY KEY AUTOINCREMENT";
    private static final String TYPE_TEXT = "TEXT";
    private static final String TYPE_INTEGER = "INTEGER";
    private static final String TYPE_DATE_TIME = "DATETIME";
    private static final String TYPE_BOOLEAN = "INTEGER(1)";

    // AllFeeds Table Name
    private static final String TABLE_ALLFEEDS = "AllFeeds";
    // Image Table Name
    private static final String TABLE_IMAGE = "image_table";

    // Shell command that removes an entry's image folder
    private static final String COMMAND = "rm -r " + Constants.MOBILE_MOTHER_FOLDER + File.separator + "%s";

    /**
     * SQLiteOpenHelper uses this name and version to decide when onCreate must run.
     */
    public DatabaseHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * AUTOINCREMENT keeps AllFeeds ids rising past any id ever used, so ids compared with ">" in
     * getImageURL mark newer rows; keep is a DATETIME compared with datetime('now', ...) during
     * cleanup.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        StringBuilder CREATE_ALLFEEDS_TABLE = new StringBuilder("CREATE TABLE").append(" ").append(TABLE_ALLFEEDS).append("(");
        CREATE_ALLFEEDS_TABLE.append("id").append(" ").append(TYPE_PRIMARY_KEY).append(",");
        CREATE_ALLFEEDS_TABLE.append("page").append(" ").append(TYPE_TEXT).append(",");
        CREATE_ALLFEEDS_TABLE.append("title").append(" ").append(TYPE_TEXT).append(",");
        CREATE_ALLFEEDS_TABLE.append("date").append(" ").append(TYPE_DATE_TIME).append(",");
        CREATE_ALLFEEDS_TABLE.append("content").append(" ").append(TYPE_TEXT).append(",");
        CREATE_ALLFEEDS_TABLE.append("is_read").append(" ").append(TYPE_BOOLEAN).append(",");
        CREATE_ALLFEEDS_TABLE.append("fav").append(" ").append(TYPE_BOOLEAN).append(",");
        CREATE_ALLFEEDS_TABLE.append("imgs_u").append(" ").append(TYPE_TEXT).append(",");
        CREATE_ALLFEEDS_TABLE.append("url").append(" ").append(TYPE_TEXT).append(",");
        CREATE_ALLFEEDS_TABLE.append("keep").append(" ").append(TYPE_DATE_TIME).append(")");

        db.execSQL(CREATE_ALLFEEDS_TABLE.toString());

        StringBuilder CREATE_IMAGE_TABLE = new StringBuilder("CREATE TABLE").append(" ").append(TABLE_IMAGE).append("(");
        // image_table.id is a plain integer, not a key, holding the AllFeeds id an image row
        // belongs to.
        CREATE_IMAGE_TABLE.append("id").append(" ").append(TYPE_INTEGER).append(",");
        CREATE_IMAGE_TABLE.append("filelocation").append(" ").append(TYPE_TEXT).append(",");
        CREATE_IMAGE_TABLE.append("imgs_u").append(" ").append(TYPE_TEXT).append(")");

        db.execSQL(CREATE_IMAGE_TABLE.toString());

    }

    /**
     * The body is empty, so raising DATABASE_VERSION leaves existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // not used
    }

    /**
     * Runtime.exec starts the process and returns without waiting for it; an IOException is
     * swallowed so folder removal never stops the database work around it.
     */
    void deleteFolder(String command) {
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) { /*ignore*/ }
    }

    /**
     * Reads the current highest id, prunes old rows by age and read state, inserts the new rows,
     * then empties the caller's list.
     */
    public String addEntryItems(ArrayList<ContentValues> values) {

        // Stays "-1" when AllFeeds is empty; getImageURL treats "-1" as "no id filter".
        String returnvalue = "-1";
        Cursor cursor;

        SQLiteDatabase db = this.getReadableDatabase();
        // Taken before inserting: if the highest id is 120, "120" is returned and the new rows get
        // 121 onward.
        String selectQuery = "SELECT  id FROM AllFeeds ORDER BY id DESC LIMIT 1";
        cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst())
            returnvalue = String.valueOf(cursor.getLong(0));

        cursor.close();
        db.close();// Closing database connection


        // When keep.star is set, this is appended to both cleanup clauses so rows with fav=1 are
        // never pruned.
        String keepstar = "";
        if (PrefUtils.getBoolean("keep.star", false))
            keepstar = " AND fav=0";

        //For read delete data
        db = this.getWritableDatabase();
        // clean.read is a number of days, default "4"; "0" turns this pruning off. With "4" the
        // clause matches read rows whose keep time is more than four days old.
        String keep_time = PrefUtils.getString("clean.read", "4");
        if (!keep_time.equals("0")) {

            String whereClause = "keep<datetime('now','-" + keep_time + " day') AND is_read=1" + keepstar;
            selectQuery = "SELECT id FROM AllFeeds WHERE " + whereClause;
            // Ids are read before the delete because the image folders are named after them and
            // can't be found once the rows are gone.
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    deleteFolder(String.format(COMMAND, cursor.getLong(0)));
                } while (cursor.moveToNext());
            }
            cursor.close();

            db.delete(TABLE_ALLFEEDS, whereClause, null);
        }
        cursor.close();
        db.close();

        //For unread delete data
        db = this.getWritableDatabase();
        // Same pruning for unread rows, driven by clean.uread.
        keep_time = PrefUtils.getString("clean.uread", "4");
        if (!keep_time.equals("0")) {

            String whereClause = "keep<datetime('now','-" + keep_time + " day') AND is_read=0" + keepstar;
            selectQuery = "SELECT id FROM AllFeeds WHERE " + whereClause;
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    deleteFolder(String.format(COMMAND, cursor.getLong(0)));
                } while (cursor.moveToNext());
            }
            cursor.close();

            db.delete(TABLE_ALLFEEDS, whereClause, null);
        }
        cursor.close();
        db.close();

        // Rows are inserted in list order; insert results are not checked.
        db = this.getWritableDatabase();
        int count = values.size();
        for (int i = 0; i < count; i++)
            db.insert(TABLE_ALLFEEDS, null, values.get(i));
        db.close();

        // Clears the caller's list, so it cannot be reused after this call.
        values.clear();

        return returnvalue;
    }

    /**
     * Counts unread rows of one page, binding is_read to "0" and the page name as arguments.
     */
    public long getPageUnReadCount(String page) {

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT COUNT(*) FROM AllFeeds WHERE is_read=? AND page=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(0), page});

        long number = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            number = cursor.getLong(0);
        }

        db.close();// Closing database connection
        cursor.close();

        return number;
    }

    /**
     * Counts every AllFeeds row; the other count methods follow the same query-read-close pattern.
     */
    public long getAllCount() {

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT COUNT(*) FROM AllFeeds";
        Cursor cursor = db.rawQuery(selectQuery, null);

        long number = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            number = cursor.getLong(0);
        }

        db.close();// Closing database connection
        cursor.close();

        return number;
    }

    public long getUnReadCount() {

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT COUNT(*) FROM AllFeeds WHERE is_read=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(0)});
        long number = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            number = cursor.getLong(0);
        }

        db.close();// Closing database connection
        cursor.close();

        return number;
    }

    /**
     * Counts starred rows, fav bound to "1".
     */
    public long getStarredCount() {

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT COUNT(*) FROM AllFeeds WHERE fav=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(1)});
        long number = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            number = cursor.getLong(0);
        }

        db.close();// Closing database connection
        cursor.close();

        return number;
    }

    /**
     * Returns the id of the first row whose imgs_u equals url_list exactly. If no row matches, it
     * returns a fixed non-numeric string, so callers can tell that case from a real id.
     */
    public String getImageFolderName(String url_list) {

        String selectQuery = "SELECT  id FROM AllFeeds WHERE imgs_u=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{url_list});

        String listIds = "#no4n7ei1m4a8ge3s#";
        if (cursor.moveToFirst())
            listIds = String.valueOf(cursor.getLong(0));

        cursor.close();
        db.close();// Closing database connection

        return listIds;
    }

    /**
     * whereClause is appended right after the table name, so it must be empty or start with "
     * WHERE ". With hide_read on, " WHERE page='x'" becomes " WHERE page='x' AND is_read=0", and a
     * clause already naming is_read is left alone. Rows come newest first by date, and the
     * connection stays open for the returned cursor.
     */
    public Cursor getEntriesCursor(String whereClause) {

        if (PrefUtils.getBoolean("hide_read", false)) {
            if (whereClause.isEmpty())
                whereClause = " WHERE is_read=0";
            else if (!whereClause.contains("is_read") && !whereClause.isEmpty())
                whereClause = whereClause + " AND is_read=0";
        }

        String selectQuery = "SELECT  * FROM AllFeeds" + whereClause + " ORDER BY datetime(date) DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(selectQuery, null);

    }

    /**
     * Turns " WHERE fav=1" into "fav=1", the bare form update expects; a clause without " WHERE "
     * becomes null, which updates every row.
     */
    public void setReadAllEntries(String whereClause, ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();

        if (whereClause.contains(" WHERE "))
            whereClause = whereClause.replace(" WHERE ", "");
        else
            whereClause = null;

        db.update(TABLE_ALLFEEDS, values, whereClause, null);
        db.close(); // Closing database connection

    }

    /**
     * Uses the same " WHERE " stripping as setReadAllEntries. An empty clause selects all rows, so
     * every image folder and every row is removed.
     */
    public void deleteAll(String whereClause) {

        SQLiteDatabase db = this.getWritableDatabase();

        String replace = null;
        if (whereClause.contains(" WHERE "))
            replace = whereClause.replace(" WHERE ", "");

        String selectQuery = "SELECT id FROM AllFeeds" + (replace == null ? "" : " WHERE " + replace);
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                deleteFolder(String.format(COMMAND, cursor.getLong(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        db.delete(TABLE_ALLFEEDS, replace, null);
        db.close(); // Closing database connection
    }

    /**
     * Deletes one row at a time and removes its folder right after it.
     */
    public void deleteEntries(ArrayList<Long> list) {
        SQLiteDatabase db = this.getWritableDatabase();
        int loop_c = list.size();
        for (int i = 0; i < loop_c; i++) {
            db.delete(TABLE_ALLFEEDS, "id =?",
                    new String[]{
                            String.valueOf(list.get(i))
                    });
            deleteFolder(String.format(COMMAND, list.get(i)));
        }

        db.close(); // Closing database connection
    }

    /**
     * Removes one row and its image folder.
     */
    public void deleteOneEntry(long ID) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ALLFEEDS, "id =?",
                new String[]{
                        String.valueOf(ID)
                });

        deleteFolder(String.format(COMMAND, ID));

        db.close(); // Closing database connection
    }

    /**
     * Slot 0 holds image_table rows whose id still exists in AllFeeds; slot 1 holds id and imgs_u
     * of AllFeeds rows with id above ID, or of all rows when ID is "-1". Neither cursor nor the
     * database is closed here.
     */
    public Cursor[] getImageURL(String ID) {

        String whereClause = "";
        Cursor[] cursor = new Cursor[2];

        if (!ID.equals("-1"))
            whereClause = " WHERE id>" + ID;

        SQLiteDatabase db = this.getReadableDatabase();
        cursor[0] = db.rawQuery("SELECT * FROM " + TABLE_IMAGE + " WHERE id IN (SELECT id FROM AllFeeds)", null);
        cursor[1] = db.rawQuery("SELECT id,imgs_u FROM " + TABLE_ALLFEEDS + whereClause, null);
        return cursor;
    }

    /**
     * Replaces the whole image table, deleting all rows first, so the list must hold the complete
     * set.
     */
    public void addImageURL(ArrayList<ContentValues> values) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_IMAGE, null, null);

        int count = values.size();
        for (int i = 0; i < count; i++)
            db.insert(TABLE_IMAGE, null, values.get(i));

        db.close();// Closing database connection

    }

    public void setIsRead(long ID, int value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_read", value);
        db.update(TABLE_ALLFEEDS, values, "id =?",
                new String[]{
                        String.valueOf(ID)
                });

        db.close(); // Closing database connection
    }

    /**
     * One ContentValues is reused for every id, each updated by its own statement.
     */
    public void setIsRead(ArrayList<Long> list, int value) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_read", value);

        int loop_c = list.size();
        for (int i = 0; i < loop_c; i++)
            db.update(TABLE_ALLFEEDS, values, "id =?",
                    new String[]{
                            String.valueOf(list.get(i))
                    });

        db.close(); // Closing database connection
    }

    /**
     * Returns the fav flag of the row with this id.
     */
    public int getFav(long ID) {

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT fav FROM AllFeeds WHERE id=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(ID)});
        int number = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            number = cursor.getInt(0);
        }

        cursor.close();
        db.close();// Closing database connection


        return number;
    }

    /**
     * Writes the fav flag (0 or 1) for one row.
     */
    public void setFav(long ID, int value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fav", value);
        db.update(TABLE_ALLFEEDS, values, "id =?",
                new String[]{
                        String.valueOf(ID)
                });
        db.close(); // Closing database connection
    }
}
