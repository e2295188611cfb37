/*
 * Keeps a local SQLite record of billing data in three tables: full purchases (token, sku,
 * original JSON, signature), a state and timestamp per order token, and one subscription row per
 * sku. The constructor opens the database once through access(). Each read or write first checks
 * that mDB was opened and hasPermission is set. If not, it returns an empty list, null or false,
 * or does nothing. Writes query first and then choose update or insert, so a token or sku written
 * only through these methods keeps a single row; the tables have no unique constraint on those
 * columns. SQLite errors inside the try blocks are printed or swallowed, so callers get empty or
 * null results rather than exceptions.
 */
package com.brineria.android.billinghelper.database;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * onCreate builds the schema only when the file has no stored version yet, which happens inside
 * getWritableDatabase() in access().
 */
public class InventoryDBOperator extends SQLiteOpenHelper {

    /**
     * onCreate and every query use these names. onCreate does not run again for an existing file,
     * so changing a name points the queries at a table that file does not have.
     */
    public static final String TABLE_PURCHASES_DETAIL = "purchases";
    public static final String TABLE_PENDING_STATES = "states";
    public static final String TABLE_SUBSCRIPTIONS = "subscriptions";
    /**
     * Becomes true only after getWritableDatabase() succeeds, and is reset to false when opening
     * fails.
     */
    private boolean hasPermission = false;
    private boolean isInitialized = false;

    /**
     * The constructor joins this name to getFilesDir(), so the helper gets an absolute path and
     * the file lives in the app's files directory instead of the default databases directory.
     */
    private static final String DEFAULT_NAME = "_gpc_inventory.db";
    private static final int DEFAULT_VERSION = 1;

    /**
     * The writable handle from access(). It stays null if opening threw, which is why every method
     * checks it before querying.
     */
    private SQLiteDatabase mDB;

    /**
     * The helper receives a null cursor factory and a null error handler, so defaults apply. The
     * database opens here, on the thread that constructs the object.
     */
    public InventoryDBOperator(Activity activity) {
        super(activity, activity.getFilesDir().getPath() + "/" + DEFAULT_NAME, null, DEFAULT_VERSION, null);
        this.access();
    }

    /**
     * Synchronized on this, so concurrent callers open the database once. isInitialized is set
     * only on success, so a failed open leaves it false.
     */
    private void access() {
        synchronized (this) {
            if (isInitialized) {
                return;
            }

            try {
                // From API 28, the open flags create the file when it is missing and skip setting
                // up the LOCALIZED collator. Older versions use the helper's default open.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setOpenParams(new SQLiteDatabase.OpenParams.Builder()
                            .setOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS)
                            .build());
                }


