/*
 * Opens the app's SQLite database through one shared helper; on the first open, when the file does
 * not exist yet, SQLiteOpenHelper calls onCreate to build the alarm and receipt tables.
 */
package com.briratec.app.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.model.database.table.ReceiptTable;

/**
 * The app's SQLite database: the device alarms and the in-app purchase receipts.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "briratec.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private final Context appContext;

    private DatabaseHelper(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    /**
     * One helper per application, so every thread shares one connection.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The helper is rebuilt only when it holds a different application context; any other call
        // gets the helper already built.
        if (instance == null || instance.appContext != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(AlarmTable.CREATE_TABLE);
        db.execSQL(ReceiptTable.CREATE_TABLE);
    }

    /**
     * SQLiteOpenHelper calls this only when DATABASE_VERSION is higher than the version stored in
     * the file. Raising it without adding steps here leaves the tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only version 1 exists
    }
}
