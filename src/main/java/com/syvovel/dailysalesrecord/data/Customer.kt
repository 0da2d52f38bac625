/*
 * Maps a customer record to rows of a local SQLite table, to JSON objects and to photo files, and
 * runs the queries that load customers back. Each Context overload opens a writable database from
 * DB(context), hands it to the SQLiteDatabase overload and closes it afterwards, so callers that
 * already hold a database can batch work without reopening it. A record is built from a cursor
 * row, a JSON object or plain values, then written back with save or removed with delete. The
 * balance is never stored: both the cursor and JSON constructors copy it from amountPaid, and the
 * debit query filters on it in memory.
 */
package com.syvovel.dailysalesrecord.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.BaseColumns
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * An id of -1 marks a record not yet inserted, which save checks; an idOnline of -1 marks a record
 * with no online id, which both isOnline and getOfflineCustomerIds rely on.
 */
data class Customer(var id: Int = -1, var idOnline: Int = -1, var customerName: String = "",
                    var contactNo: String = "", var gender: String = "", var email: String = "",
                    var mailingAddress: String = "", var notes: String = "",
                    var amountPaid: Double = 0.0, var advancePaid: Boolean = false,
                    var balance: Double = 0.0, var updateTime: Int = 0) {
    /**
     * Holds the table and column names shared by the constructors, the queries and the CREATE
     * statement, so renaming a column here changes every use at once.
     */
    private class CustomerEntry : BaseColumns {
        companion object {
            const val TABLE_NAME = "Customers"
            // Column names.
            const val _ID = BaseColumns._ID
            const val COLUMN_NAME_ID_ONLINE = "id_online"
            const val COLUMN_NAME_CUSTOMER_NAME = "customer_name"
            const val COLUMN_NAME_CONTACT_NO = "contact_no"
            const val COLUMN_NAME_GENDER = "gender"
            const val COLUMN_NAME_EMAIL = "email"
            const val COLUMN_NAME_AMOUNT_PAID = "amount_paid"
            const val COLUMN_NAME_ADVANCE_PAID = "advance_paid"
            const val COLUMN_NAME_PHOTO = "photo"
            const val COLUMN_NAME_UPDATE_TIME = "update_time"
            const val COLUMN_NAME_MAILING_ADDRESS = "mailing_address"
            const val COLUMN_NAME_NOTES = "notes"
            // Column types.
            const val TYPE_TEXT = "TEXT"
            const val TYPE_INT = "INTEGER"
            const val TYPE_REAL = "REAL"
            const val TYPE_BOOLEAN = "BOOLEAN"

            /**
             * Joins a name and a type with one space and appends ", " when comma is true, e.g.
             * ("notes", "TEXT", true) gives "notes TEXT, " and ("notes", "TEXT", false) gives
             * "notes TEXT". The last column must pass false so that the closing parenthesis
             * follows directly.
             */
            internal fun createField(fieldName: String, fieldType: String, comma: Boolean): String {
                var command: String = fieldName + " " + fieldType;
                if (comma) {
                    return "$command, ";
                } else {
                    return command;
                }
            }
        }
    }

    /**
     * Reads the cursor's current row, so the caller must have moved the cursor onto a row first.
     * Each column is looked up by name, and a column absent from the projection (index -1) keeps
     * its default value.
     */
    constructor (cursor: Cursor) : this() {
        // Parse the row data.
        var columnIndex: Int
        columnIndex = cursor.getColumnIndex(CustomerEntry._ID)
        if (columnIndex >= 0) {
            id = cursor.getInt(columnIndex)
        }
        columnIndex = cursor.getColumnIndex(CustomerEntry.COLUMN_NAME_ID_ONLINE)
        if (columnIndex >= 0) {
            idOnline = cursor.getInt(columnIndex)
        }
        columnIndex = cursor.getColumnIndex(CustomerEntry.COLUMN_NAME_CUSTOMER_NAME)
        if (columnIndex >= 0) {
            customerName = cursor.getString(columnIndex)
        }
        columnIndex = cursor.getColumnIndex(CustomerEntry.COLUMN_NAME_CONTACT_NO)
        if (columnIndex >= 0) {
            contactNo = cursor.getString(columnIndex)
        }
        columnIndex = cursor.getColumnIndex(CustomerEntry.COLUMN_NAME_GENDER)
        if (columnIndex >= 0) {
            gender = cursor.getString(columnIndex)
        }
        columnIndex = cursor.getColumnIndex(CustomerEntry.COLUMN_NAME_EMAIL)
        if (columnIndex >= 0) {
            email = cursor.getString(columnIndex)
        }
        columnIndex = cursor.getColumnIndex(CustomerEntry.COLUMN_NAME_AMOUNT_PAID)
        if (columnIndex >= 0) {
            amountPaid = cursor.getDouble(columnIndex)
        }
        // The balance starts out equal to the amount paid.
        balance = amountPaid
        // Any stored integer above zero counts as paid, e.g. 1 gives true and 0 gives false.
        columnIndex = cursor.getColumnIndex(CustomerEntry.COLUMN_NAME_ADVANCE_PAID)
        if (columnIndex >= 0) {
            advancePaid = cursor.getInt(columnIndex) > 0
        }
        columnIndex = cursor.getColumnIndex(CustomerEntry.COLUMN_NAME_UPDATE_TIME)
        if (columnIndex >= 0) {
            updateTime = cursor.getInt(columnIndex)
        }
        columnIndex = cursor.getColumnIndex(CustomerEntry.COLUMN_NAME_MAILING_ADDRESS)
        if (columnIndex >= 0) {
            mailingAddress = cursor.getString(columnIndex)
        }
        columnIndex = cursor.getColumnIndex(CustomerEntry.COLUMN_NAME_NOTES)
        if (columnIndex >= 0) {
            notes = cursor.getString(columnIndex)
        }
    }

    /**
     * Leaves id and idOnline at -1, so a later save inserts a new row. Unlike the other
     * constructors, the balance is taken as given here.
     */
    constructor (customerName: String, contactNo: String, gender: String, email: String,
                     amountPaid: Double, advancePaid: Boolean, balance: Double, updateTime: Int,
                    mailingAddress: String, notes: String): this() {
        this.customerName = customerName
        this.contactNo = contactNo
        this.gender = gender
        this.email = email
        this.amountPaid = amountPaid
        this.advancePaid = advancePaid
        this.balance = balance
        this.updateTime = updateTime
        this.mailingAddress = mailingAddress
        this.notes = notes
    }

    /**
     * Each key is read on its own, so a missing or wrongly typed key only prints a stack trace and
     * keeps that field's default. The other fields still load. The id comes from the literal key
     * "id", while every other key reuses a column name.
     */
    constructor (jsonObject: JSONObject): this() {
        try {
            id = jsonObject.getInt("id")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            idOnline = jsonObject.getInt(CustomerEntry.COLUMN_NAME_ID_ONLINE)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            customerName = jsonObject.getString(CustomerEntry.COLUMN_NAME_CUSTOMER_NAME)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            contactNo = jsonObject.getString(CustomerEntry.COLUMN_NAME_CONTACT_NO)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            gender = jsonObject.getString(CustomerEntry.COLUMN_NAME_GENDER)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            email = jsonObject.getString(CustomerEntry.COLUMN_NAME_EMAIL)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            amountPaid = jsonObject.getDouble(CustomerEntry.COLUMN_NAME_AMOUNT_PAID)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The balance starts out equal to the amount paid.
        balance = amountPaid
        try {
            // advance_paid must be numeric here. For example, 2 gives true, while a JSON boolean
            // makes getInt throw, which leaves the field false.
            advancePaid = jsonObject.getInt(CustomerEntry.COLUMN_NAME_ADVANCE_PAID) > 0
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            updateTime = jsonObject.getInt(CustomerEntry.COLUMN_NAME_UPDATE_TIME)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
        mailingAddress = jsonObject.getString(CustomerEntry.COLUMN_NAME_MAILING_ADDRESS)
    } catch (e: JSONException) {
        e.printStackTrace()
    }
        try {
            notes = jsonObject.getString(CustomerEntry.COLUMN_NAME_NOTES)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Opens its own database and closes it after the delete, so it must not be called while
     * another open connection is expected to stay in use.
     */
    fun delete(context: Context) {
        val sqLiteDatabase = DB(context).writableDatabase
        delete(sqLiteDatabase)
        sqLiteDatabase.close()
    }

    /**
     * Removes only the row whose _id matches. The id field, any idOnline and the photo files under
     * filesDir/customer are left untouched.
     */
    fun delete(db: SQLiteDatabase) {
        db.delete(CustomerEntry.TABLE_NAME, "${CustomerEntry._ID} = ?",
                  arrayOf(String.format(Locale.US, "%d", id)))
    }

    /**
     * Any non-negative idOnline counts, e.g. 0 gives true and -1 gives false.
     */
    val isOnline: Boolean
        get() = idOnline >= 0

    /**
     * BitmapFactory.decodeFile returns null when the file at getPhotoPath is missing or cannot be
     * decoded.
     */
    fun getPhotoImage(context: Context): Bitmap? {
        return BitmapFactory.decodeFile(getPhotoPath(context))
    }

    /**
     * For id 7 this gives filesDir/customer/7.jpg. Locale.US keeps the digits ASCII whatever the
     * device locale is.
     */
    fun getPhotoPath(context: Context): String {
        return File(File(context.filesDir, "customer"), String.format(Locale.US, "%d.jpg", id)).absolutePath
    }

    /**
     * Reads filesDir/customer/<id>.txt and joins its lines without separators before parsing them
     * as an Int, e.g. "42" followed by a newline gives 42. A missing file raises
     * FileNotFoundException, which is an IOException, and non-numeric text fails toIntOrNull. Both
     * cases end in -1.
     */
    fun getPhotoTimestamp(context: Context): Int {
        val file = File(File(context.filesDir, "customer"), String.format(Locale.US, "%d.txt", id))
        try {
            val fis = FileInputStream(file)
            val isr = InputStreamReader(fis)
            val bufferedReader = BufferedReader(isr)
            val sb = StringBuilder()
            var line = bufferedReader.readLine()
            while (line != null) {
                sb.append(line)
                line = bufferedReader.readLine()
            }
            fis.close()
            return sb.toString().toIntOrNull() ?: -1
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Could not find the timestamp.
        return -1
    }

    /**
     * Opens a database, saves through it and closes it. After an insert, the new row id is left in
     * the id field.
     */
    fun save(context: Context) {
        val db = DB(context).writableDatabase
        save(db)
        db.close()
    }

    /**
     * The _id and the balance are never written. The table assigns _id, and the balance is always
     * rebuilt from amount_paid when the record is loaded.
     */
    fun save(db: SQLiteDatabase) {
        val values: ContentValues = ContentValues()
        values.put(CustomerEntry.COLUMN_NAME_CUSTOMER_NAME, customerName)
        values.put(CustomerEntry.COLUMN_NAME_CONTACT_NO, contactNo)
        values.put(CustomerEntry.COLUMN_NAME_GENDER, gender)
        values.put(CustomerEntry.COLUMN_NAME_EMAIL, email)
        values.put(CustomerEntry.COLUMN_NAME_AMOUNT_PAID, amountPaid)
        values.put(CustomerEntry.COLUMN_NAME_ADVANCE_PAID, advancePaid)
        values.put(CustomerEntry.COLUMN_NAME_ID_ONLINE, idOnline)
        values.put(CustomerEntry.COLUMN_NAME_UPDATE_TIME, updateTime)
        values.put(CustomerEntry.COLUMN_NAME_MAILING_ADDRESS, mailingAddress)
        values.put(CustomerEntry.COLUMN_NAME_NOTES, notes)
        // SQLiteDatabase.insert returns -1 on error, which puts id back to -1, so the next save
        // tries to insert again. An update whose id matches no row changes nothing.
        if (id < 0) {
            id = db.insert(CustomerEntry.TABLE_NAME, null, values).toInt()
        } else {
            db.update(CustomerEntry.TABLE_NAME, values, "${CustomerEntry._ID} = ?", arrayOf(String.format(Locale.US, "%d", id)))
        }
    }

    companion object {
        /**
         * advance_paid is built with comma false so that " NOT NULL DEFAULT 0, " can follow the
         * type, giving "advance_paid BOOLEAN NOT NULL DEFAULT 0, ". notes is the last column and
         * also passes false, so the closing parenthesis follows it directly.
         */
        internal val SQL_CREATE_ENTRIES =
                "CREATE TABLE ${CustomerEntry.TABLE_NAME} (" +
                        "${CustomerEntry._ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        CustomerEntry.createField(CustomerEntry.COLUMN_NAME_CUSTOMER_NAME, CustomerEntry.TYPE_TEXT, true) +
                        CustomerEntry.createField(CustomerEntry.COLUMN_NAME_CONTACT_NO, CustomerEntry.TYPE_TEXT, true) +
                        CustomerEntry.createField(CustomerEntry.COLUMN_NAME_GENDER, CustomerEntry.TYPE_TEXT, true) +
                        CustomerEntry.createField(CustomerEntry.COLUMN_NAME_EMAIL, CustomerEntry.TYPE_TEXT, true) +
                        CustomerEntry.createField(CustomerEntry.COLUMN_NAME_AMOUNT_PAID, CustomerEntry.TYPE_REAL, true) +
                        "${CustomerEntry.createField(CustomerEntry.COLUMN_NAME_ADVANCE_PAID, CustomerEntry.TYPE_BOOLEAN, false)} NOT NULL DEFAULT 0, " +
                        CustomerEntry.createField(CustomerEntry.COLUMN_NAME_PHOTO, CustomerEntry.TYPE_TEXT, true)+
                        CustomerEntry.createField(CustomerEntry.COLUMN_NAME_ID_ONLINE, CustomerEntry.TYPE_INT, true) +
                        CustomerEntry.createField(CustomerEntry.COLUMN_NAME_UPDATE_TIME, CustomerEntry.TYPE_INT, true) +
                        CustomerEntry.createField(CustomerEntry.COLUMN_NAME_MAILING_ADDRESS, CustomerEntry.TYPE_TEXT, true) +
                        CustomerEntry.createField(CustomerEntry.COLUMN_NAME_NOTES, CustomerEntry.TYPE_TEXT, false) +
                ")"

        internal val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS ${CustomerEntry.TABLE_NAME}"

        /**
         * Reads every row in the order the database returns it. No ORDER BY is given, so callers
         * must not depend on any ordering.
         */
        fun getAllCustomerIds(db: SQLiteDatabase): List<Int> {
            val customerIds: ArrayList<Int> = ArrayList()
            val cursor: Cursor = db.query(CustomerEntry.TABLE_NAME, null, null, null, null, null, null, null)
            while (cursor.moveToNext()) {
                val columnIndex: Int = cursor.getColumnIndex(CustomerEntry._ID)
                if (columnIndex >= 0) {
                    customerIds.add(cursor.getInt(columnIndex))
                }
            }
            cursor.close()
            return customerIds
        }

        /**
         * Fetches only the _id column and uses the cursor's row count, so the result is the total
         * number of rows.
         */
        fun getAmountOfCustomers(db: SQLiteDatabase): Int {
            var amount: Int = 0
            val cursor: Cursor = db.query(CustomerEntry.TABLE_NAME, arrayOf(CustomerEntry._ID), null, null, null, null, null, null)
            amount = cursor.getCount()
            cursor.close()
            return amount
        }

        fun getCustomerWithId(context: Context, id: Int): Customer? {
            val db = DB(context).writableDatabase
            val customer: Customer? = getCustomerWithId(db, id)
            db.close()
            return customer
        }

        /**
         * Returns the first matching row, or null when none matches. _id is the primary key, so at
         * most one row can match.
         */
        fun getCustomerWithId(db: SQLiteDatabase, id: Int): Customer? {
            var customer: Customer? = null
            val cursor: Cursor = db.query(CustomerEntry.TABLE_NAME, null, "${CustomerEntry._ID} = ?", arrayOf(String.format(Locale.US, "%d", id)), null, null, null, null)
            if (cursor.moveToNext()) {
                customer = Customer(cursor)
            }
            cursor.close()
            return customer
        }

        /**
         * Several rows can share an idOnline, in particular -1 for every offline record, and in
         * that case only the first row the database returns is loaded.
         */
        fun getCustomerWithIdOnline(db: SQLiteDatabase, idOnline: Int): Customer? {
            var customer: Customer? = null
            val cursor: Cursor = db.query(CustomerEntry.TABLE_NAME, null, "${CustomerEntry.COLUMN_NAME_ID_ONLINE} = ?", arrayOf(String.format(Locale.US, "%d", idOnline)), null, null, null, null)
            if (cursor.moveToNext()) {
                customer = Customer(cursor)
            }
            cursor.close()
            return customer
        }

        /**
         * Opens a database, collects the customers from it and closes it. The list holds fully
         * built Customer objects, so nothing refers to the database after it is closed.
         */
        fun getCustomers(context: Context): List<Customer> {
            var customer: List<Customer>? = null
            val db = DB(context).writableDatabase
            customer = getCustomers(db)
            db.close()
            return customer
        }

        fun getCustomers(db: SQLiteDatabase): List<Customer> {
            val customers: ArrayList<Customer> = ArrayList()
            val cursor: Cursor = db.query(CustomerEntry.TABLE_NAME, null, null, null, null, null, null, null)
            while (cursor.moveToNext()) {
                customers.add(Customer(cursor))
            }
            cursor.close()
            return customers
        }

        fun getCustomersByCredit(context: Context): List<Customer> {
            var customers: List<Customer>? = null
            val db = DB(context).writableDatabase
            customers = getCustomersByCredit(db)
            db.close()
            return customers
        }

        /**
         * Keeps rows whose amount_paid is below zero and sorts them descending, so the values
         * nearest zero come first, e.g. -5, then -20, then -80.
         */
        fun getCustomersByCredit(db: SQLiteDatabase): List<Customer> {
            val customers: ArrayList<Customer> = ArrayList()
            val cursor: Cursor = db.query(CustomerEntry.TABLE_NAME, null, "${CustomerEntry.COLUMN_NAME_AMOUNT_PAID} < ?", arrayOf("0"), null, null, "${CustomerEntry.COLUMN_NAME_AMOUNT_PAID} DESC", null)
            while (cursor.moveToNext()) {
                customers.add(Customer(cursor))
            }
            cursor.close()
            return customers
        }

        fun getCustomersByDebit(context: Context): List<Customer> {
            var customers: List<Customer>? = null
            val db = DB(context).writableDatabase
            customers = getCustomersByDebit(db)
            db.close()
            return customers
        }

        /**
         * The cursor constructor makes balance equal to amountPaid, so this keeps only rows with
         * amountPaid above zero. With amounts -3, 0, 4 and 9, the result holds 4 and 9 in that
         * order.
         */
        fun getCustomersByDebit(db: SQLiteDatabase): List<Customer> {
            val customers: ArrayList<Customer> = ArrayList()
            // The balance is not a column, so retrieve all customers and filter them here.
            val cursor: Cursor = db.query(CustomerEntry.TABLE_NAME, null, null, null, null, null, "${CustomerEntry.COLUMN_NAME_AMOUNT_PAID} ASC", null)
            while (cursor.moveToNext()) {
                val customer: Customer = Customer(cursor)
                if (customer.balance > 0) {
                    // Indebted.
                    customers.add(customer)
                }
            }
            cursor.close()
            return customers
        }

        fun getCustomersByName(context: Context): List<Customer> {
            var customers: List<Customer>? = null
            val db = DB(context).writableDatabase
            customers = getCustomersByName(db)
            db.close()
            return customers
        }

        /**
         * SQLite's default BINARY collation compares bytes, so all upper-case names sort before
         * lower-case ones, e.g. "Zed" comes before "amy".
         */
        fun getCustomersByName(db: SQLiteDatabase): List<Customer> {
            val customers: ArrayList<Customer> = ArrayList()
            val cursor: Cursor = db.query(CustomerEntry.TABLE_NAME, null, null, null, null, null, "${CustomerEntry.COLUMN_NAME_CUSTOMER_NAME} ASC", null)
            while (cursor.moveToNext()) {
                customers.add(Customer(cursor))
            }
            cursor.close()
            return customers
        }

        /**
         * Matches rows whose id_online equals -1. save always writes idOnline, so this covers
         * every record saved before it received an online id.
         */
        fun getOfflineCustomerIds(db: SQLiteDatabase): List<Int> {
            val customerIds: ArrayList<Int> = ArrayList()
            val cursor: Cursor = db.query(CustomerEntry.TABLE_NAME, arrayOf(CustomerEntry._ID), "${CustomerEntry.COLUMN_NAME_ID_ONLINE} = ?", arrayOf(String.format(Locale.US, "%d", -1)), null, null, null, null)
            while (cursor.moveToNext()) {
                val columnIndex: Int = cursor.getColumnIndex(CustomerEntry._ID)
                if (columnIndex >= 0) {
                    customerIds.add(cursor.getInt(columnIndex))
                }
            }
            cursor.close()
            return customerIds
        }
    }
}