                // This call runs onCreate the first time. If it throws, mDB keeps its previous
                // null value and both flags stay false.
                mDB = getWritableDatabase();
                isInitialized = true;
                hasPermission = true;

            } catch (Throwable e) {
                e.printStackTrace();
                hasPermission = false;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        //创建订单表
        String CREATE_TABLE_PURCHASE
                = String.format("CREATE TABLE IF NOT EXISTS [%s] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "[%s] VARCHAR NOT NULL , " +
                        "[%s] VARCHAR NOT NULL , " +
                        "[%s] VARCHAR NOT NULL , " +
                        "[%s] VARCHAR NOT NULL); ",
                TABLE_PURCHASES_DETAIL, "token", "sku", "json", "signature");
        // The token, sku, json and signature columns are NOT NULL, so an insert with a null value
        // fails, and updatePurchaseResult only prints that failure.
        sqLiteDatabase.execSQL(CREATE_TABLE_PURCHASE);
        //创建订单状态表
        String CREATE_TABLE_PENDING_STATES
                = String.format("CREATE TABLE IF NOT EXISTS [%s] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "[%s] VARCHAR NOT NULL , " +
                        "[%s] INTEGER ,[%s] INTEGER);",
                TABLE_PENDING_STATES, "token", "state", "date");
        // state and date allow NULL. In the queries below, a NULL in either column makes the
        // comparison NULL, so that row is never returned.
        sqLiteDatabase.execSQL(CREATE_TABLE_PENDING_STATES);

        //创建订阅表
        String CREATE_TABLE_SUBSCRIPTION
                = String.format("CREATE TABLE IF NOT EXISTS [%s] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "[%s] VARCHAR NOT NULL , " +
                        "[%s] VARCHAR NOT NULL , " +
                        "[%s] INTEGER ," +
                        "[%s] INTEGER ," +
                        "[%s] INTEGER ," +
                        "[%s] INTEGER);",
                TABLE_SUBSCRIPTIONS, "sku", "token", "state", "expiry_time", "purchase_time", "auto_renewing");
        // auto_renewing is stored as 1 or 0, and findSubscriptionDetailBySku reads it back as
        // value > 0.
        sqLiteDatabase.execSQL(CREATE_TABLE_SUBSCRIPTION);

        String CREATE_INDEX_PURCHASE = String.format("CREATE INDEX IF NOT EXISTS idx_sku_id ON %s(%s);", TABLE_PURCHASES_DETAIL, "sku");
        // Only purchases.sku is indexed, so lookups by token in any table, and by sku in
        // subscriptions, scan the table.
        sqLiteDatabase.execSQL(CREATE_INDEX_PURCHASE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }


    /**
     * Each Purchase is rebuilt from the stored JSON (column 3) and signature (column 4); _id,
     * token and sku are fetched but not read. The list is never null. If a row fails to parse, the
     * catch ends the loop and returns only the rows read so far.
     */
    public List<Purchase> findPurchaseDetailBySku(String sku) {
        List<Purchase> results = new ArrayList<Purchase>();
        if (mDB == null) {
            return results;
        }
        if (!hasPermission) {
            return results;
        }

        Cursor cursor = null;
        try {

            cursor = mDB.query(
                    TABLE_PURCHASES_DETAIL,
                    new String[]{"_id", "token", "sku", "json", "signature"},
                    "sku=?",
                    new String[]{sku}, null, null, null);
            while (cursor.moveToNext()) {
                results.add(new Purchase(cursor.getString(3), cursor.getString(4)));
            }
        } catch (Throwable e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Returns only the first row for the token, or null when there is no row, the database is
     * unavailable or the read fails.
     */
    public Purchase findPurchaseDetailByToken(String token) {
        if (mDB == null) {
            return null;
        }
        if (!hasPermission) {
            return null;
        }

        Purchase purchase = null;
        Cursor cursor = null;
        try {

            cursor = mDB.query(
                    TABLE_PURCHASES_DETAIL,
                    new String[]{"_id", "token", "sku", "json", "signature"},
                    "token=?",
                    new String[]{token}, null, null, null);
            if (cursor.moveToNext()) {
                purchase = new Purchase(cursor.getString(3), cursor.getString(4));
            }
        } catch (Throwable e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return purchase;
    }

    /**
     * Columns 1 to 6 map in order to sku, token, state, expiry time, purchase time and the
     * auto-renew flag. This method catches Exception rather than Throwable.
     */
    public SkuSubscriptionBean findSubscriptionDetailBySku(String sku) {
        if (mDB == null) {
            return null;
        }
        if (!hasPermission) {
            return null;
        }

        Cursor cursor = null;
        SkuSubscriptionBean result = null;
        try {

            cursor = mDB.query(
                    TABLE_SUBSCRIPTIONS,
                    new String[]{"_id", "sku", "token", "state", "expiry_time", "purchase_time", "auto_renewing"},
                    "sku=?",
                    new String[]{sku}, null, null, null);
            if (cursor.moveToNext()) {
                result = new SkuSubscriptionBean(
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getInt(3),
                        cursor.getLong(4),
                        cursor.getLong(5),
                        cursor.getInt(6) > 0
                );
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the tokens whose state is below 3 and whose date is no older than three local
     * calendar days. Returns null when the database is unavailable or the read fails, and an empty
     * array when nothing matches.
     */
    public String[] findMissingOrders() {
        Cursor cursor = null;
        String[] result = null;
        try {
            if (mDB == null) {
                return null;
            }
            if (!hasPermission) {
                return null;
            }

            //找3天内未消化的订单进行补单
            Date date = new Date();//取时间
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The cutoff is in epoch milliseconds, for example now minus 259,200,000 ms, or one
            // hour more or less across a DST change. The dates stored by setOrderState must use
            // the same unit for this comparison to hold.
            calendar.add(Calendar.DATE, -3);

            // The arguments are bound as text, but the state and date columns have INTEGER
            // affinity, so SQLite compares them as numbers and not as strings.
            cursor = mDB.query(
                    TABLE_PENDING_STATES,
                    new String[]{"_id", "token", "state", "date"},
                    "state < ? AND date>=?",
                    new String[]{
                            Integer.toString(3),
                            Long.toString(calendar.getTime().getTime())}
                    , null, null, null);
            List<String> results = new ArrayList<String>();
            while (cursor.moveToNext()) {
                results.add(cursor.getString(1));
            }
            cursor.close();
            result = results.toArray(new String[results.size()]);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the tokens whose state is exactly 3, with no date limit, as the counterpart of
     * findMissingOrders.
     */
    public String[] findOwnedOrders() {
        if (mDB == null) {
            return null;
        }
        if (!hasPermission) {
            return null;
        }

        Cursor cursor = mDB.query(
                TABLE_PENDING_STATES,
                new String[]{"_id", "token", "state", "date"},
                "state=?",
                new String[]{
                        Integer.toString(3)}
                , null, null, null);
        List<String> results = new ArrayList<String>();
        while (cursor.moveToNext()) {
            results.add(cursor.getString(1));
        }
        cursor.close();

        return results.toArray(new String[results.size()]);
    }

    /**
     * True only when the first row for the sku has state 1, 2 or 3. For example, state 0 or 4, or
     * no row at all, gives false.
     */
    public boolean isSubscriptionActivated(String sku) {
        if (mDB == null) {
            return false;
        }
        if (!hasPermission) {
            return false;
        }
        boolean result = false;
        Cursor cursor = null;
        try {

            cursor = mDB.query(
                    TABLE_SUBSCRIPTIONS,
                    new String[]{"_id", "sku", "token", "state", "expiry_time", "purchase_time", "auto_renewing"},
                    "sku=?",
                    new String[]{sku}, null, null, null);
            if (cursor.moveToNext()) {
                int state = cursor.getInt(3);
                if (state == 1
                        || state == 2
                        || state == 3) {
                    result = true;
                }
            }
            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Upserts by sku and overwrites all six columns. Unlike setOrderState, the state can move to a
     * lower value here.
     */
    public void setSubscriptionState(String subscritionId, String token, int state, long expiryTime, long purchaseTime, boolean autoRenewing) {
        if (mDB == null) {
            return;
        }
        if (!hasPermission) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = mDB.query(
                    TABLE_SUBSCRIPTIONS,
                    new String[]{"_id", "sku", "token", "state", "expiry_time", "purchase_time", "auto_renewing"},
                    "sku=?",
                    new String[]{subscritionId}, null, null, null);
            boolean exist = false;
            if (cursor.moveToNext()) {
                exist = true;
            }

            ContentValues values = new ContentValues();
            values.put("sku", subscritionId);
            values.put("token", token);
            values.put("state", state);
            values.put("expiry_time", expiryTime);
            values.put("purchase_time", purchaseTime);
            values.put("auto_renewing", autoRenewing ? 1 : 0);

            // The update matches every row with this sku, so if duplicate rows exist, all of them
            // get the same values.
            if (exist) {
                mDB.update(
                        TABLE_SUBSCRIPTIONS,
                        values,
                        "sku=?",
                        new String[]{subscritionId});
            } else {
                mDB.insert(
                        TABLE_SUBSCRIPTIONS,
                        null,
                        values);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Upserts the order row for the token. The stored state never decreases, but the date is
     * always replaced with pendingTimeStamp.
     */
    public void setOrderState(String orderToken, int state, long pendingTimeStamp) {
        if (mDB == null) {
            return;
        }
        if (!hasPermission) {
            return;
        }

        Cursor cursor = null;
        try {

            cursor = mDB.query(
                    TABLE_PENDING_STATES,
                    new String[]{"_id", "token", "state", "date"},
                    "token=?",
                    new String[]{orderToken}, null, null, null);
            boolean exist = false;
            // -1 marks that no row exists, so any new state of 0 or more is stored unchanged on
            // insert.
            int oldstate = -1;
            if (cursor.moveToNext()) {
                exist = true;
                oldstate = cursor.getInt(2);
            }

            // Keeps the larger state. For example, stored 2 with a new 1 stays 2, while a new 3
            // stores 3. The date is still updated, which restarts the window findMissingOrders
            // checks.
            int storedState = state >= oldstate ? state : oldstate;

            ContentValues values = new ContentValues();
            values.put("token", orderToken);
            values.put("state", storedState);
            values.put("date", pendingTimeStamp);


            if (exist) {
                mDB.update(
                        TABLE_PENDING_STATES,
                        values,
                        "token=?",
                        new String[]{orderToken});
            } else {
                mDB.insert(
                        TABLE_PENDING_STATES,
                        null,
                        values);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void updatePurchaseResult(Purchase result) {
        if (mDB == null) {
            return;
        }
        if (!hasPermission) {
            return;
        }

        // Only the first product id is stored as the sku, so a purchase with several products is
        // found by findPurchaseDetailBySku under that first id only.
        String sku = result.getProducts().get(0);
        String token = result.getPurchaseToken();
        String json = result.getOriginalJson();
        String signature = result.getSignature();

        ContentValues values = new ContentValues();
        values.put("token", token);
        values.put("sku", sku);
        values.put("json", json);
        values.put("signature", signature);

        Cursor cursor = null;
        try {

            // Only _id and token are fetched, because the query only needs to know whether a row
            // exists.
            cursor = mDB.query(
                    TABLE_PURCHASES_DETAIL,
                    new String[]{"_id", "token"},
                    "token=?",
                    new String[]{token}, null, null, null);
            boolean exist = false;
            if (cursor.moveToNext()) {
                exist = true;
            }
            cursor.close();
            if (exist) {
                mDB.update(
                        TABLE_PURCHASES_DETAIL,
                        values,
                        "token=?",
                        new String[]{token});
            } else {
                mDB.insert(
                        TABLE_PURCHASES_DETAIL,
                        null,
                        values);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

}
