/*
 * Keeps in-app purchase receipts in a SQLite table where the purchase data string identifies each
 * row, so one purchase has at most one receipt. Every method reaches the database through db(),
 * find() looks a receipt up by its purchase data, and toValues() builds the columns that both
 * writers store. A new receipt is written as unsent; insertOrUpdateReceipt can later set its sent
 * state, and getReceiptsNeedingSync lists the rows that are still unsent. The two writers are
 * synchronized on the class, so their read-then-write steps never interleave with each other.
 */
package com.briratec.app.model.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briratec.app.model.database.DatabaseHelper;
import com.briratec.app.model.database.table.row.ReceiptRow;

import java.util.ArrayList;

/**
 * In-app purchase receipts, one row per purchase (the store's purchase data is unique to it),
 * kept until the server has accepted them so an unsent receipt is sent again later.
 */
public class ReceiptTable {

    static final String TABLE = "receipts";
    static final String COLUMN_ID = "_id";
    static final String COLUMN_PRODUCT_ID = "product_id";
    static final String COLUMN_PURCHASE_DATA = "purchase_data";
    static final String COLUMN_DATA_SIGNATURE = "data_signature";
    static final String COLUMN_USER_ID = "user_id";
    /**
     * Holds 1 or 0; fromCursor reads any nonzero value as true, and getReceiptsNeedingSync selects
     * the rows holding 0.
     */
    static final String COLUMN_SYNCED_TO_SERVER = "synced_to_server";

    /**
     * Because purchase_data is UNIQUE, inserting a second row with the same purchase data fails,
     * and insertOrThrow turns that failure into an exception. Only data_signature may be null.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_PRODUCT_ID + " TEXT NOT NULL, "
            + COLUMN_PURCHASE_DATA + " TEXT NOT NULL UNIQUE, "
            + COLUMN_DATA_SIGNATURE + " TEXT, "
            + COLUMN_USER_ID + " INTEGER NOT NULL, "
            + COLUMN_SYNCED_TO_SERVER + " INTEGER NOT NULL DEFAULT 0)";

    /**
     * Reads also use the writable database handle that DatabaseHelper's shared instance gives.
     */
    private static SQLiteDatabase db(Context context) {
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Expects the cursor to be on a row. Only the purchase data, signature and sent state are
     * read; the product id and user id stay in the table.
     */
    private static ReceiptRow fromCursor(Cursor cursor) {
        return new ReceiptRow(
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PURCHASE_DATA)),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DATA_SIGNATURE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SYNCED_TO_SERVER)) != 0);
    }

    /**
     * Returns null when there is no match. The cursor is closed even if fromCursor throws because
     * a column is missing.
     */
    private static ReceiptRow find(SQLiteDatabase db, String purchaseData) {
        Cursor cursor = db.query(TABLE, null, COLUMN_PURCHASE_DATA + " = ?", new String[] {purchaseData}, null, null, null);
        try {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private static ContentValues toValues(String productId, String purchaseData, String dataSignature, long userId, boolean syncedToServer) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PRODUCT_ID, productId);
        values.put(COLUMN_PURCHASE_DATA, purchaseData);
        values.put(COLUMN_DATA_SIGNATURE, dataSignature);
        values.put(COLUMN_USER_ID, userId);
        values.put(COLUMN_SYNCED_TO_SERVER, syncedToServer);
        return values;
    }

    /**
     * Returns the stored receipt of this purchase, first storing it as not yet sent when it is new.
     * A stored receipt is returned as it is, sync state included.
     */
    public static synchronized ReceiptRow insertIfNecessary(Context context, String productId, String purchaseData,
                                                            String dataSignature, long userId) {
        // A receipt that is already stored is returned unchanged; the product id, signature and
        // user id passed here are then ignored.
        SQLiteDatabase db = db(context);
        ReceiptRow row = find(db, purchaseData);
        if (row == null) {
            db.insertOrThrow(TABLE, null, toValues(productId, purchaseData, dataSignature, userId, false));
            // Read back after inserting, so the caller gets the row as stored, with syncedToServer
            // false.
            row = find(db, purchaseData);
        }
        return row;
    }

    /**
     * Stores the receipt of this purchase with the given sync state, replacing what was stored for
     * it.
     */
    public static synchronized void insertOrUpdateReceipt(Context context, String productId, String purchaseData,
                                                          String dataSignature, long userId, boolean syncedToServer) {
        SQLiteDatabase db = db(context);
        ContentValues values = toValues(productId, purchaseData, dataSignature, userId, syncedToServer);
        // update returns the number of rows it changed, and 0 means the purchase is not stored
        // yet. For example, the first call for a purchase inserts a row; a later call with
        // syncedToServer true updates that same row.
        if (db.update(TABLE, values, COLUMN_PURCHASE_DATA + " = ?", new String[] {purchaseData}) == 0) {
            db.insertOrThrow(TABLE, null, values);
        }
    }

    /**
     * The user's receipts the server has not accepted yet.
     */
    public static ReceiptRow[] getReceiptsNeedingSync(Context context, long userId) {
        ArrayList<ReceiptRow> rows = new ArrayList<ReceiptRow>();
        // Rows come back in _id order, oldest first.
        Cursor cursor = db(context).query(TABLE, null, COLUMN_USER_ID + " = ? AND " + COLUMN_SYNCED_TO_SERVER + " = ?",
                new String[] {String.valueOf(userId), "0"}, null, null, COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                rows.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        // Returns an empty array, never null, when nothing is left to send.
        return rows.toArray(new ReceiptRow[rows.size()]);
    }
}
