/*
 * Tests the local SQLite records for customers, products and sales, and their sync with the server
 * through APIClient. setUp opens a writable database through DB, and the record classes' save,
 * delete and query methods take that database directly. The sync tests log a fresh account in
 * through TestHost.serverLogin and store its session in APIClient.shared. They then turn the
 * client's callback calls into plain return values with call and download, which block until the
 * callback has run.
 */
package com.syvovel.dailysalesrecord

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.android.volley.NetworkDispatcher
import com.android.volley.toolbox.Volley
import com.syvovel.dailysalesrecord.data.APIClient
import com.syvovel.dailysalesrecord.data.Customer
import com.syvovel.dailysalesrecord.data.CustomerPictureUploadRequest
import com.syvovel.dailysalesrecord.data.DB
import com.syvovel.dailysalesrecord.data.Product
import com.syvovel.dailysalesrecord.data.Sale
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.File
import java.util.Calendar
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The database opened for each test; the record methods write to it directly.
     */
    private lateinit var db: SQLiteDatabase

    @Before
    fun setUp() {
        TestHost.setUp()
        // Opening through the DB helper creates or upgrades the tables before any test uses them.
        db = DB(context).writableDatabase
    }

    @Test
    fun customersSaveSortAndSplitByBalance() {
        // A negative amountPaid puts a customer in the credit list and a positive one in the debit
        // list; Ned keeps the default and appears in neither.
        val zoe = Customer(customerName = "Zoe", amountPaid = -5.0)
        val adam = Customer(customerName = "Adam", amountPaid = -20.0, idOnline = 7)
        val mia = Customer(customerName = "Mia", amountPaid = 12.0)
        val ned = Customer(customerName = "Ned")
        listOf(zoe, adam, mia, ned).forEach { it.save(db) }
        // Saving an already saved customer updates its row, so the count below stays at 4.
        zoe.email = "zoe@shop.example"
        zoe.save(db)
        assertEquals(4, Customer.getAmountOfCustomers(db))
        assertEquals("zoe@shop.example", Customer.getCustomerWithId(db, zoe.id)!!.email)
        assertEquals(listOf("Adam", "Mia", "Ned", "Zoe"), Customer.getCustomersByName(db).map { it.customerName })
        assertEquals(listOf("Zoe", "Adam"), Customer.getCustomersByCredit(db).map { it.customerName })
        assertEquals(listOf("Mia"), Customer.getCustomersByDebit(db).map { it.customerName })
        assertEquals("Adam", Customer.getCustomerWithIdOnline(db, 7)!!.customerName)
        // Offline ids are those of customers without an online id, which here means all but Adam.
        assertEquals(listOf(zoe.id, mia.id, ned.id), Customer.getOfflineCustomerIds(db))
        adam.delete(db)
        // A deleted customer is no longer found by its id.
        assertNull(Customer.getCustomerWithId(db, adam.id))
        assertEquals(3, Customer.getAllCustomerIds(db).size)
    }

    @Test
    fun productsSaveSortScanAndDeleteWithTheirSales() {
        val tea = Product(productName = "Tea", sku = "B2", quantity = 5.0, notes = "green", barcode = "4001", category = "drinks")
        val apple = Product(productName = "Apple", sku = "A1", quantity = 50.0, idOnline = 9)
        val milk = Product(productName = "Milk", sku = "C3", quantity = 1.0)
        listOf(tea, apple, milk).forEach { it.save(db) }
        assertTrue(tea.id > 0)
        // A second save after the edit updates the same row, so the id stays the same.
        tea.quantity = 4.0
        tea.save(db)
        val stored = Product.getProductWithId(db, tea.id)!!
        assertEquals(listOf(4.0, "green", "4001", "drinks"), listOf(stored.quantity, stored.notes, stored.barcode, stored.category))
        assertEquals(listOf("Apple", "Milk", "Tea"), Product.getProductsByNameAZ(db).map { it.productName })
        assertEquals(listOf("Tea", "Milk", "Apple"), Product.getProductsByNameZA(db).map { it.productName })
        // By SKU: A1, B2, C3.
        assertEquals(listOf("Apple", "Tea", "Milk"), Product.getProductsBySKU(db).map { it.productName })
        // By stock ascending: Milk 1, Tea 4 (after the edit), Apple 50.
        assertEquals(listOf("Milk", "Tea", "Apple"), Product.getProductsByStock(db).map { it.productName })
        assertEquals("Apple", Product.getProductWithIdOnline(db, 9)!!.productName)
        assertEquals(listOf(tea.id, milk.id), Product.getOfflineProductIds(db))
        val scanner = DB(context)
        // ScanCodes returns the name of the product with that barcode, or null for an unknown
        // code.
        assertEquals("Tea", scanner.ScanCodes("4001"))
        assertNull(scanner.ScanCodes("9999"))
        // An empty timestamp file gives -1 instead of an error.
        File(context.filesDir, "product/${tea.id}.txt").apply { parentFile.mkdirs(); writeText("") }
        assertEquals(-1, tea.getPhotoTimestamp(context))

        val sale = Sale(product = tea.id, quantity = 1.0)
        sale.save(db)
        // Deleting a product also removes its sales.
        tea.delete(db)
        assertNull(Product.getProductWithId(db, tea.id))
        assertNull(Sale.getSaleWithId(db, sale.id))
        assertEquals(2, Product.getAmountOfProducts(db))
    }

    @Test
    fun salesByDayIntervalOrderAndOfflineIds() {
        // 10:00 today in local time; seconds and milliseconds are left as they are.
        val day = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0) }
        val ten = (day.timeInMillis / 1000).toInt()
        val first = Sale(product = 1, orderNo = "A-1", dateTime = ten)
        val second = Sale(product = 1, orderNo = "A-1", dateTime = ten + 3600)
        val third = Sale(product = 2, orderNo = "A-2", dateTime = ten + 7200)
        val yesterday = Sale(product = 2, orderNo = "A-0", dateTime = ten - 86400, idOnline = 3)
        listOf(first, second, third, yesterday).forEach { it.save(db) }
        // Sales from that day, newest first, two per page. Offset 0 gives third (12:00) and second
        // (11:00); offset 2 gives first (10:00). Yesterday's sale is never included.
        assertEquals(listOf(third.id, second.id), Sale.getRecentSales(db, 2, 0, day.time).map { it.id })
        assertEquals(listOf(first.id), Sale.getRecentSales(db, 2, 2, day.time).map { it.id })
        // The interval includes first at exactly ten but excludes third at exactly ten + 7200, so
        // the start is inclusive and the end exclusive; results run newest first.
        assertEquals(listOf(second.id, first.id), Sale.getSalesInInterval(db, ten, ten + 7200).map { it.id })
        assertArrayEquals(intArrayOf(first.id, second.id), Sale.getSaleIdsWithOrderNo(db, "A-1"))
        assertEquals(listOf(third), Sale.getSalesWithOrderNo(db, "A-2"))
        assertArrayEquals(intArrayOf(third.id, yesterday.id), Sale.getSaleIdsWithProductId(db, 2))
        // Only yesterday's sale has an online id, so the other three are offline.
        assertEquals(listOf(first.id, second.id, third.id), Sale.getOfflineSaleIds(db))
        assertEquals(yesterday, Sale.getSaleWithIdOnline(db, 3))
        assertEquals(4, Sale.getAmountOfSales(db))
        // NULL columns read back as empty strings.
        db.execSQL("UPDATE Sales SET note = NULL, order_no = NULL WHERE _id = ?", arrayOf(first.id))
        assertEquals("", Sale.getSaleWithId(db, first.id)!!.orderNo)
    }

    @Test
    fun alterAddsTheMissingColumnsOfAnOldDatabase() {
        // The three tables are rebuilt with only their first columns, as in an older database
        // file.
        db.execSQL("DROP TABLE Customers")
        db.execSQL("CREATE TABLE Customers (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, customer_name TEXT)")
        db.execSQL("DROP TABLE Products")
        db.execSQL("CREATE TABLE Products (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, product_name TEXT)")
        db.execSQL("DROP TABLE Sales")
        db.execSQL("CREATE TABLE Sales (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, product INTEGER)")
        db.close()
        // The second alter call finds the columns already present and adds nothing, without
        // failing on duplicates.
        DB(context).alter()
        DB(context).alter()
        val columns = { table: String -> DB(context).readableDatabase.rawQuery("SELECT * FROM $table", null).use { it.columnNames.toList() } }
        assertTrue(columns("Customers").containsAll(listOf("notes", "barcode")))
        assertTrue(columns("Products").containsAll(listOf("notes", "barcode", "category")))
        assertTrue(columns("Sales").contains("status"))
    }

    // A session on the stand-in, kept by the app's own client
    private fun session(): Int {
        // The session's user id and key come straight from the server's login answer.
        val (username, _, password) = TestHost.newAccount()
        val login = TestHost.serverLogin(username, password)
        APIClient.shared.setUserId(context, login.getInt("user_id"), login.getString("session_key"), -1, null, null, null)
        return login.getInt("user_id")
    }

    /**
     * Returns the result, or the error text when the result is null; TestHost.waitFor polls until
     * the delegate has run.
     */
    private fun call(request: (APIClient.Delegate) -> Unit): Any? {
        var answer: Any? = null
        var done = false
        request(object : APIClient.Delegate {
            override fun apiCompleted(result: Any?, error: String?) {
                answer = result ?: error
                done = true
            }
        })
        TestHost.waitFor { done }
        return answer
    }

    /**
     * Returns the delegate's success flag once it has been called.
     */
    private fun download(request: (APIClient.BoolDelegate) -> Unit): Boolean {
        var answer: Boolean? = null
        request(object : APIClient.BoolDelegate {
            override fun apiCompleted(success: Boolean) {
                answer = success
            }
        })
        TestHost.waitFor { answer != null }
        return answer!!
    }

    /**
     * Writes a 32×24 image with one set pixel at (3, 4) in the given ImageIO format, creating the
     * parent directory first.
     */
    private fun image(file: File, format: String) {
        file.parentFile.mkdirs()
        ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB).apply { setRGB(3, 4, 0x2BB673) }, format, file)
    }

    @Test
    fun recordsSyncWithTheServer() {
        // Counts Volley's network threads that are alive, so the counts before and after show how
        // many queues the calls started.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        val idleDispatchers = dispatchers()
        session()
        val api = APIClient.shared
        // 11 is the local id sent with the customer; the answer's id is the one the server
        // assigned.
        val customerId = (call { api.addCustomerWithLocalId(context, 11, "Zoe", "555", "f", "zoe@shop.example", -5.0, 1.0, 100, "1 Road", it) } as JSONObject).getInt("id")
        call { api.updateCustomerWithOnlineId(context, customerId, 11, "Zoe Ltd", "555", "f", "zoe@shop.example", -7.5, 1.0, 200, "2 Road", it) }
        val productId = (call { api.addProductWithLocalId(context, 12, "Tea", "box", "B2", 4.0, "USD", 1.5, 2.5, true, 100, "green", "4001", "drinks", it) } as JSONObject).getInt("id")
        val saleId = (call { api.addSaleWithLocalId(context, 13, productId, "A-1", customerId, 2.0, 2.5, 1.5, 5.0, 0.0, 2.0, 1000, 100, "paid", 1.0, 0.5, 1, 0.0, 0, it) } as JSONObject).getInt("id")
        call { api.updateSaleWithOnlineId(context, saleId, 13, productId, "A-1", customerId, 3.0, 2.5, 1.5, 7.5, 2.5, 3.0, 1000, 200, "paid", it) }
        // The server's customer list starts with this customer.
        assertEquals(customerId, (call { api.getCustomerIds(context, it) } as JSONObject).getJSONArray("list").getJSONObject(0).getInt("id"))

        // Customer built from the server's JSON carries back the local id 11 and the values of the
        // update, not of the add.
        val customer = Customer((call { api.getCustomerInfoWithIds(context, listOf(customerId), it) } as JSONObject).getJSONArray("customers").getJSONObject(0))
        assertEquals(listOf<Any>(11, customerId, "Zoe Ltd", -7.5, true, "2 Road"),
            listOf(customer.id, customer.idOnline, customer.customerName, customer.amountPaid, customer.advancePaid, customer.mailingAddress))
        val product = Product((call { api.getProductInfoWithIds(context, listOf(productId), it) } as JSONObject).getJSONArray("products").getJSONObject(0))
        assertEquals(listOf<Any>(12, productId, "B2", "4001", "drinks", true),
            listOf(product.id, product.idOnline, product.sku, product.barcode, product.category, product.autoCalculateProfit))
        val saleJson = (call { api.getSaleInfoWithIds(context, listOf(saleId), it) } as JSONObject).getJSONArray("sales").getJSONObject(0)
        val sale = Sale(saleJson)
        // 2.5 is the due amount sent with the update.
        assertEquals(2.5, saleJson.getDouble("due_amount"), 0.0)
        assertEquals(listOf<Any>(13, saleId, productId, 3.0, 0.5, 1), listOf(sale.id, sale.idOnline, sale.product, sale.quantity, sale.taxAmount, sale.isTaxFlat))

        call { api.delete(context, listOf(productId), listOf(customerId), listOf(saleId), it) }
        // After the delete call the account has no sales left, and the product is no longer found.
        assertEquals(0, (call { api.getSaleIds(context, it) } as JSONObject).getJSONArray("list").length())
        assertEquals(0, (call { api.getProductInfoWithIds(context, listOf(productId), it) } as JSONObject).getJSONArray("products").length())

        // A wrong session key makes calls answer with success 0.
        APIClient.shared.setUserId(context, 1, "not-the-key", -1, null, null, null)
        assertEquals(0, (call { api.getCustomerIds(context, it) } as JSONObject).getInt("success"))
        // Every call went through one queue and its four network threads
        assertTrue(dispatchers() - idleDispatchers <= 4)
    }

    @Test
    fun picturesAndFilesGoUpAndComeBack() {
        val userId = session()
        val api = APIClient.shared
        val profile = File(api.getProfilePicturePath(context))
        image(profile, "jpg")
        // 1700 is the timestamp stored with the picture.
        call { api.uploadUserPicture(context, 1700, it) }
        val productId = (call { api.addProductWithLocalId(context, 5, "Tea", "", "", 1.0, "", 1.0, 1.0, false, 1, "", "", "", it) } as JSONObject).getInt("id")
        val product = Product(id = 5, idOnline = productId)
        image(File(product.getPhotoPath(context)), "jpg")
        call { api.uploadProductPicture(context, product, 1800, it) }
        val pictures = (call { api.getPictureList(context, it) } as JSONObject).getJSONArray("pictures")
        // The picture list names each upload by type, online id and the timestamp given at upload.
        assertEquals(setOf("user $userId 1700", "product $productId 1800"),
            (0 until pictures.length()).map { pictures.getJSONObject(it) }.map { "${it.getString("type")} ${it.getInt("id")} ${it.getInt("timestamp")}" }.toSet())

        profile.delete()
        File(product.getPhotoPath(context)).delete()
        // Both pictures are deleted locally first, so a successful download must have rewritten
        // them.
        assertTrue(download { api.downloadUserPicture(context, 1700, it) })
        assertTrue(profile.length() > 0)
        assertTrue(download { api.downloadProductPicture(context, product, 1800, it) })
        assertTrue(File(product.getPhotoPath(context)).exists())
        // The server has no picture for online id 999, so the download reports false.
        assertFalse(download { api.downloadCustomerPicture(context, Customer(id = 3, idOnline = 999), 0, it) })

        val logo = File(APIClient.getLogoPath(context))
        image(logo, "png")
        call { api.uploadLogo(context, it) }
        logo.delete()
        // The logo is deleted before downloading, so its existence afterwards comes from the
        // download.
        assertTrue(download { api.downloadCompanyLogo(context, it) })
        assertTrue(logo.exists())

        val report = File(context.cacheDir, "report.pdf").apply { writeText("%PDF-1.4 sales") }
        call { api.uploadReport(context, report.path, "march.pdf", it) }
        call { api.uploadInvoice(context, report.path, "A-1.pdf", it) }
        assertEquals("%PDF-1.4 sales", File(TestHost.data, "files/report/$userId/march.pdf").readText())
        assertEquals("%PDF-1.4 sales", File(TestHost.data, "files/invoice/$userId/A-1.pdf").readText())

        // A customer with no photo file: the upload fails instead of posting an empty picture
        var outcome: String? = null
        // A separate Volley queue posts straight to the upload URL for customer 404, whose photo
        // file does not exist.
        Volley.newRequestQueue(context).add(CustomerPictureUploadRequest(APIClient.mBaseURL + "/Upload/customer/404/1", Customer(id = 404), context,
            { outcome = "posted" }, { outcome = "failed" }))
        TestHost.waitFor { outcome != null }
        assertEquals("failed", outcome)
        // Nothing is stored on the server for that customer.
        assertFalse(File(TestHost.data, "files/img_customer/404.jpg").exists())
    }
}
