/*
 * Maps one row of the SQLite "Sales" table to a mutable Kotlin object and back. A Sale is built
 * from a Cursor or from a JSONObject, and it is written with save or removed with delete. The
 * companion object holds the CREATE and DROP statements and static queries; each opens a cursor,
 * turns each row into a Sale through the Cursor constructor or reads only _ID, closes the cursor
 * and returns. Each Context overload takes writableDatabase from a new DB, delegates to the
 * SQLiteDatabase overload, and closes it afterwards. The SQLiteDatabase overloads leave the
 * connection open, so the caller can chain several calls on one handle and must close it.
 */
package com.syvovel.dailysalesrecord.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns
import android.util.Pair
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds one sale with defaults that mark unset state: id -1 means the row has not been inserted
 * yet, and save uses that to choose between insert and update. idOnline -1 means no online id,
 * which is what isOnline and getOfflineSaleIds test. Amounts default to 0.0, and the flags, status
 * and times default to 0. Every property is a var, so a loaded Sale can be edited in place and
 * saved back to the same row.
 */
data class Sale(
    var id: Int = -1,
    var idOnline: Int = -1,
    var product: Int = -1,
    var customer: Int = -1,
    var quantity: Double = 0.0,
    var sellingPrice: Double = 0.0,
    var actualPrice: Double = 0.0,
    var customerPaid: Double = 0.0,
    var profit: Double = 0.0,
    var taxAmount: Double = 0.0,
    var dueAmount: Double = 0.0,
    var discountAmount: Double = 0.0,
    var shippingAmount: Double = 0.0,
    var isTaxFlat: Int = 0,
    var isDiscountFlat: Int = 0,
    var status: Int = 0,
    var dateTime: Int = 0,
    var updateTime: Int = 0,
    var representativeId: Int = -1,
    var note: String = "",
    var orderNo: String = "",
) {
    /**
     * Reads every column by name rather than by position, so the column order in
     * SQL_CREATE_ENTRIES does not matter here. If getColumnIndex returns -1 because the cursor's
     * projection lacks a column, that property gets the same default as the primary constructor,
     * -1 for ids and 0 or 0.0 for the rest, instead of throwing. The cursor must already sit on a
     * row; the queries below call moveToNext before constructing. The constructor neither moves
     * nor closes the cursor.
     */
    constructor(cursor: Cursor) :
            this(
                id = cursor.run {
                    // The _id read here is what later makes save issue an UPDATE instead of an
                    // INSERT for this object.
                    getColumnIndex(SaleEntry._ID).let { if (it >= 0) getInt(it) else -1 }
                },
                idOnline = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_ID_ONLINE).let { if (it >= 0) getInt(it) else -1 }
                },
                product = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_PRODUCT).let { if (it >= 0) getInt(it) else -1 }
                },
                customer = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_CUSTOMER).let { if (it >= 0) getInt(it) else -1 }
                },
                quantity = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_QUANTITY).let { if (it >= 0) getDouble(it) else 0.0 }
                },
                sellingPrice = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_SELLING_PRICE).let { if (it >= 0) getDouble(it) else 0.0 }
                },
                actualPrice = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_ACTUAL_PRICE).let { if (it >= 0) getDouble(it) else 0.0 }
                },
                customerPaid = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_CUSTOMER_PAID).let { if (it >= 0) getDouble(it) else 0.0 }
                },
                profit = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_PROFIT).let { if (it >= 0) getDouble(it) else 0.0 }
                },
                dateTime = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_DATE_TIME).let { if (it >= 0) getInt(it) else 0 }
                },
                updateTime = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_UPDATE_TIME).let { if (it >= 0) getInt(it) else 0 }
                },
                note = cursor.run {
                    // A SQL NULL in note or order_no comes back from getString as null, read as "".
                    getColumnIndex(SaleEntry.COLUMN_NAME_NOTE).let { if (it >= 0) getString(it) ?: "" else "" }
                },
                orderNo = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_ORDER_NO).let { if (it >= 0) getString(it) ?: "" else "" }
                },
                representativeId = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_REPRESENTATIVE_ID).let { if (it >= 0) getInt(it) else -1 }
                },
                taxAmount = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_TAX_AMOUNT).let { if (it >= 0) getDouble(it) else 0.0 }
                },
                discountAmount = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_DISCOUNT_AMOUNT).let { if (it >= 0) getDouble(it) else 0.0 }
                },
                shippingAmount = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_SHIPPING_AMOUNT).let { if (it >= 0) getDouble(it) else 0.0 }
                },
                isTaxFlat = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_IS_TAX_FLAT).let { if (it >= 0) getInt(it) else 0 }
                },
                isDiscountFlat = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_IS_DISCOUNT_FLAT).let { if (it >= 0) getInt(it) else 0 }
                },
                status = cursor.run {
                    getColumnIndex(SaleEntry.COLUMN_NAME_STATUS).let { if (it >= 0) getInt(it) else 0 }
                }
            )
    /**
     * Starts from the defaults of the primary constructor and then overwrites one field per key.
     * Each key is read in its own try, so a missing or mistyped key only leaves that one field at
     * its default and prints a stack trace. The remaining keys are still read. For example, an
     * object lacking "note" but holding "product": 3 yields product 3 and note "".
     */
    constructor(jsonObject: JSONObject) : this() {
        try {
            // An "id" taken from JSON becomes the local row id. A later save therefore updates the
            // row with that _id rather than inserting, unless the value is negative.
            this.id = jsonObject.getInt("id")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            // When "id_online" is present and 0 or above, isOnline becomes true and the sale drops
            // out of getOfflineSaleIds.
            this.idOnline = jsonObject.getInt("id_online")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.product = jsonObject.getInt("product")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.customer = jsonObject.getInt("customer")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.quantity = jsonObject.getDouble("quantity")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.sellingPrice = jsonObject.getDouble("selling_price")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.actualPrice = jsonObject.getDouble("actual_price")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.customerPaid = jsonObject.getDouble("customer_paid")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.profit = jsonObject.getDouble("profit")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.dateTime = jsonObject.getInt("date_time")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.updateTime = jsonObject.getInt("update_time")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            // Keys use the same snake_case spelling as the SQLite column names in SaleEntry.
            this.note = jsonObject.getString("note")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.orderNo = jsonObject.getString("order_no")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.representativeId = jsonObject.getInt("representative_id")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.taxAmount = jsonObject.getDouble("tax_amount")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.discountAmount = jsonObject.getDouble("discount_amount")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.shippingAmount = jsonObject.getDouble("shipping_amount")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.isTaxFlat = jsonObject.getInt("is_tax_flat")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.isDiscountFlat = jsonObject.getInt("is_discount_flat")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            this.status = jsonObject.getInt("status")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Opens its own writable database, deletes this sale's row and closes the database. The object
     * keeps its id, so a later save would run an UPDATE that matches no row.
     */
    fun delete(context: Context) {
        val db = DB(context).writableDatabase
        delete(db)
        db.close()
    }

    /**
     * Deletes by primary key only. With id -1, the WHERE clause matches no row inserted by save,
     * because save never writes _ID and SQLite assigns positive values.
     */
    fun delete(db: SQLiteDatabase) {
        val selection: String = SaleEntry._ID + " = ?"
        // Locale.US forces ASCII digits. In some default locales %d would print another digit set,
        // and the bound argument would then not equal the stored integer.
        val selectionArg = String.format(Locale.US, "%d", id)

        db.delete(SaleEntry.TABLE_NAME, selection, arrayOf(selectionArg))
    }

    /**
     * True once idOnline is 0 or greater. Only the default -1 and other negatives read as not
     * online.
     */
    val isOnline: Boolean
        get() = idOnline >= 0

    /**
     * Opens its own writable database, saves and closes it. To save several sales in a row, pass
     * one database to the other overload instead.
     */
    fun save(context: Context) {
        val db = DB(context).writableDatabase
        save(db)
        db.close()
    }

    /**
     * Puts every persisted column except _ID into ContentValues. SQLite assigns _ID on insert, and
     * an update leaves it unchanged. The same ContentValues serves both branches below.
     */
    fun save(db: SQLiteDatabase) {
        val contentValues = ContentValues().apply {
            put(SaleEntry.COLUMN_NAME_PRODUCT, product)
            put(SaleEntry.COLUMN_NAME_CUSTOMER, customer)
            put(SaleEntry.COLUMN_NAME_QUANTITY, quantity)
            put(SaleEntry.COLUMN_NAME_SELLING_PRICE, sellingPrice)
            put(SaleEntry.COLUMN_NAME_ACTUAL_PRICE, actualPrice)
            put(SaleEntry.COLUMN_NAME_CUSTOMER_PAID, customerPaid)
            put(SaleEntry.COLUMN_NAME_PROFIT, profit)
            put(SaleEntry.COLUMN_NAME_DATE_TIME, dateTime)
            put(SaleEntry.COLUMN_NAME_ID_ONLINE, idOnline)
            put(SaleEntry.COLUMN_NAME_UPDATE_TIME, updateTime)
            put(SaleEntry.COLUMN_NAME_NOTE, note)
            put(SaleEntry.COLUMN_NAME_ORDER_NO, orderNo)
            put(SaleEntry.COLUMN_NAME_REPRESENTATIVE_ID, representativeId)
            put(SaleEntry.COLUMN_NAME_TAX_AMOUNT, taxAmount)
            put(SaleEntry.COLUMN_NAME_DISCOUNT_AMOUNT, discountAmount)
            put(SaleEntry.COLUMN_NAME_SHIPPING_AMOUNT, shippingAmount)
            put(SaleEntry.COLUMN_NAME_IS_TAX_FLAT, isTaxFlat)
            put(SaleEntry.COLUMN_NAME_IS_DISCOUNT_FLAT, isDiscountFlat)
            put(SaleEntry.COLUMN_NAME_STATUS, status)
        }

        // db.insert returns the new row id, or -1 on error. On failure id stays -1 and the next
        // save tries an insert again. Example: a new Sale() has id -1, the insert returns 7 and id
        // becomes 7, so the next save updates WHERE _id = "7".
        if (id < 0) {
            id = db.insert(SaleEntry.TABLE_NAME, null, contentValues).toInt()
        } else {
            val selection: String = SaleEntry._ID + " = ?"
            val selectionArg = String.format(Locale.US, "%d", id)
            // If no row has this id, for example after the row was deleted elsewhere, update
            // changes nothing and does not fall back to an insert.
            db.update(SaleEntry.TABLE_NAME, contentValues, selection, arrayOf(selectionArg))
        }
    }

    /**
     * Column names shared by the CREATE statement, the ContentValues in save, the Cursor
     * constructor and every query. Renaming a constant here renames the column in new tables but
     * does not migrate an existing one. It implements BaseColumns only to carry _ID.
     */
    class SaleEntry : BaseColumns {
        companion object {
            const val TABLE_NAME: String = "Sales"
            /**
             * Same string as BaseColumns._ID, so queries that use either name refer to this one
             * column.
             */
            const val _ID: String = BaseColumns._ID
            const val COLUMN_NAME_PRODUCT: String = "product"
            const val COLUMN_NAME_CUSTOMER: String = "customer"
            const val COLUMN_NAME_QUANTITY: String = "quantity"
            const val COLUMN_NAME_SELLING_PRICE: String = "selling_price"
            const val COLUMN_NAME_ACTUAL_PRICE: String = "actual_price"
            const val COLUMN_NAME_CUSTOMER_PAID: String = "customer_paid"
            const val COLUMN_NAME_DUE_AMOUNT: String = "due_amount"
            const val COLUMN_NAME_PROFIT: String = "profit"
            const val COLUMN_NAME_DATE_TIME: String = "date_time"
            const val COLUMN_NAME_ID_ONLINE: String = "id_online"
            const val COLUMN_NAME_UPDATE_TIME: String = "update_time"
            const val COLUMN_NAME_NOTE: String = "note"
            const val COLUMN_NAME_ORDER_NO: String = "order_no"
            const val COLUMN_NAME_TAX_AMOUNT: String = "tax_amount"
            const val COLUMN_NAME_DISCOUNT_AMOUNT: String = "discount_amount"
            const val COLUMN_NAME_SHIPPING_AMOUNT: String = "shipping_amount"
            const val COLUMN_NAME_IS_TAX_FLAT: String = "is_tax_flat"
            const val COLUMN_NAME_IS_DISCOUNT_FLAT: String = "is_discount_flat"
            const val COLUMN_NAME_STATUS: String = "status"
            const val COLUMN_NAME_REPRESENTATIVE_ID: String = "representative_id"

            /**
             * SQLite type names passed to createField when SQL_CREATE_ENTRIES is assembled.
             */
            const val TYPE_INT = "INTEGER"
            const val TYPE_REAL = "REAL"
            const val TYPE_TEXT = "TEXT"

            /**
             * Returns "name TYPE", with ", " appended when comma is true. For example, ("note",
             * "TEXT", true) gives "note TEXT, ". Only the last column may pass false, so that the
             * statement ends with ")" and no trailing comma.
             */
            fun createField(fieldName: String, fieldType: String, comma: Boolean): String {
                var s = "$fieldName $fieldType"
                if (comma)
                    s += ", "
                return s
            }
        }
    }

    companion object {
        /**
         * Concatenates the _id definition and then one createField piece per column; only
         * representative_id passes comma false, since it is last. AUTOINCREMENT stops SQLite from
         * reusing ids of deleted rows, so an id seen earlier never names a different sale. Adding
         * a column means adding a createField call before the last one and moving the false flag
         * if the new column goes last.
         */
        internal val SQL_CREATE_ENTRIES =
            "CREATE TABLE ${SaleEntry.TABLE_NAME} (" +
                    "${SaleEntry._ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_PRODUCT,
                        SaleEntry.TYPE_INT, true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_CUSTOMER, SaleEntry.TYPE_INT,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_QUANTITY, SaleEntry.TYPE_REAL,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_SELLING_PRICE, SaleEntry.TYPE_REAL,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_ACTUAL_PRICE, SaleEntry.TYPE_REAL,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_CUSTOMER_PAID, SaleEntry.TYPE_REAL,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_DUE_AMOUNT, SaleEntry.TYPE_REAL,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_PROFIT, SaleEntry.TYPE_REAL,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_DATE_TIME, SaleEntry.TYPE_INT,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_ID_ONLINE, SaleEntry.TYPE_INT,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_UPDATE_TIME, SaleEntry.TYPE_INT,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_NOTE, SaleEntry.TYPE_TEXT,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_ORDER_NO, SaleEntry.TYPE_TEXT,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_TAX_AMOUNT, SaleEntry.TYPE_REAL,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_DISCOUNT_AMOUNT, SaleEntry.TYPE_REAL,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_SHIPPING_AMOUNT, SaleEntry.TYPE_REAL,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_IS_TAX_FLAT, SaleEntry.TYPE_INT,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_IS_DISCOUNT_FLAT, SaleEntry.TYPE_INT,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_STATUS, SaleEntry.TYPE_INT,
                        true
                    ) +
                    SaleEntry.createField(
                        SaleEntry.COLUMN_NAME_REPRESENTATIVE_ID, SaleEntry.TYPE_INT,
                        false
                    ) +
                    ")"

        /**
         * IF EXISTS makes the drop a no-op when the table is absent.
         */
        val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + SaleEntry.TABLE_NAME

        /**
         * Collects matching ids and loads each full Sale with getSaleWithId. filterNotNull skips
         * ids whose row is gone between the two queries, and each sale is then removed with a
         * single-row delete. All work runs on the caller's db, which stays open.
         */
        fun deleteSalesForProduct(db: SQLiteDatabase,productId: Int){
            getSaleIdsWithProductId(db,productId).map { getSaleWithId(db,it) }.filterNotNull().forEach {
                it.delete(db)
            }
        }

        /**
         * Returns the _id of every row whose product equals productId, or an empty array when none
         * match. Ids are gathered in an ArrayList, because the count is unknown until the cursor
         * is drained, and are then copied into an IntArray.
         */
        fun getSaleIdsWithProductId(
            db: SQLiteDatabase,
            productId: Int
        ): IntArray {

            val saleIds = ArrayList<Int>()

            // Only _id is projected, since callers need ids and not full rows.
            val projection = arrayOf(BaseColumns._ID)

            val selection = SaleEntry.COLUMN_NAME_PRODUCT + " = ?"

            val selectionArgs = arrayOf(
                String.format(
                    Locale.US,
                    "%d",
                    productId
                )
            )

            val cursor = db.query(
                SaleEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null
            )

            // moveToNext on a fresh cursor moves to the first row and returns false when the
            // result is empty, so the loop body never runs for zero matches.
            while (cursor.moveToNext()) {
                val id = cursor.getInt(
                    cursor.getColumnIndexOrThrow(
                        BaseColumns._ID
                    )
                )
                saleIds.add(id)
            }

            val response = IntArray(saleIds.size)

            // Copies element by element into the primitive array. For example, ids [4, 9] give
            // IntArray of size 2 holding 4 and 9.
            for (i in saleIds.indices) response[i] =
                saleIds[i]

            cursor.close()
            return response
        }

        /**
         * Same shape as getSaleIdsWithProductId, but it matches order_no with SQLite's "=". The
         * orderNo string is bound unchanged, so only exact equal text matches; there is no prefix
         * or pattern match.
         */
        fun getSaleIdsWithOrderNo(
            db: SQLiteDatabase,
            orderNo: String
        ): IntArray {

            val saleIds = ArrayList<Int>()

            val projection = arrayOf(BaseColumns._ID)

            val selection = SaleEntry.COLUMN_NAME_ORDER_NO + " = ?"

            val selectionArgs = arrayOf(orderNo)

            val cursor = db.query(
                SaleEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null
            )

            while (cursor.moveToNext()) {
                val id = cursor.getInt(
                    cursor.getColumnIndexOrThrow(
                        BaseColumns._ID
                    )
                )
                saleIds.add(id)
            }

            val response = IntArray(saleIds.size)

            for (i in saleIds.indices) response[i] =
                saleIds[i]

            cursor.close()
            return response
        }

        /**
         * Opens, queries and closes its own database. It returns null when no row has this id.
         */
        fun getSaleWithId(context: Context, id: Int): Sale? {
            val dbHelper = DB(context)
            val db = dbHelper.writableDatabase
            val sale = getSaleWithId(db,id)
            db.close()
            return sale
        }

        /**
         * Selects every column of the row whose _id equals id. _id is the primary key, so the
         * result has at most one row. It returns null when that row is absent, for example for id
         * -1.
         */
        fun getSaleWithId(
            db: SQLiteDatabase,
            id: Int
        ): Sale? {

            val selection: String =
                SaleEntry._ID + " = ?"
            val selectionArgs = arrayOf(
                String.format(
                    Locale.US,
                    "%d",
                    id
                )
            )

            val cursor = db.query(
                SaleEntry.TABLE_NAME,  // The table to query
                null,  // The array of columns to return (pass null to get all)
                selection,  // The columns for the WHERE clause
                selectionArgs,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null,  // Sort order
                null
            )

            var sale: Sale? = null

            // Only the first row is read; for a primary-key match there is no second row.
            if (cursor.moveToNext()) {
                sale = Sale(cursor)
            }

            cursor.close()

            return sale
        }
        /**
         * Wraps the SQLiteDatabase overload with its own open and close.
         */
        fun getSalesInInterval(context: Context,from: Int,to: Int): List<Sale> {
            val dbHelper = DB(context)
            val db = dbHelper.writableDatabase
            val sales = getSalesInInterval(db,from,to)
            db.close()
            return sales
        }

        /**
         * Returns full sales whose date_time lies in the half-open range [from, to), newest first.
         * For example, from 1000 and to 2000 include 1000 and 1999 but not 2000. Adjacent
         * intervals therefore never count the same sale twice.
         */
        fun getSalesInInterval(
            db: SQLiteDatabase,
            from: Int,
            to: Int
        ): List<Sale> {

            val response: MutableList<Sale> =
                ArrayList()

            val selection: String =
                SaleEntry.COLUMN_NAME_DATE_TIME +
                        " >= ? AND " +
                        SaleEntry.COLUMN_NAME_DATE_TIME + " < ?"
            // Bounds are passed as strings. Because date_time has INTEGER affinity, SQLite
            // converts the text arguments to numbers before comparing, so the comparison stays
            // numeric.
            val selectionArgs = arrayOf<String>(
                String.format(
                    Locale.US,
                    "%d",
                    from
                ), String.format(
                    Locale.US,
                    "%d",
                    to
                )
            )

            val cursor = db.query(
                SaleEntry.TABLE_NAME,  // The table to query
                null,  // The array of columns to return (pass null to get all)
                selection,  // The columns for the WHERE clause
                selectionArgs,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                SaleEntry.COLUMN_NAME_DATE_TIME + " DESC",  // Sort order
                null
            )

            while (cursor.moveToNext()) {
                response.add(Sale(cursor))
            }

            cursor.close()

            return response
        }

        /**
         * Opens its own database, delegates and closes it afterwards.
         */
        fun getSalesWithOrderNo(context: Context,orderNo: String): List<Sale> {
            val dbHelper = DB(context)
            val db = dbHelper.writableDatabase
            val sales =  getSalesWithOrderNo(db, orderNo)
            db.close()
            return sales
        }

        /**
         * Returns every sale whose order_no equals orderNo exactly, possibly several rows. No
         * ORDER BY is given, so row order is whatever SQLite returns.
         */
        fun getSalesWithOrderNo(
            db: SQLiteDatabase,
            orderNo: String
        ): List<Sale> {

            val response: MutableList<Sale> =
                ArrayList()

            val selection: String =
                SaleEntry.COLUMN_NAME_ORDER_NO + " = ?"
            val selectionArgs = arrayOf(orderNo)

            val cursor = db.query(
                SaleEntry.TABLE_NAME,  // The table to query
                null,  // The array of columns to return (pass null to get all)
                selection,  // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null,  // Sort order
                null
            )

            while (cursor.moveToNext()) {
                response.add(Sale(cursor))
            }

            cursor.close()

            return response
        }

        // Start and end of the given day, in epoch seconds
        private fun getStartEndOfTheDay(date: Date): Pair<Int, Int> {
            // Calendar.getInstance uses the device's default time zone, so the start is local
            // midnight of the day that contains date.
            val calendar = Calendar.getInstance()
            calendar.time = date
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0

            // Converts milliseconds to whole epoch seconds, the unit used for date_time.
            val start = (calendar.time.time / 1000).toInt()
            // End is always start plus 86400 seconds. Callers use it as an exclusive bound, so a
            // sale at start + 86400 belongs to the next range.
            val end = start + 86400

            return Pair(start, end)
        }

        /**
         * Returns one page of sales whose date_time falls in the day that holds date, newest
         * first. Callers move through pages by raising offset in steps of count.
         */
        fun getRecentSales(
            db: SQLiteDatabase,
            count: Int,
            offset: Int,
            date: Date
        ): List<Sale> {
            val sales: MutableList<Sale> =
                ArrayList()
            val startEndOfTheDay = getStartEndOfTheDay(date)

            // The two conditions give the same half-open [start, end) range as getSalesInInterval.
            var selection: String? =
                "${SaleEntry.COLUMN_NAME_DATE_TIME} >= ? AND "
            selection += "${SaleEntry.COLUMN_NAME_DATE_TIME} < ?"

            val selectionArgs: Array<String?> = arrayOfNulls<String>(2)
            selectionArgs[0] = String.format(Locale.US, "%d", startEndOfTheDay.first)
            selectionArgs[1] = String.format(Locale.US, "%d", startEndOfTheDay.second)

            // SQLite reads the "a,b" LIMIT form as offset a, then row count b. For example, offset
            // 20 and count 10 give "20,10", which returns the 21st to 30th newest sales of that
            // day.
            val limitStr: String = String.format(Locale.US, "%d,%d", offset, count)

            val cursor = db.query(
                SaleEntry.TABLE_NAME,  // The table to query
                null,  // The array of columns to return (pass null to get all)
                selection,  // The columns for the WHERE clause
                selectionArgs,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                SaleEntry.COLUMN_NAME_DATE_TIME + " DESC",  // Sort order
                limitStr
            )

            while (cursor.moveToNext()) {
                sales.add(Sale(cursor))
            }

            cursor.close()

            return sales
        }

        /**
         * Returns every row in the table with no WHERE clause, sorted by product id ascending.
         * Rows with the same product come back in an order SQLite does not fix.
         */
        fun getSalesByProduct(db: SQLiteDatabase,date: Date): List<Sale> {

            val response: MutableList<Sale> =
                ArrayList()

            val cursor = db.query(
                SaleEntry.TABLE_NAME,  // The table to query
                null,  // The array of columns to return (pass null to get all)
                null,  // The columns for the WHERE clause
                null,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                SaleEntry.COLUMN_NAME_PRODUCT + " ASC",  // Sort order
                null
            )

            while (cursor.moveToNext()) {
                response.add(Sale(cursor))
            }

            cursor.close()

            return response
        }

        /**
         * Returns every row in the table, sorted by customer id ascending. Order within one
         * customer is not fixed.
         */
        fun getSalesByCustomer(db: SQLiteDatabase,date: Date): List<Sale> {

            val response: MutableList<Sale> =
                ArrayList()

            val cursor = db.query(
                SaleEntry.TABLE_NAME,  // The table to query
                null,  // The array of columns to return (pass null to get all)
                null,  // The columns for the WHERE clause
                null,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                SaleEntry.COLUMN_NAME_CUSTOMER + " ASC",  // Sort order
                null
            )

            while (cursor.moveToNext()) {
                response.add(Sale(cursor))
            }

            cursor.close()

            return response
        }

        /**
         * Returns the _id of rows whose id_online is exactly -1, the value a Sale has until an
         * online id is set. Example: rows with id_online -1, 5 and -1 give two ids. A row holding
         * some other negative value is not matched here, although isOnline would also report it as
         * false.
         */
        fun getOfflineSaleIds(db: SQLiteDatabase): List<Int> {
            val offlineSales = ArrayList<Int>()

            val projection = arrayOf<String?>(
                SaleEntry._ID
            )

            val cursor = db.query(
                SaleEntry.TABLE_NAME,  // The table to query
                projection,  // The array of columns to return (pass null to get all)
                SaleEntry.COLUMN_NAME_ID_ONLINE + " = ?",  // Only the sales with no online id
                arrayOf(String.format(Locale.US, "%d", -1)),  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null,  // Sort order
                null
            )

            while (cursor.moveToNext()) {
                offlineSales.add(cursor.getInt(cursor.getColumnIndexOrThrow(SaleEntry._ID)))
            }

            cursor.close()

            return offlineSales
        }

        /**
         * Counts all rows through cursor.count on an _id-only query; an empty table gives 0.
         */
        fun getAmountOfSales(db: SQLiteDatabase): Int {
            var amount = 0

            val projection = arrayOf<String?>(
                SaleEntry._ID
            )

            val cursor = db.query(
                SaleEntry.TABLE_NAME,  // The table to query
                projection,  // The array of columns to return (pass null to get all)
                null,  // The columns for the WHERE clause
                null,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null,  // Sort order
                null
            )

            amount = cursor.count

            cursor.close()

            return amount
        }

        /**
         * Returns every _id in the table, with no defined order.
         */
        fun getAllSaleIds(db: SQLiteDatabase): List<Int> {
            val saleIds = ArrayList<Int>()

            val projection = arrayOf<String?>(
                SaleEntry._ID
            )

            val cursor = db.query(
                SaleEntry.TABLE_NAME,  // The table to query
                projection,  // The array of columns to return (pass null to get all)
                null,  // The columns for the WHERE clause
                null,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null,  // Sort order
                null
            )

            while (cursor.moveToNext()) {
                saleIds.add(cursor.getInt(cursor.getColumnIndexOrThrow(SaleEntry._ID)))
            }

            cursor.close()

            return saleIds
        }

        /**
         * Returns the first row whose id_online equals idOnline, or null. The schema does not make
         * id_online unique, so when several rows share a value only one is returned. Passing -1
         * returns one of the offline sales.
         */
        fun getSaleWithIdOnline(db: SQLiteDatabase,idOnline: Int): Sale? {
            var sale: Sale? = null

            val selection: String =
                SaleEntry.COLUMN_NAME_ID_ONLINE + " = ?"
            val selectionArgs = arrayOf<String>(
                String.format(
                    Locale.US,
                    "%d",
                    idOnline
                )
            )

            val cursor = db.query(
                SaleEntry.TABLE_NAME,  // The table to query
                null,  // The array of columns to return (pass null to get all)
                selection,  // The columns for the WHERE clause
                selectionArgs,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null,  // Sort order
                null
            )

            // If more rows match, they are ignored and the cursor is closed right after.
            if (cursor.moveToNext()) {
                sale = Sale(cursor)
            }

            cursor.close()

            return sale
        }
    }
}
