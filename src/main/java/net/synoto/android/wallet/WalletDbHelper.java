/*
 * Opens the "synoto" SQLite database at schema version 1 and, on first creation, builds the
 * SECUREWALLETITEMS table with an integer id key and Name, Type and JSON text columns.
 */
package net.synoto.android.wallet;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WalletDbHelper extends SQLiteOpenHelper {


    public WalletDbHelper(Context context) {
        // A null factory means the default cursor factory; raising the version number makes
        // SQLiteOpenHelper call onUpgrade on the next open.
        super(context, "synoto", null, 1);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS SECUREWALLETITEMS " +
                "(id INTEGER PRIMARY KEY NOT NULL, " +
                "Name TEXT, " +
                "Type TEXT, " +
                "JSON TEXT)");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        db.execSQL("DROP TABLE IF EXISTS contacts");
        // onCreate uses IF NOT EXISTS, so running it here leaves an existing SECUREWALLETITEMS
        // table and its rows unchanged.
        onCreate(db);
    }

}
