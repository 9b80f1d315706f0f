package com.pellezo.stop.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pellezo.stop.bean.DaoMaster;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;

/**
 * Opens the app's database and creates the ignore and manual tables in it.
 */
public class IgnoreDbHelper extends DatabaseOpenHelper {

    public IgnoreDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory, DaoMaster.SCHEMA_VERSION);
    }

    @Override
    public void onCreate(Database db) {
        DaoMaster.createAllTables(db, false);
    }
}
