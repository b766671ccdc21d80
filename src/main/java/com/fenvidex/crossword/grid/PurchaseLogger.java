/*
 * Keeps purchase records in a local SQLite database with two tables. The history table holds one
 * row per order id with its product, state, time and payload. The purchased table holds one count
 * per product id. recordPurchase writes an order, recounts that product's counted orders from
 * history and stores the result in purchased, so purchased is derived from history. The database
 * is opened for writing in the constructor and stays open until close.
 */
package com.fenvidex.crossword.grid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PurchaseLogger {

    /**
     * The order matters: index 2 must stay the state column, because recordPurchase reads it by
     * that position.
     */
    private static final String[] HISTORY_COLUMNS = new String[] {
        "_id", "productId", "state", "purchaseTime", "developerPayload"
    };
    
    private static final String[] PURCHASED_COLUMNS = new String[] {
        "_id", "quantity"
    };
    
    private class PurchaseDbHelper extends SQLiteOpenHelper {

        public PurchaseDbHelper(Context context) {
            super(context, "purchase.db", null, 2);
        }

        private void createTables(SQLiteDatabase db) {
            String createHistoryCmd = "CREATE TABLE history(_id TEXT PRIMARY KEY, " +
                    "state INTEGER, productId TEXT, developerPayload TEXT, purchaseTime INTEGER)";
            db.execSQL(createHistoryCmd);

            String createPurchasedCmd = "CREATE TABLE purchased(_id TEXT PRIMARY KEY, " +
                    "quantity INTEGER)";
            db.execSQL(createPurchasedCmd);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        /**
         * Upgrades do nothing, so an existing database keeps its tables as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
        
    }
    
    private SQLiteDatabase database;
    private PurchaseDbHelper dbHelper;
    
    public PurchaseLogger(Context context) {
        dbHelper = new PurchaseDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    private void insertHistory(String orderId, String productId, int state,
            long purchaseTime, String developerPayload) {
        ContentValues values = new ContentValues();
        values.put(HISTORY_COLUMNS[0], orderId);
        values.put(HISTORY_COLUMNS[1], productId);
        values.put(HISTORY_COLUMNS[2], state);
        values.put(HISTORY_COLUMNS[3], purchaseTime);
        values.put(HISTORY_COLUMNS[4], developerPayload);
        // replace overwrites a row with the same order id. Recording one order twice, say first
        // PURCHASED and then REFUNDED, leaves a single row that counts once.
        database.replace("history", null, values);
    }

    private void updatePurchased(String productId, int quantity) {
        // A zero count removes the product's row instead of storing 0.
        if (quantity == 0) {
            database.delete("purchased", "_id=?", new String[] { productId });
        } else {
            ContentValues values = new ContentValues();
            values.put(PURCHASED_COLUMNS[0], productId);
            values.put(PURCHASED_COLUMNS[1], quantity);
            database.replace("purchased", null, values);
        }
    }
    
    /**
     * Synchronized so the insert, recount and update of one call do not interleave with another
     * call on the same logger.
     */
    public synchronized int recordPurchase(String orderId, String productId,
            int state, long purchaseTime, String developerPayload) {
        insertHistory(orderId, productId, state, purchaseTime,
                developerPayload);
        Cursor cursor = database.query("history", HISTORY_COLUMNS, "productId=?",
                new String[] {
                    productId
                }, null, null, null, null);
        // With no cursor, the result is 0 and purchased is left unchanged.
        if (cursor == null) {
            return 0;
        }

        int quantity = 0;
        try {
            while (cursor.moveToNext()) {
                int orderState = cursor.getInt(2);
                PurchaseResult purchaseState = PurchaseResult.fromOrdinal(orderState);
                // Both purchased and refunded orders are counted
                if (purchaseState == PurchaseResult.PURCHASED
                        || purchaseState == PurchaseResult.REFUNDED) {
                    quantity++;
                }
            }
            // The update sits inside the try so the cursor is closed even if this write throws.
            updatePurchased(productId, quantity);
        } finally {
            cursor.close();
        }
        return quantity;
    }
    
    public void close() {
        dbHelper.close();
    }
    
    /**
     * The returned cursor is the caller's to close.
     */
    public Cursor queryPurchased() {
        return database.query("purchased", PURCHASED_COLUMNS, null, null, null, null, null);
    }
    
}
