/*
 * SQLite helper for DailySalesRecord.db, which holds Sales, Customers and Products tables.
 * onCreate builds the three tables. alter adds columns that older table layouts lack, reading each
 * table's column list from a SELECT before each ALTER. ScanCodes looks up a product name by
 * barcode and keeps the answer in the result field, which getResult and setResult also reach.
 */
package com.syvovel.dailysalesrecord.data

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DB : SQLiteOpenHelper {
    private var result: String? = null

    constructor(context: Context) : super(
        context,
        DATABASE_NAME,
        null,
        DATABASE_VERSION
    ) {}


    constructor(
        context: Context,
        name: String,
        factory: SQLiteDatabase.CursorFactory,
        version: Int
    ) : super(context, name, factory, version) {
    }

    constructor(
        context: Context,
        name: String,
        factory: SQLiteDatabase.CursorFactory,
        version: Int,
        errorHandler: DatabaseErrorHandler
    ) : super(context, name, factory, version, errorHandler) {
    }
    /**
     * Returns product_name for the last row whose barcode matches, or null with no match.
     */
    fun ScanCodes(scanCode:String):String? {
        val db = this.writableDatabase
        // Reset so that a miss returns null instead of the previous scan's name.
        this.result = null
        val cursor = db.rawQuery("SELECT * FROM Products "+" WHERE"+
                " barcode=?", arrayOf(scanCode))
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast == false) {
                this.result=cursor.getString(cursor.getColumnIndex("product_name"))
                cursor.moveToNext()
            }
        }
        cursor.close()
        return this.result
    }

    public fun alter() {
        val db = this.writableDatabase
        // Only the column list matters here: getColumnIndex returns -1 for a column the table
        // lacks, and that triggers the ALTER.
        var cursor = db.rawQuery("SELECT * FROM Customers", null)
        var column = cursor.getColumnIndex("notes")
        if (column < 0) {
            db.execSQL(
                "ALTER TABLE Customers" +
                        " ADD COLUMN notes" + " TEXT DEFAULT \"\""
            )
        }
        column = cursor.getColumnIndex("barcode")
        if (column < 0) {
            db.execSQL(
                "ALTER TABLE Customers" +
                        " ADD COLUMN barcode" + " TEXT DEFAULT \"\""
            )
        }

        cursor.close()

        // Each table needs its own cursor, since a cursor only lists the columns of the table it
        // selected.
        cursor = db.rawQuery("SELECT * FROM Products", null)
        column = cursor.getColumnIndex("notes")
        if (column < 0) {
            db.execSQL(
                "ALTER TABLE Products" +
                        " ADD COLUMN notes" + " TEXT DEFAULT \"\""
            )
        }
        column = cursor.getColumnIndex("barcode")
        if (column < 0) {
            db.execSQL(
                "ALTER TABLE Products" +
                        " ADD COLUMN barcode" + " TEXT DEFAULT \"\""
            )
        }

        cursor.close()
        cursor = db.rawQuery("SELECT * FROM Sales", null)
        column = cursor.getColumnIndex("status")
        if (column < 0) {
            db.execSQL(
                "ALTER TABLE Sales" +
                        " ADD COLUMN status" + " TEXT DEFAULT \"\""
            )
        }

        cursor.close()
        cursor = db.rawQuery("SELECT * FROM Products", null)
        column = cursor.getColumnIndex("category")
        if (column < 0) {
            db.execSQL(
                "ALTER TABLE Products" +
                        " ADD COLUMN category" + " TEXT DEFAULT \"\""
            )
        }

        cursor.close()
    }

    internal fun getResult():String? {
        return result
    }

    internal fun setResult( result:String?) {
        this.result=result
    }

    /**
     * SQLiteOpenHelper calls this only when the database does not exist yet, and it creates the
     * Sale, Customer and Product tables in that order.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(Sale.SQL_CREATE_ENTRIES)
        db.execSQL(Customer.SQL_CREATE_ENTRIES)
        db.execSQL(Product.SQL_CREATE_ENTRIES)
    }

    /**
     * Leaves the schema untouched on a version change; the column additions in alter don't depend
     * on the version number.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    /**
     * Routed to onUpgrade, so a downgrade also leaves the tables as they are; the base class would
     * otherwise throw on a downgrade.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    companion object {
        /**
         * Passed to SQLiteOpenHelper; raising it makes onUpgrade run on existing databases.
         */
        val DATABASE_VERSION = 1
        val DATABASE_NAME = "DailySalesRecord.db"
    }
}
