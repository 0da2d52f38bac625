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
 * Represents a product that can be sold.
 *
 * The attributes stored are product name, quantity type, SKU number, product
 * type, product category, quantity amount, currency, original price, selling
 * price, notes, barcode, category, the profit calculation flag, the ID
 * assigned by the server, and the time of the last update.
 */
@Suppress("EnumEntryName")
data class Product constructor(
    /**
     * Unique ID assigned to the product.
     */
    var id: Int = -1,
    /**
     * ID provided by the server.
     */
    var idOnline: Int = -1,
    /**
     * Name of the product.
     */
    var productName: String = "",
    /**
     * Unit of measurement used to measure the quantity of the product (i.e.
     * kilograms, litres, etc).
     */
    var quantityType: String = "",
    /**
     * Amount of product available.
     */
    var quantity: Double = 0.0,
    /**
     * Currency in which the monetary amounts of the product (i.e. the price)
     * are in.
     */
    var currency: String = "",
    /**
     * SKU number of the product.
     */
    var sku: String = "",
    /**
     * Product class/type identifier.
     */
    var productType: String = "",
    /**
     * Category in which the product belongs in.
     */
    var productCategory: String = "",
    /**
     * Notes regarding the product.
     */
    var notes: String = "",
    /**
     * Barcode of the product.
     */
    var barcode: String = "",
    /**
     * Original price of the product.
     */
    var actualPrice: Double = 0.0,
    /**
     * Selling price of the product (before any discounts).
     */
    var sellingPrice: Double = 0.0,
    /**
     * Category in which this product belongs in.
     */
    var category: String = "",
    /**
     * Flag to indicate whether the profit is automatically calculated.
     */
    var autoCalculateProfit: Boolean = false,
    /**
     * Update time reported by the server.
     */
    var updateTime: Int = 0
) {

    /**
     * Represents a SQLite database table entry of a product.
     */
    @Suppress("ConstPropertyName")
    private class ProductEntry : BaseColumns
    {
        companion object {
            /**
             * Primary key field name.
             */
            const val _ID = BaseColumns._ID
            /**
             * Table name.
             */
            const val TABLE_NAME = "Products"
            /**
             * Product name field.
             */
            const val COLUMN_NAME_PRODUCT_NAME = "product_name"
            /**
             * Quantity type field.
             */
            const val COLUMN_NAME_QUANTITY_TYPE = "quantity_type"
            /**
             * sku number field.
             */
            const val COLUMN_NAME_SKU_NUM = "sku_num"
            /**
             * Product type field.
             */
            const val COLUMN_NAME_PRODUCT_TYPE = "product_type"
            /**
             * Barcode field.
             */
            const val COLUMN_NAME_BARCODE = "barcode"
            /**
             * Product category field.
             */
            const val COLUMN_NAME_PRODUCT_CATEGORY = "product_category"
            /**
             * Quantity amount field.
             */
            const val COLUMN_NAME_QUANTITY = "quantity"
            /**
             * Currency field.
             */
            const val COLUMN_NAME_CURRENCY = "currency"
            /**
             * Original price field.
             */
            const val COLUMN_NAME_ACTUAL_PRICE = "actual_price"
            /**
             * Selling price field.
             */
            const val COLUMN_NAME_SELLING_PRICE = "selling_price"
            /**
             * Flag to indicate whether profit is automatically calculated field.
             */
            const val COLUMN_NAME_AUTO_CALCULATE_PROFIT = "auto_calculate_profit"
            /**
             * Image file name field.
             */
            const val COLUMN_NAME_PHOTO = "photo"
            /**
             * ID provided by the server field.
             */
            const val COLUMN_NAME_ID_ONLINE = "id_online"
            /**
             * Update time reported field.
             */
            const val COLUMN_NAME_UPDATE_TIME = "update_time"
            /**
             * Notes field.
             */
            const val COLUMN_NAME_NOTES = "notes"
            /**
             * Product category field.
             */
            const val COLUMN_NAME_CATEGORY = "category"
            /**
             * Table field type for strings.
             */
            const val TYPE_TEXT = "TEXT"
            /**
             * Table field type for integers.
             */
            const val TYPE_INT = "INTEGER"
            /**
             * Table field type for real numbers.
             */
            const val TYPE_REAL = "REAL"
            /**
             * Table field type for booleans.
             */
            const val TYPE_BOOLEAN = "BOOLEAN"

            /**
             * Generates a table field creation string.
             *
             * @param fieldName Table field name
             * @param fieldType Table field type
             * @param comma Comma character flag
             * @return Field creation query
             */
            internal fun createField(fieldName: String, fieldType: String, comma: Boolean): String {
                // Produces "name TYPE", with ", " appended when comma is true so the next field
                // can follow directly.
                val query = "$fieldName $fieldType"
                return if (comma) "$query, " else query
            }
        }
    }

    /**
     * Constructor which sets the essential fields.
     *
     * @param productName Product name
     * @param quantityType Quantity type header
     * @param skuNum SKU number
     * @param productType Product type
     * @param productCategory Product category type
     * @param quantity Quantity amount
     * @param currency Currency header
     * @param actualPrice Original price
     * @param sellingPrice Selling price
     * @param autoCalc Flag to indicate whether profit is automatically calculated
     * @param updateTime Last update time on the server
     * @param notes Notes
     * @param barcode Barcode
     * @param category Product category
     *
     * @see [com.syvovel.dailysalesrecord.data.Product] constructor.
     */
    @Suppress("SpellCheckingInspection")
    constructor(
        productName: String,
        quantityType: String,
        skuNum: String,
        productType: String,
        productCategory: String,
        quantity: Double,
        currency: String,
        actualPrice: Double,
        sellingPrice: Double,
        autoCalc: Boolean,
        updateTime: Int,
        notes: String,
        barcode: String,
        category: String
    ) : this() {
        // Leaves id and idOnline at -1, so the product is new locally and unknown to the server
        // until saved or synced.
        this.productName = productName
        this.quantityType = quantityType
        this.sku = skuNum
        this.productType = productType
        this.productCategory = productCategory
        this.quantity = quantity
        this.currency = currency
        this.actualPrice = actualPrice
        this.sellingPrice = sellingPrice
        this.autoCalculateProfit = autoCalc
        this.updateTime = updateTime
        this.notes = notes
        this.barcode = barcode
        this.category = category
    }

    /**
     * Constructor to fill the product object using data from a JSONObject.
     *
     * @param jsonObject JSONObject in which the product data is stored in.
     */
    @Suppress("SpellCheckingInspection")
    constructor(jsonObject: JSONObject) : this() {
        // Each field is read in its own try so that one missing or mistyped key leaves only that
        // field at its default and the remaining fields are still read.
        try {
            // A missing "id" keeps -1, so a later save inserts the product as a new row rather
            // than updating one.
            id = jsonObject.getInt("id")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            idOnline = jsonObject.getInt("id_online")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            productName = jsonObject.getString("product_name")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            quantityType = jsonObject.getString("quantity_type")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            sku = jsonObject.getString("sku_num")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            productType = jsonObject.getString("product_type")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            productCategory = jsonObject.getString("product_category")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            quantity = jsonObject.getDouble("quantity")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            currency = jsonObject.getString("currency")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            actualPrice = jsonObject.getDouble("actual_price")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            sellingPrice = jsonObject.getDouble("selling_price")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            // The server sends this flag as a number; any positive value means true and zero or a
            // negative value means false.
            autoCalculateProfit = jsonObject.getInt("auto_calculate_profit") > 0
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            updateTime = jsonObject.getInt("update_time")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            notes = jsonObject.getString("notes")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            barcode = jsonObject.getString("barcode")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            category = jsonObject.getString("category")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Cursor constructor. Initializes the member variables based on the
     * information provided by the cursor. If any column is not found, the
     * default value shall be used.
     *
     * @param cursor Cursor of the product to read the data from.
     */
    constructor(cursor: Cursor) : this()
    {
        // getColumnIndex returns -1 for a column absent from the cursor, so queries with a narrow
        // projection still build a Product and the missing fields keep their defaults.
        val idIndex = cursor.getColumnIndex(ProductEntry._ID)
        if (idIndex >= 0) id = cursor.getInt(idIndex)

        val idOnlineIndex = cursor.getColumnIndex(ProductEntry.COLUMN_NAME_ID_ONLINE)
        if (idOnlineIndex >= 0) idOnline = cursor.getInt(idOnlineIndex)

        val productNameIndex = cursor.getColumnIndex(ProductEntry.COLUMN_NAME_PRODUCT_NAME)
        if (productNameIndex >= 0)
            // A NULL in a text column is returned as null and assigned to a non-null String
            // property; this relies on the platform type from Cursor not being checked at this
            // point.
            productName = cursor.getString(productNameIndex)

        val quantityTypeIndex = cursor.getColumnIndex(ProductEntry.COLUMN_NAME_QUANTITY_TYPE)
        if (quantityTypeIndex >=  0)
            quantityType = cursor.getString(quantityTypeIndex)

        val skuNumIndex = cursor.getColumnIndex(ProductEntry.COLUMN_NAME_SKU_NUM)
        if (skuNumIndex >= 0)
            sku = cursor.getString(skuNumIndex)

        val productTypeIndex = cursor.getColumnIndex(ProductEntry.COLUMN_NAME_PRODUCT_TYPE)
        if (productTypeIndex >= 0)
            productType = cursor.getString(productTypeIndex)

        val productCategoryIndex =  cursor.getColumnIndex(ProductEntry
            .COLUMN_NAME_PRODUCT_CATEGORY)
        if (productCategoryIndex >= 0)
            productCategory = cursor.getString(productCategoryIndex)

        val quantityIndex = cursor.getColumnIndex(ProductEntry.COLUMN_NAME_QUANTITY)
        if (quantityIndex >= 0)
            quantity = cursor.getDouble(quantityIndex)

        val currencyIndex = cursor.getColumnIndex(ProductEntry.COLUMN_NAME_CURRENCY)
        if (currencyIndex >= 0)
            currency = cursor.getString(currencyIndex)

        val actualPriceIndex = cursor.getColumnIndex(ProductEntry.COLUMN_NAME_ACTUAL_PRICE)
        if (actualPriceIndex >= 0)
            actualPrice = cursor.getDouble(actualPriceIndex)

        val sellingPriceIndex = cursor.getColumnIndex(ProductEntry.COLUMN_NAME_SELLING_PRICE)
        if (sellingPriceIndex >= 0)
            sellingPrice = cursor.getDouble(sellingPriceIndex)

        val autoCalculateProfitIndex = cursor.getColumnIndex(ProductEntry
            .COLUMN_NAME_AUTO_CALCULATE_PROFIT)
        if (autoCalculateProfitIndex >= 0)
            // The flag column is read as an integer, matching how ContentValues stores a Boolean
            // (1 or 0). A NULL in the column reads as 0 and gives false.
            autoCalculateProfit = cursor.getInt(autoCalculateProfitIndex) > 0

        val updateTimeIndex = cursor.getColumnIndex(ProductEntry.COLUMN_NAME_UPDATE_TIME)
        if (updateTimeIndex >= 0)
            updateTime = cursor.getInt(updateTimeIndex)

        val notesIndex = cursor.getColumnIndex(ProductEntry.COLUMN_NAME_NOTES)
        if (notesIndex >= 0)
            notes = cursor.getString(notesIndex)

        val barcodeIndex = cursor.getColumnIndex(ProductEntry.COLUMN_NAME_BARCODE)
        if (barcodeIndex >= 0)
            barcode = cursor.getString(barcodeIndex)

        val categoryIndex = cursor.getColumnIndex(ProductEntry.COLUMN_NAME_CATEGORY)
        if (categoryIndex >= 0)
            category = cursor.getString(categoryIndex)
    }

    /**
     * Flag that indicates whether the product is found online.
     *
     * @return true if id_online is non-negative. false otherwise.
     */
    fun isOnline(): Boolean {
        // Zero counts as online here; only the negative default marks a product the server has not
        // assigned.
        return idOnline >= 0
    }

    /**
     * Saves the product in the database file. The path chosen to store it in is
     * the default, determined by the Android OS.
     *
     * @param context Application context
     */
    fun save(context: Context) {
        val dbHelper = DB(context)
        val db = dbHelper.getWritableDatabase()
        save(db)
        // The database is opened and closed per call, so each context overload costs one open; use
        // the SQLiteDatabase overloads to batch work on one connection.
        db.close()
    }

    /**
     * Inserts the current product object into the database. If the product does
     * not have an assigned unique ID, it will be added as a new entry in the
     * database; otherwise the existing entry is updated.
     *
     * @param db Database in which the product is added into, or changed.
     */
    fun save(db: SQLiteDatabase) {
        val productValues = ContentValues().apply {
            put(ProductEntry.COLUMN_NAME_PRODUCT_NAME, productName)
            put(ProductEntry.COLUMN_NAME_QUANTITY_TYPE, quantityType)
            put(ProductEntry.COLUMN_NAME_SKU_NUM, sku)
            put(ProductEntry.COLUMN_NAME_PRODUCT_TYPE, productType)
            put(ProductEntry.COLUMN_NAME_PRODUCT_CATEGORY, productCategory)
            put(ProductEntry.COLUMN_NAME_QUANTITY, quantity)
            put(ProductEntry.COLUMN_NAME_CURRENCY, currency)
            put(ProductEntry.COLUMN_NAME_ACTUAL_PRICE, actualPrice)
            put(ProductEntry.COLUMN_NAME_SELLING_PRICE, sellingPrice)
            put(ProductEntry.COLUMN_NAME_AUTO_CALCULATE_PROFIT, autoCalculateProfit)
            // The photo column is not written here, so saving leaves any stored photo value as it
            // was on update and NULL on insert.
            put(ProductEntry.COLUMN_NAME_ID_ONLINE, idOnline)
            put(ProductEntry.COLUMN_NAME_UPDATE_TIME, updateTime)
            put(ProductEntry.COLUMN_NAME_NOTES, notes)
            put(ProductEntry.COLUMN_NAME_BARCODE, barcode)
            put(ProductEntry.COLUMN_NAME_CATEGORY, category)
        }

        // A negative id marks a product never stored, so it is inserted and takes the new row ID;
        // any other id updates the row with that ID. If insert fails it returns -1, so id stays
        // negative and the next save tries to insert again.
        if (id < 0) {
            val rowId = db.insert(ProductEntry.TABLE_NAME, null, productValues)
            // The row ID is a Long and is narrowed to Int here; every other lookup in this class
            // also uses Int IDs.
            id = rowId.toInt()
        }
        else {
            // The ID is passed as a bound argument rather than placed in the SQL text. Locale.US
            // keeps the digits ASCII whatever the device locale is.
            val productWhere = String.format(Locale.US, "%s = ?", ProductEntry._ID)
            db.update(ProductEntry.TABLE_NAME, productValues, productWhere, arrayOf
                (String.format(Locale.US, "%d", id)))
        }
    }

    /**
     * Removes the product data entry from the database. The path chosen to
     * remove the data from is the default, determined by the Android OS.
     *
     * @param context Application context.
     */
    fun delete(context: Context) {
        val dbHelper = DB(context)
        val db = dbHelper.getWritableDatabase()
        delete(db)
        db.close()
    }

    /**
     * Removes the product data entry from the database.
     *
     * @param db Database in which the product data is deleted from.
     */
    fun delete(db: SQLiteDatabase) {
        // Delete respective product entry.
        val deleteQuery = String.format(Locale.US, "%s = ?", ProductEntry._ID)
        // The product row is removed before its sales; the two deletes are not wrapped in a
        // transaction here, so a failure between them can leave sales for a product that no longer
        // exists.
        db.delete(ProductEntry.TABLE_NAME, deleteQuery,
            arrayOf(String.format(Locale.US, "%d", id)))

        // Also remove all sale entries associated with the product.
        Sale.deleteSalesForProduct(db, this.id)
    }

    /**
     * Returns the image associated with the product.
     *
     * @param context Application context.
     * @return Bitmap of the image associated with the product. null if there is
     * no image associated with the product.
     */
    fun getPhotoImage(context: Context): Bitmap? {
        // BitmapFactory returns null when the file is absent or cannot be decoded, which is the
        // null case callers see.
        return BitmapFactory.decodeFile(getPhotoPath(context))
    }

    /**
     * Returns the path to the file of the product's image.
     *
     * @param context Application context.
     * @return Path of the product's image file.
     */
    fun getPhotoPath(context: Context): String {
        val parentPath = File(context.filesDir, "product")
        // The image file is named by the local id, for example id 42 gives "product/42.jpg" under
        // the app's files directory. A product that has not been saved has id -1 and maps to
        // "-1.jpg".
        val name = String.format(Locale.US, "%d.jpg", id)
        val pathFile =  File(parentPath, name)
        return pathFile.absolutePath
    }

    /**
     * Returns the timestamp found in the photo timestamp file, otherwise returns
     * -1 if it could not be read.
     *
     * @param context Application context from which the storage path is
     * determined from.
     * @return Timestamp found in the file. -1 if it could not be read.
     */
    fun getPhotoTimestamp(context: Context): Int {
        // Open the photo timestamp file for reading.
        val parentDir = File(context.filesDir, "product")
        val fileName = String.format(Locale.US, "%d.txt", this.id)
        val inFile = File(parentDir, fileName)

        try {
            val inStream = FileInputStream(inFile)
            val inStreamReader = InputStreamReader(inStream)
            val inBufferedReader = BufferedReader(inStreamReader)
            var line: String? = null;
            val builder = StringBuilder()

            // Read and append the data to the string builder.
            line = inBufferedReader.readLine()
            while (line != null) {
                builder.append(line)
                line = inBufferedReader.readLine()
            }
            // Closing the innermost stream releases the file; the reader wrappers hold no other
            // resources.
            inStream.close()

            // Return the value.
            return builder.toString().toIntOrNull() ?: -1;
        } catch (ex: IOException) {
            // A missing or unreadable file is reported here and falls through to -1, so callers
            // can treat -1 as "no timestamp".
            ex.printStackTrace()
        }
        return -1
    }

    /**
     * Table schema and query helpers. Each context overload opens its own database, delegates to
     * the SQLiteDatabase overload and closes it.
     */
    companion object {
        /**
         * Query for creating the product table.
         */
        internal val SQL_CREATE_ENTRIES: String =
            "CREATE TABLE " + ProductEntry.TABLE_NAME + " (" +
                    ProductEntry._ID + " " + ProductEntry.TYPE_INT + " PRIMARY KEY AUTOINCREMENT NOT " +
                    "NULL," +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_PRODUCT_NAME, ProductEntry.TYPE_TEXT, true) +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_QUANTITY_TYPE, ProductEntry.TYPE_TEXT, true) +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_SKU_NUM, ProductEntry.TYPE_TEXT, true) +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_PRODUCT_TYPE, ProductEntry.TYPE_TEXT, true) +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_PRODUCT_CATEGORY, ProductEntry.TYPE_TEXT
                        , true) +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_QUANTITY, ProductEntry.TYPE_REAL, true) +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_CURRENCY, ProductEntry.TYPE_TEXT, true) +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_ACTUAL_PRICE, ProductEntry.TYPE_REAL, true) +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_SELLING_PRICE, ProductEntry.TYPE_REAL, true) +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_AUTO_CALCULATE_PROFIT, ProductEntry.TYPE_BOOLEAN
                        , false) + " NOT NULL DEFAULT 1, " +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_PHOTO, ProductEntry.TYPE_TEXT, true) +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_ID_ONLINE, ProductEntry.TYPE_INT, true) +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_UPDATE_TIME, ProductEntry.TYPE_INT, true) +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_NOTES, ProductEntry.TYPE_TEXT, true
                    ) +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_BARCODE, ProductEntry.TYPE_TEXT, true
                    ) +
                    ProductEntry.createField(
                        ProductEntry.COLUMN_NAME_CATEGORY, ProductEntry.TYPE_TEXT, false
                    ) + ")"

        /**
         * Query for deleting the product table.
         */
        internal val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + ProductEntry.TABLE_NAME


        /**
         * Returns a list of products in the database sorted by their registered
         * names in alphabetical ascending order.
         *
         * @param context Application context
         * @return Product objects
         */
        fun getProductsByNameAZ(context: Context): List<Product> {
            val dbHelper = DB(context)
            val db = dbHelper.getWritableDatabase()
            val list = getProductsByNameAZ(db)
            db.close()
            return list
        }

        /**
         * Returns a list of products in the database sorted by their registered
         * names in alphabetical ascending order.
         *
         * @param db Database in which the product data is read from
         * @return Product objects
         */
        fun getProductsByNameAZ(db: SQLiteDatabase): List<Product> {
            val list = mutableListOf<Product>()

            val projection = null
            val selection = null
            val selectionArgs = null
            // Sorting is by SQLite's default BINARY collation, so uppercase names come before
            // lowercase ones and the order is not locale aware.
            val sortOrder =  "${ProductEntry
                    .COLUMN_NAME_PRODUCT_NAME} ASC"
            val groupBy = null

            val cursor = db.query(ProductEntry.TABLE_NAME, projection, selection,
                selectionArgs, groupBy, null, sortOrder, null)

            while (cursor.moveToNext()) {
                val product = Product(cursor)
                list.add(product)
            }
            cursor.close()

            return list
        }

        /**
         * Returns a list of products in the database sorted by their registered
         * names in alphabetical descending order.
         *
         * @param context Application context
         * @return Product objects
         */
        fun getProductsByNameZA(context: Context): List<Product> {
            val dbHelper = DB(context)
            val db = dbHelper.getWritableDatabase()
            val list = getProductsByNameZA(db)
            db.close()
            return list
        }

        /**
         * Returns a list of products in the database sorted by their registered
         * names in alphabetical descending order.
         *
         * @param db Database in which the product data is read from
         * @return Product objects
         */
        fun getProductsByNameZA(db: SQLiteDatabase): List<Product> {
            val list = mutableListOf<Product>()

            val projection = null
            val selection = null
            val selectionArgs = null
            val sortOrder =  "${ProductEntry
                    .COLUMN_NAME_PRODUCT_NAME} DESC"
            val groupBy = null

            val cursor = db.query(ProductEntry.TABLE_NAME, projection, selection,
                selectionArgs, groupBy, null, sortOrder, null)

            while (cursor.moveToNext()) {
                val product = Product(cursor)
                list.add(product)
            }
            cursor.close()

            return list
        }

        /**
         * Returns a list of products in the database sorted by their registered
         * SKU numbers in alphabetical ascending order.
         *
         * @param context Application context
         * @return Product objects
         */
        fun getProductsBySKU(context: Context): List<Product> {
            val dbHelper = DB(context)
            val db = dbHelper.getWritableDatabase()
            val list = getProductsBySKU(db)
            db.close()
            return list
        }

        /**
         * Returns a list of products in the database sorted by their registered
         * SKU numbers in alphabetical ascending order.

         * @param db Database in which the product data is read from
         * @return Product objects
         */
        fun getProductsBySKU(db: SQLiteDatabase): List<Product> {
            val list = mutableListOf<Product>()

            val projection = null
            val selection = null
            val selectionArgs = null
            // SKUs are stored as text, so they sort by character and not by numeric value: "10"
            // comes before "9".
            val sortOrder =  "${ProductEntry
                    .COLUMN_NAME_SKU_NUM} ASC"
            val groupBy = null

            val cursor = db.query(ProductEntry.TABLE_NAME, projection, selection,
                selectionArgs, groupBy, null, sortOrder, null)

            while (cursor.moveToNext()) {
                val product = Product(cursor)
                list.add(product)
            }
            cursor.close()

            return list
        }

        /**
         * Returns a list of products in the database sorted by the amount of
         * stock available in ascending order.
         *
         * @param context Application context
         * @return Product objects
         */
        fun getProductsByStock(context: Context): List<Product> {
            // Open the database.
            val dbHelper = DB(context)
            val db = dbHelper.getWritableDatabase()
            val list = getProductsByStock(db)
            db.close()

            return list;
        }

        /**
         * Returns a list of products in the database sorted by the amount of
         * stock available in ascending order.
         *
         * @param db Database in which the product data is read from
         * @return Product objects
         */
        fun getProductsByStock(db: SQLiteDatabase): List<Product> {
            // Collect all products in a list that is ordered by quantity, where
            // the least amount of stock available comes first.
            val list = mutableListOf<Product>()

            val projection = null
            val selection = null
            val selectionArgs = null
            val sortOrder =  "${ProductEntry
                    .COLUMN_NAME_QUANTITY} ASC"
            val groupBy = null

            val cursor = db.query(ProductEntry.TABLE_NAME, projection, selection,
                selectionArgs, groupBy, null, sortOrder, null)

            while (cursor.moveToNext()) {
                val product = Product(cursor)
                list.add(product)
            }
            cursor.close()

            return list
        }

        /**
         * Returns the amount of products in the "Products" table.
         *
         * @param db Database in which the product table is read from.
         * @return Amount of products in the database.
         */
        fun getAmountOfProducts(db: SQLiteDatabase): Int {
            // Make the query and store the product amount.
            val cursor = db.query(ProductEntry.TABLE_NAME, arrayOf(ProductEntry._ID), null, null,
                null, null, null, null)

            // Only the _ID column is fetched, because the row count is all that is needed.
            val amt = cursor.count

            cursor.close()
            return amt
        }

        /**
         * Returns all the product IDs in the provided database.
         *
         * @param db Database from which the product table is read from.
         * @return List of product IDs in the provided database.
         */
        fun getAllProductsIds(db: SQLiteDatabase): List<Int> {
            // Make the query and store the IDs found.
            val projection = null
            val selection = null
            val selectionArgs = null
            val sortOrder = null
            val groupBy = null

            val cursor = db.query(ProductEntry.TABLE_NAME, projection, selection,
                selectionArgs, groupBy, null, sortOrder, null)

            val idList = mutableListOf<Int>()

            while (cursor.moveToNext()) {
                // The index is looked up on every row although it cannot change between rows; -1
                // means the column is absent and nothing is added.
                val cursorId = cursor.getColumnIndex(ProductEntry._ID)
                if (cursorId >= 0) {
                    val id = cursor.getInt(cursorId)
                    idList.add(id)
                }
            }
            cursor.close()

            return idList
        }

        /**
         * Returns the product ID of products that have not been registered from
         * the server. Products that are added in-app have the ID_ONLINE column
         * value set to the default -1 value.
         *
         * @param db Database from which the product table is read from.
         * @return List of product IDs.
         */
        fun getOfflineProductIds(db: SQLiteDatabase): List<Int> {
            val idList = mutableListOf<Int>()

            // Make the query and fill the list.
            val projection = arrayOf(ProductEntry._ID)
            // Bound as a string argument; SQLite compares it with the INTEGER column through type
            // affinity, so "-1" still matches -1.
            val where = "${ProductEntry.COLUMN_NAME_ID_ONLINE} = ?"
            // The value matched is the default idOnline of a freshly built Product, so products
            // never given a server ID are found without repeating the -1 literal. If that default
            // changes, this query follows it.
            val arguments = arrayOf(String.format(Locale.US, "%d", Product(
            ).idOnline))
            val cursor = db.query(ProductEntry.TABLE_NAME, projection, where, arguments , null,
                null, null, null)
            while (cursor.moveToNext()) {
                val colIndex = cursor.getColumnIndex(ProductEntry._ID)
                if (colIndex >= 0)
                    idList.add(cursor.getInt(colIndex))
            }
            cursor.close()

            return idList
        }

        /**
         * Finds and returns the product associated with the provided ID.  If the
         * ID is not found, null is returned instead.
         *
         * @param context Application context from which the database path is
         * found from.
         * @param id ID of the product to find.
         * @return Product object of the associated ID in the database
         */
        fun getProductWithId(context: Context, id: Int): Product? {
            // Make the query and return the product found.
            val dbHelper = DB(context)
            val db = dbHelper.getWritableDatabase()
            val product = getProductWithId(db, id)
            db.close()

            return product
        }

        /**
         * Returns the product with the provided unique ID from the database.
         *
         * @param db Database in which the product is read from.
         * @param id Unique ID of the product in the database.
         * @return Product object. null if it was not found.
         */
        fun getProductWithId(db: SQLiteDatabase, id: Int): Product? {
            // Make the query and return the result.
            val selection = String.format(Locale.US, "%s = ?", ProductEntry._ID)
            val selectionArgs = arrayOf(String.format(Locale.US, "%d", id))

            val cursor = db.query(ProductEntry.TABLE_NAME, null, selection, selectionArgs,
                null, null, null, null)

            var product: Product?

            if (cursor.moveToNext())
                product = Product(cursor)
            else
                product = null
            cursor.close()
            return product
        }

        /**
         * Returns the product with the provided unique ID given by the server from the
         * database.
         *
         * @param db Database in which the product is read from.
         * @param idOnline Unique ID of the product in the database given by the server.
         * @return Product object. null if it was not found.
         */
        fun getProductWithIdOnline(db: SQLiteDatabase, idOnline: Int): Product? {
            // Make the query and return the result.
            val selection = String.format(Locale.US, "%s = ?", ProductEntry
                    .COLUMN_NAME_ID_ONLINE)
            val selectionArgs = arrayOf(String.format(Locale.US, "%d",idOnline) )

            val cursor = db.query(ProductEntry.TABLE_NAME, null, selection, selectionArgs,
                null, null, null, null)

            var product: Product?

            if (cursor.moveToNext())
                product = Product(cursor)
            else
                product = null
            cursor.close()
            return product
        }

        /**
         * Returns a list containing all the products in the database. Order is not
         * guaranteed.
         *
         * @param context Application context.
         * @return Product objects.
         */
        fun getProducts(context: Context): List<Product> {
            val dbHelper = DB(context)
            val db = dbHelper.getWritableDatabase()
            val list = getProducts(db)
            db.close()
            return list
        }

        /**
         * Returns a list containing all the products in the database. Order is not
         * guaranteed.
         *
         * @param db Database in which the product data is read from.
         * @return Product objects.
         */
        fun getProducts(db: SQLiteDatabase): List<Product> {
            val list = mutableListOf<Product>()
            val cursor = db.query(ProductEntry.TABLE_NAME, null, null, null, null,
                null, null, null)
            while (cursor.moveToNext())
                list.add(Product(cursor))
            cursor.close()
            return list
        }
    }

    /**
     * Returns a string representation of the product's fields.
     *
     *@return String listing every field of the product.
     */
    override fun toString(): String {
        return "Product(id=$id, idOnline=$idOnline, productName=$productName, quantityType=$quantityType, quantity=$quantity, " +
                "currency=$currency, sku=$sku, productType=$productType, " +
                "productCategory=$productCategory, notes=$notes, barcode=$barcode, actualPrice=$actualPrice, " +
                "sellingPrice=$sellingPrice, category=$category, " +
                "autoCalculateProfit=$autoCalculateProfit, updateTime=$updateTime)"
    }

    /**
     * Returns a flag that indicates whether all fields are identical.
     *
     * @param other Other object to compare to.
     * @return "true" if every field of both products is identical. "false" if
     * they aren't, or the other object is not a product object.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        else if (other is Product) {
            if (this.id != other.id) return false
            if (this.idOnline != other.idOnline) return false
            if (this.productName != other.productName) return false
            if (this.quantityType != other.quantityType) return false
            // Double.equals is used rather than ==, so NaN equals NaN and 0.0 differs from -0.0,
            // which keeps equals consistent with hashCode below.
            if (!this.quantity.equals(other.quantity)) return false
            if (this.currency != other.currency) return false
            if (this.sku != other.sku) return false
            if (this.productType != other.productType) return false
            if (this.productCategory != other.productCategory) return false
            if (this.notes != other.notes) return false
            if (this.barcode != other.barcode) return false
            if (!this.actualPrice.equals(other.actualPrice)) return false
            if (!this.sellingPrice.equals(other.sellingPrice)) return false
            if (this.category != other.category) return false
            if (this.autoCalculateProfit != other.autoCalculateProfit) return false
            if (this.updateTime != other.updateTime) return false
            return true
        } else
            return false
    }

    /**
     * Returns the hash code of this object.
     *
     * @return Computed hash code.
     */
    override fun hashCode(): Int {
        // Combines the same fields that equals compares, each step multiplying by 31, so equal
        // products always hash equally.
        var result = id.hashCode()
        result = 31 * result + idOnline.hashCode()
        result = 31 * result + productName.hashCode()
        result = 31 * result + quantityType.hashCode()
        result = 31 * result + quantity.hashCode()
        result = 31 * result + currency.hashCode()
        result = 31 * result + sku.hashCode()
        result = 31 * result + productType.hashCode()
        result = 31 * result + productCategory.hashCode()
        result = 31 * result + notes.hashCode()
        result = 31 * result + barcode.hashCode()
        result = 31 * result + actualPrice.hashCode()
        result = 31 * result + sellingPrice.hashCode()
        result = 31 * result + category.hashCode()
        // Booleans contribute 1 or 0, so true and false products differ in the final hash.
        result = 31 * result + (if (autoCalculateProfit) 1 else 0)
        result = 31 * result + updateTime.hashCode()
        return result
    }
}
