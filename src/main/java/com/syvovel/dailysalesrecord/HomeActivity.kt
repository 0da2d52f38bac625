/*
 * Runs the app's home screen, where most buttons open a server page in WebviewActivity. Most goX
 * handlers follow the same path. loginChecker and then isNetworkConnected must both pass, and each
 * shows its own dialog and stops the handler if it fails. Next comes a URL built from the user id,
 * device, locale language, today's date and the stored session key. goRepresentatives also checks
 * the subscription expiry, and goEmail shares a copy of the local database. onCreate uses a flag
 * in the "dailysales.apiclient" preferences to show the tutorial and promo dialog once, and
 * onResume runs autoLogin before deciding which sections a representative may see.
 */
package com.syvovel.dailysalesrecord

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syvovel.dailysalesrecord.auth.LoginActivity
import com.syvovel.dailysalesrecord.data.APIClient
import com.syvovel.dailysalesrecord.data.DB
import com.syvovel.dailysalesrecord.settings.LocaleHelper
import com.syvovel.dailysalesrecord.settings.SettingsActivity
import com.syvovel.dailysalesrecord.settings.SubscriptionActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

/**
 * The layout resource goes to the BaseActivity constructor. The button and text ids looked up
 * below must exist in that layout, or findViewById returns null and the non-null calls throw.
 */
class HomeActivity : BaseActivity(R.layout.activity_home) {

    /**
     * Copies the database file at getDatabasePath(DB.DATABASE_NAME) into the app's files directory
     * as fileName. It returns the copy if it exists afterwards. Any exception, such as a missing
     * database or a failed write, turns into null, and goEmail turns null into an error dialog.
     */
    private fun copyFileToFilesDir(fileName: String): File? {
        // getFileStreamPath with an empty name gives the path of the files directory itself, so
        // the copy lands at <filesDir>/<fileName>.
        val newPath = this.getFileStreamPath("").toString()
        val original = this.getDatabasePath(DB.DATABASE_NAME).toString()
        try {
            // mkdirs returns false when the directory already exists; that result is ignored
            // because only the directory's existence matters.
            File(newPath).mkdirs()
            val inputStream = FileInputStream(original)
            val outputStream = FileOutputStream("$newPath/$fileName")
            // The copy runs in chunks of up to 1024 bytes rather than reading the whole database
            // into memory.
            val buffer = ByteArray(1024)
            var length: Int

            while (true) {
                // read returns -1 only at end of stream. Otherwise it returns the bytes read,
                // which can be fewer than 1024 on the last chunk. For example, a 2500-byte file is
                // read as 1024, 1024 and 452.
                length = inputStream.read(buffer)
                if (length == -1)
                    break
                // Only the first length bytes are written, so the final partial chunk does not
                // carry stale bytes from the previous read.
                outputStream.write(buffer, 0, length)
            }

            // The streams are closed only after the loop, so closing the output pushes out
            // everything written before the copy is checked.
            inputStream.close()
            outputStream.close()

            // The file is checked again on disk, so a copy that never came into being gives null
            // instead of a File that points nowhere.
            val file = File("$newPath/$fileName")
            if (file.exists())
                return file
            else
                return null
        } catch (e: Exception) {
            return null
        }
    }

    // Go to the home screen instead of closing the activity
    override fun onBackPressed() {
        // super is not called, so the activity is not finished. Starting the launcher with
        // CATEGORY_HOME sends the task to the background instead.
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // "firstime" reads as true when the key is absent, so only the very first launch takes
        // this branch.
        var sp = getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE)
        if (sp.getBoolean("firstime",true)) {
            val editor = getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE).edit()
            // The flag is saved as false before anything is shown, so the tutorial and dialog are
            // not repeated even if the user leaves mid-way.
            editor.putBoolean("firstime", false)
            editor.apply()
            // The showcase sequence is started first and the promo dialog is shown right after, so
            // both start on first launch.
            materialShowcase()
            // Html.fromHtml turns the markup into styled text for the dialog body. The positive
            // button leads to SubscriptionActivity, and the negative one only cancels.
            MaterialDialog.Builder(this)
                    .content(Html.fromHtml("<body style=\\\"font-family: Arial; color: #333333; font-size: 18px;\\\"><h3>Thank you for downloading the app</h3><br/><strong>FREE Lifetime Features</strong><br/>[+] Unlimited Products<br/>[+] Unlimited Customers<br/>[+] Unlimited Sales<br/>[+] Unlimited Reports<br/>[+] No Data Limit, Cloud Storage<br/><br/><strong>PRO Features</strong><br/>[+] Add Representatives<br/>[+] PDF/CSV Reports<br/>[+] Generate Invoice<br/>[+] All Future PRO Features<br/>[+] Barcode Scanner<br/>[+] Remove Advertisement<br/><br/><br/> Enjoy all our FREE Lifetime features including online and offline data sync. </body>"))
                    .positiveText("Buy Pro")


