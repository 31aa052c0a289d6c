/*
 * Stores favorites and history in SQLite with the same columns, plus a settings row holding the
 * history limit, which an insert trigger enforces. exportJson and importJson round-trip favorites
 * through a JSON array of objects. Import appends to the existing favorites and does not replace
 * them. setHistoryLimit is static and takes an open database, so it runs on a connection the
 * caller already holds.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favorites and history, both with the columns _id, name, lat, long and zoom. The history limit is
 * kept in the settings table, and a trigger trims history to it on every insert.
 */
public class LocationDatabase extends SQLiteOpenHelper {
    /**
     * Order matters: exportJson reads these columns by index 0 to 3.
     */
    private static final String[] COLUMNS = {"name", "lat", "long", "zoom"};
    /**
     * Keeps the rows with the highest ids, up to the stored limit. For example, with limit 2 and
     * ids 1, 2 and 3, only row 1 is deleted.
     */
    private static final String TRIM_HISTORY = "delete from history where _id not in (select _id from history order by _id desc"
            + " limit (select value from settings where name = 'history_limit'))";

    public LocationDatabase(Context context) {
        super(context, "locations.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Plain integer keys, not autoincrement: reordering favorites moves ids around, and new
        // rows take the highest id plus one.
        db.execSQL("create table favorites (_id integer primary key, name text, lat real, long real, zoom integer default 0)");
        db.execSQL("create table history (_id integer primary key, name text, lat real, long real, zoom integer default 0)");
        db.execSQL("create table settings (name text primary key, value integer)");
        // The starting limit is 50 rows; the trigger reads the current value at every insert.
        db.execSQL("insert into settings (name, value) values ('history_limit', ?)", new Object[] {50});
        // Runs the same trim after each history insert, so history never holds more rows than the
        // stored limit once an insert finishes.
        db.execSQL("create trigger history_limit after insert on history begin " + TRIM_HISTORY + "; end");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the number of history rows to keep and trims history to it.
     */
    public static void setHistoryLimit(SQLiteDatabase db, int limit) {
        db.execSQL("update settings set value = ? where name = 'history_limit'", new Object[] {limit});
        // Trims at once, because the trigger only runs on insert; lowering the limit from 50 to 2
        // immediately drops all but the two newest rows.
        db.execSQL(TRIM_HISTORY);
    }

    /**
     * Returns the favorites in list order, each as an object with name, lat, long and zoom.
     */
    public JSONArray exportJson() {
        JSONArray array = new JSONArray();
        // Ordering by _id gives list order, because favorite ids encode their position.
        Cursor cursor = getReadableDatabase().query("favorites", COLUMNS, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                JSONObject favorite = new JSONObject();
                favorite.put("name", cursor.getString(0));
                favorite.put("lat", cursor.getDouble(1));
                favorite.put("long", cursor.getDouble(2));
                favorite.put("zoom", cursor.getInt(3));
                array.put(favorite);
            }
        } catch (JSONException e) {
            // Only non-finite numbers are refused, and the columns hold none.
        } finally {
            cursor.close();
        }
        return array;
    }

    /**
     * Adds the favorites of a text written by exportJson. Nothing is added when the text is not
     * such an array.
     */
    public void importJson(String json) throws JSONException {
        // Parsing happens before the transaction opens, so text that is not a JSON array throws
        // before any write.
        JSONArray array = new JSONArray(json);
        SQLiteDatabase db = getWritableDatabase();
        // Everything runs in one transaction: if any element lacks a name, lat or long,
        // JSONException skips setTransactionSuccessful and endTransaction keeps none of the rows.
        db.beginTransaction();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject favorite = array.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("name", favorite.getString("name"));
                values.put("lat", favorite.getDouble("lat"));
                values.put("long", favorite.getDouble("long"));
                // optInt gives 0 when zoom is absent or not a number, which matches the column
                // default.
                values.put("zoom", favorite.optInt("zoom"));
                // No _id is supplied, so SQLite assigns the highest id plus one and imported rows
                // follow the existing favorites.
                db.insert("favorites", "_id", values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
