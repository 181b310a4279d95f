package net.synoto.android.wallet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import net.synoto.android.singletons.AppContextHolder;

/**
 * Persists and retrieves secure wallet items to and from the database.
 */
public class WalletDao {

    static String TABLE_NAME = "SECUREWALLETITEMS";
    static int NAME_INDEX =1;
    static int TYPE_INDEX =2;
    static int JSON_INDEX = 3;
    static String NAME_COLUMN = "Name";
    static String TYPE_COLUMN = "Type";
    static String JSON_COLUMN = "JSON";

    private WalletDbHelper dbHelper;

    public WalletDao() {
        this(AppContextHolder.getApplication());
    }

    public WalletDao(Context context) {
        dbHelper = new WalletDbHelper(context);
        Log.i("SecureWallet", "SQLite DB helper created");
    }


    /*
     * Delete the wallet items whose JSON contains the given text (lower-cased).
     */
    public long deleteWalletItem(String paymentData){

        return this.dbHelper.getWritableDatabase().delete(TABLE_NAME, JSON_COLUMN + " LIKE ?", new String[]{"%" + paymentData.toLowerCase() + "%"});
    }

    /*
     * Insert into wallet table a new item. Return the row id of the inserted row.
     */
    public long addWalletItem(String Name, String Type, String jsonAuthData) {
        ContentValues values = new ContentValues();
        values.put(NAME_COLUMN, Name);
        values.put(TYPE_COLUMN, Type);
        values.put(JSON_COLUMN, jsonAuthData);

        // Returns -1 if the insert fails.
        return dbHelper.getWritableDatabase().insert(
                TABLE_NAME, null, values );
    }


    /*
     * Get all the items in the wallet of a particular type.
     */
    public ArrayList<WalletItem> getWalletItems(String selectionType){
        ArrayList<WalletItem> items = new ArrayList<WalletItem>();
        try {
            // A null projection returns every column in table order (id, Name, Type, JSON), which
            // is why the indexes start at 1.
            Cursor cursor = this.dbHelper.getReadableDatabase().query(
                    TABLE_NAME, null, "Type = ?", new String[]{String.valueOf(selectionType)}, null, null, null);

            // For an empty result, moveToFirst fails and isAfterLast is already true, so the loop
            // is skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                WalletItem item = new WalletItem();
                item.setName(cursor.getString(NAME_INDEX));
                item.setType(cursor.getString(TYPE_INDEX));
                item.setJson(cursor.getString(JSON_INDEX));
                items.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception ex) {
            // Errors are only printed, so callers get the items read so far, or an empty list;
            // they never get an exception.
            ex.printStackTrace();
        }
        return items;
    }
}