                    .onPositive {
                        dialog, which ->
                        dialog.dismiss()
                        startActivity(Intent(this, SubscriptionActivity::class.java))
                    }

                    .negativeText(android.R.string.yes)
                    .onNegative {
                        dialog, which -> dialog.cancel()
                    }
                    .show()
        }

        // Unlike the goX handlers, the floating button opens the dashboard page without
        // loginChecker or a network check.
        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener { view ->
            val _sdf = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
            val _time = _sdf.format(Date())
            // A missing session key becomes an empty string, so the URL then ends with
            // "session_key=" and no value.
            var _sessionKey = getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE).getString("sessionKey", "")
            val _userId = APIClient.shared.getUserId(this)
            val language = Locale.getDefault().getLanguage()
            openActivityWithUrl(WebviewActivity::class.java, "https://portal.example/dsr_app/dashboard/index.php?user=$_userId&device=android&lang=$language&time=" + _time + "&session_key=" + _sessionKey)
        }
    }

    /**
     * The stored language is applied to the base context, and the context is wrapped by
     * LocaleHelper.onAttach before super.attachBaseContext. This way the activity's resources are
     * resolved in the chosen language from the start.
     */
    override fun attachBaseContext(base: Context) {
        LocaleHelper().setLocale(base, LocaleHelper().getLanguage(base))
        super.attachBaseContext(LocaleHelper().onAttach(base))
    }

    /**
     * Returns true only when there is an active network and it reports isConnected. Otherwise it
     * shows a dialog and returns false, and every caller then simply returns.
     */
    private fun isNetworkConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (cm.activeNetworkInfo != null) {
            if (cm.activeNetworkInfo!!.isConnected) return true
        }
        MaterialDialog.Builder(this)
                .title("You need active internet connection")
                .content("You need to connect to the internet to use this app. Please connect to the internet now")
                .positiveText(android.R.string.yes)

                .onPositive {
                    dialog, which -> dialog.cancel()
                }
                .show()
        return false
    }

    /**
     * Blocks access only when APIClient is not logged in and no session key is stored at all. A
     * stored key, even an empty one, lets the user through. page is inserted into the message; for
     * example, "customers" yields "You need to log in to access customers."
     */
    fun loginChecker(page: String): Boolean {

        val sp = getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE)
        // Here null is the default, unlike the empty-string default used when building URLs. That
        // way an absent key can be told apart from a stored one.
        val sessionKey = sp.getString("sessionKey", null)
        if (!APIClient.shared.isLoggedIn && sessionKey == null) {
            MaterialDialog.Builder(this)
                    .title("You are not logged in")
                    .content("You need to log in to access " + page + ". Would you like to do it now?")
                    .positiveText(android.R.string.yes)

                    .onPositive {
                        dialog, which -> dialog.dismiss()
                        startActivity(Intent(this, LoginActivity::class.java))
                    }

                    .negativeText(android.R.string.no)
                    .onNegative {
                        dialog, which -> dialog.cancel()
                    }
                    .show()
            // Returns false whether or not the user then chooses to log in, so the calling handler
            // always stops. The user has to tap the button again after logging in.
            return false
        }
        return true
    }

    /**
     * This runs every time the screen comes back to the front, for example after LoginActivity.
     * autoLogin comes first, so the isLoggedIn and isRepresentative values read next reflect the
     * newest login state.
     */
    override fun onResume() {
        super.onResume()
        APIClient.shared.autoLogin(this)
        // Representatives don't get the suppliers, store and representatives sections
        var _showElems : Int = if (APIClient.shared.isLoggedIn && APIClient.shared.isRepresentative) View.INVISIBLE else View.VISIBLE
        findViewById<TextView>(R.id.tvSuppliers).visibility = _showElems
        findViewById<ImageView>(R.id.ivSuppliers).visibility = _showElems
        findViewById<Button>(R.id.btnSuppliers).visibility = _showElems
        findViewById<TextView>(R.id.tvStore).visibility = _showElems
        findViewById<ImageView>(R.id.ivStore).visibility = _showElems
        findViewById<Button>(R.id.btnStore).visibility = _showElems
        findViewById<TextView>(R.id.tvRepresentatives).visibility = _showElems
        findViewById<ImageView>(R.id.ivRepresentatives).visibility = _showElems
        findViewById<Button>(R.id.btnRepresentatives).visibility = _showElems
        findViewById<View>(R.id.view4).visibility = _showElems
        findViewById<View>(R.id.view5).visibility = _showElems
    }

    /**
     * This is the pattern the other page handlers repeat. The login check runs before the network
     * check, so a logged-out user sees the login dialog even when offline. The View parameter is
     * not used.
     */
    fun goActivityLog(view: View) {
        if (!loginChecker("activitylog")) return
        if (!isNetworkConnected()) return
        val _sdf = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
        val _time = _sdf.format(Date())
        var _sessionKey = this.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE).getString("sessionKey", "")
        val _userId = APIClient.shared.getUserId(this)
        val _language = Locale.getDefault().getLanguage()
        // The page URL carries the user id, device=android, the locale language code, today's date
        // and the session key. The values are joined in as they are.
        this.openActivityWithUrl(WebviewActivity::class.java, "https://portal.example/dsr_app/activity/index.php?user=$_userId&device=android&lang=$_language&time=" + _time + "&session_key=" + _sessionKey)
    }

    /**
     * Same path as goActivityLog, opening the customer page.
     */
    fun goCustomers(view: View) {
        if (!loginChecker("customers")) return
        if (!isNetworkConnected()) return
        val _sdf = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
        val _time = _sdf.format(Date())
        var _sessionKey = this.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE).getString("sessionKey", "")
        val _userId = APIClient.shared.getUserId(this)
        val _language = Locale.getDefault().getLanguage()
        this.openActivityWithUrl(WebviewActivity::class.java, "https://portal.example/dsr_app/customer/index.php?user=$_userId&device=android&lang=$_language&time=" + _time + "&session_key=" + _sessionKey)
    }

    /**
     * Uses the login label "sync" and needs a network connection. It then copies the database and
     * hands it to an app that can send it.
     */
    fun goEmail(view: View) {
        if (!loginChecker("sync")) return
        if (!isNetworkConnected()) return
        // The copy is made in the files directory, and FileProvider can share files from there.
        // The live database file itself is not shared.
        val file = copyFileToFilesDir(DB.DATABASE_NAME)
        if (file == null) {
            MaterialDialog.Builder(this)
                    .title("Can't send the database")
                    .content("The database could not be copied. Please try again later")
                    .positiveText(android.R.string.ok)
                    .show()
            return
        }
        // FileProvider only accepts this authority if a provider is declared with it, with a path
        // config that covers the files directory. Otherwise getUriForFile throws
        // IllegalArgumentException.
        val fileURI = FileProvider.getUriForFile(this,
                "com.syvovel.dailysalesrecord",
                file)

        val email = Intent(Intent.ACTION_SEND)

        email.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@portal.example"))
        email.putExtra(Intent.EXTRA_SUBJECT, "DailySales Android Issue with DB")
        email.putExtra(Intent.EXTRA_TEXT, "Please don't delete the below attached file. Attached file contains all your data. </br></br> Send this email to us, only if you find out that some of your data is not synced properly online. So we can investigate and fix it for you. </br></br> If everything working fine, then please don't send us this database. If you have any suggestions or feature request, you can contact our support form left menu.</br></br>User ID: " + APIClient.shared.getUserId(applicationContext))
        email.putExtra(Intent.EXTRA_STREAM, fileURI)
        // The read grant lets the receiving app open the content URI passed in EXTRA_STREAM
        // without any storage permission of its own.
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        email.type = "text/plain"
        startActivity(email)
    }

    /**
     * Same path as goActivityLog, opening the expense page.
     */
    fun goExpense(view: View) {
        if (!loginChecker("expense")) return
        if (!isNetworkConnected()) return
        val _sdf = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
        val _time = _sdf.format(Date())
        var _sessionKey = this.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE).getString("sessionKey", "")
        val _userId = APIClient.shared.getUserId(this)
        val _language = Locale.getDefault().getLanguage()
        this.openActivityWithUrl(WebviewActivity::class.java, "https://portal.example/dsr_app/expense/index.php?user=$_userId&device=android&lang=$_language&time=" + _time + "&session_key=" + _sessionKey)
    }

    /**
     * Replays the tutorial on request, whatever the first-run flag says.
     */
    fun goHelp(view: View) {
        this.materialShowcase()
    }

    /**
     * Same path as goActivityLog, opening the income page.
     */
    fun goIncome(view: View) {
        if (!loginChecker("income")) return
        if (!isNetworkConnected()) return
        val _sdf = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
        val _time = _sdf.format(Date())
        var _sessionKey = this.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE).getString("sessionKey", "")
        val _userId = APIClient.shared.getUserId(this)
        val _language = Locale.getDefault().getLanguage()
        this.openActivityWithUrl(WebviewActivity::class.java, "https://portal.example/dsr_app/income/index.php?user=$_userId&device=android&lang=$_language&time=" + _time + "&session_key=" + _sessionKey)
    }

    /**
     * Settings open without any login or network check.
     */
    fun goOptions(view: View) {
        this.openActivity(SettingsActivity::class.java)
    }

    /**
     * Same path as goActivityLog, opening the product page.
     */
    fun goProducts(view: View) {
        if (!loginChecker("products")) return
        if (!isNetworkConnected()) return
        val _sdf = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
        val _time = _sdf.format(Date())
        var _sessionKey = this.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE).getString("sessionKey", "")
        val _userId = APIClient.shared.getUserId(this)
        val _language = Locale.getDefault().getLanguage()
        this.openActivityWithUrl(WebviewActivity::class.java, "https://portal.example/dsr_app/product/index.php?user=$_userId&device=android&lang=$_language&time=" + _time + "&session_key=" + _sessionKey)
    }

    /**
     * Same path as goActivityLog, opening the purchase orders page.
     */
    fun goPurchaseOrders(view: View) {
        if (!loginChecker("purchaseorders")) return
        if (!isNetworkConnected()) return
        val _sdf = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
        val _time = _sdf.format(Date())
        var _sessionKey = this.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE).getString("sessionKey", "")
        val _userId = APIClient.shared.getUserId(this)
        val _language = Locale.getDefault().getLanguage()
        this.openActivityWithUrl(WebviewActivity::class.java, "https://portal.example/dsr_app/purchase_orders/index.php?user=$_userId&device=android&lang=$_language&time=" + _time + "&session_key=" + _sessionKey)
    }

    /**
     * Same path as goActivityLog, opening the report page.
     */
    fun goReports(view: View) {
        if (!loginChecker("reports")) return
        if (!isNetworkConnected()) return
        val _sdf = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
        val _time = _sdf.format(Date())
        var _sessionKey = this.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE).getString("sessionKey", "")
        val _userId = APIClient.shared.getUserId(this)
        val _language = Locale.getDefault().getLanguage()
        this.openActivityWithUrl(WebviewActivity::class.java, "https://portal.example/dsr_app/report/index.php?user=$_userId&device=android&lang=$_language&time=" + _time + "&session_key=" + _sessionKey)
    }

    /**
     * After the login and network checks, this also needs a subscription expiry time that has not
     * passed yet.
     */
    fun goRepresentatives(view: View) {
        if (!loginChecker("representatives")) return
        if (!isNetworkConnected()) return
        val _sp = getSharedPreferences("dailysales.subscription", Context.MODE_PRIVATE)
        // "till" defaults to 0, so a user who never subscribed always fails the check below.
        val _till: Long = _sp.getLong("till", 0)
        val _sessionKey = this.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE).getString("sessionKey", "")
        // till is compared in seconds, against the current milliseconds divided by 1000 with
        // whole-number division. For example, till = 1000 and now = 1000500 ms gives 1000 < 1000,
        // which is false, so access is still allowed during the expiry second itself.
        if (_till < Date().time / 1000) {
            MaterialDialog.Builder(this)
                    .title("You are not a pro member")
                    .content("You need to subscribe to access representatives. Would you like to do it now?")
                    .positiveText(android.R.string.yes)

                    .onPositive {
                        dialog, which -> dialog.dismiss()
                        startActivity(Intent(this, SubscriptionActivity::class.java))
                    }

                    .negativeText(android.R.string.no)
                    .onNegative {
                        dialog, which -> dialog.cancel()
                    }
                    .show()
            return
        }
        val _sdf = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
        val _time = _sdf.format(Date())
        val _userId = APIClient.shared.getUserId(this)
        val _language = Locale.getDefault().getLanguage()
        this.openActivityWithUrl(WebviewActivity::class.java, "https://portal.example/dsr_app/representative/index.php?user=$_userId&device=android&lang=$_language&time=" + _time + "&session_key=" + _sessionKey)
    }

    /**
     * Same path as goActivityLog, opening the sales page.
     */
    fun goSales(view: View) {
        if (!loginChecker("sales")) return
        if (!isNetworkConnected()) return
        val _sdf = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
        val _time = _sdf.format(Date())
        var _sessionKey = this.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE).getString("sessionKey", "")
        val _userId = APIClient.shared.getUserId(this)
        val _language = Locale.getDefault().getLanguage()
        this.openActivityWithUrl(WebviewActivity::class.java, "https://portal.example/dsr_app/sales/index.php?user=$_userId&device=android&lang=$_language&time=" + _time + "&session_key=" + _sessionKey)
    }

    /**
     * Same path as goActivityLog, but the store button opens the page under the "branch" path.
     */
    fun goStore(view: View) {
        if (!loginChecker("store")) return
        if (!isNetworkConnected()) return
        val _sdf = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
        val _time = _sdf.format(Date())
        var _sessionKey = this.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE).getString("sessionKey", "")
        val _userId = APIClient.shared.getUserId(this)
        val _language = Locale.getDefault().getLanguage()
        this.openActivityWithUrl(WebviewActivity::class.java, "https://portal.example/dsr_app/branch/index.php?user=$_userId&device=android&lang=$_language&time=" + _time + "&session_key=" + _sessionKey)
    }

    /**
     * Same path as goActivityLog, opening the supplier page.
     */
    fun goSuppliers(view: View) {
        if (!loginChecker("suppliers")) return
        if (!isNetworkConnected()) return
        val _sdf = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
        val _time = _sdf.format(Date())
        var _sessionKey = this.getSharedPreferences("dailysales.apiclient", Context.MODE_PRIVATE).getString("sessionKey", "")
        val _userId = APIClient.shared.getUserId(this)
        val _language = Locale.getDefault().getLanguage()
        this.openActivityWithUrl(WebviewActivity::class.java, "https://portal.example/dsr_app/supplier/index.php?user=$_userId&device=android&lang=$_language&time=" + _time + "&session_key=" + _sessionKey)
    }

    /**
     * Builds a guided tour over seven controls in a fixed order: customers, products, sales,
     * reports, representatives, the menu button and the help button. Each step is dismissed with
     * "GOT IT". The findViewById results go straight into the sequence, so each id must exist in
     * the current layout.
     */
    fun materialShowcase() {
        val config = ShowcaseConfig()
        val sequence = MaterialShowcaseSequence(this)
        // The default ShowcaseConfig is used, so every item shares the library's default look.
        sequence.setConfig(config)
        sequence.addSequenceItem(findViewById<Button>(R.id.btnCustomers), "Add Customers",
                "Add your Customers here. It's optional, you can leave this section empty if you don't have any permanent customers.", "GOT IT")
        sequence.addSequenceItem(findViewById<Button>(R.id.btnProducts),
                "Add Products",
                "You must add some products before you start recording your sells. This is the first step you must follow to use this app", "GOT IT")
        sequence.addSequenceItem(findViewById<Button>(R.id.btnSales),
                "Record Sales",
                "Start recording your sales here after adding your products and customers. You will mostly use this feature as this is the main section to record your sales", "GOT IT")
        sequence.addSequenceItem(findViewById<Button>(R.id.btnReports),
                "Sales & Stock Report",
                "Here you can check all your sales report and stock report. You can filter by day, week and month. Also you will be able to see your sales as different type of charts.", "GOT IT")
        // The representatives button is included even when onResume has hidden it for
        // representatives.
        sequence.addSequenceItem(findViewById<Button>(R.id.btnRepresentatives), "Your Sales Representatives",
                "If you have multiple store or in your own store there is sales man, than this section is for you. You can add your salesman here and they will be able to add/edit/delete their own sales entries only.", "GOT IT")
        sequence.addSequenceItem(findViewById<ImageButton>(R.id.btnMenu), "Side Menu",
                "Here you can update your profile, company logo, color of the application, contact us, subscribe for pro features and registration", "GOT IT")
        sequence.addSequenceItem(findViewById<ImageButton>(R.id.ibHelp), "About this screen",
                "This will repeat this tutorial if you want to know the features of this screen again", "GOT IT")

        // start shows the items one after another. Nothing past this call depends on the tour
        // finishing.
        sequence.start()
    }

}
