/*
 * Tests the home screen and the screens it opens. These are the first-run welcome and tour, the
 * help replay, the settings menu and back key, and the portal sections that open a WebviewActivity
 * with the session in the URL. It also covers the login and connection checks, the pro-only page,
 * sharing the database by email, the FAQ page and tapping icon labels. Whether a run counts as the
 * first is kept in the "firstime" preference of "dailysales.apiclient". Tests that want no
 * start-up dialogs set it to false before starting HomeActivity. Screens that only need some
 * session get one from loggedIn; those that build real portal URLs log a fresh account in.
 */
package com.syvovel.dailysalesrecord

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.syvovel.dailysalesrecord.auth.ProfileActivity
import com.syvovel.dailysalesrecord.auth.LoginActivity
import com.syvovel.dailysalesrecord.data.APIClient
import com.syvovel.dailysalesrecord.data.DB
import com.syvovel.dailysalesrecord.settings.SettingsActivity
import com.syvovel.dailysalesrecord.settings.SubscriptionActivity
import com.syvovel.dailysalesrecord.settings.ThemesActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.setUp()

    /**
     * Stores a session for user 7 with key "key7" without asking the server, which is enough for
     * screens that only check whether someone is logged in.
     */
    private fun loggedIn() = APIClient.shared.setUserId(context, 7, "key7", -1, null, null, null)

    /**
     * ShadowDialog lists every dialog shown in the test, open or not, so a repeated welcome would
     * raise this count to 2.
     */
    private fun welcomeShown() = ShadowDialog.getShownDialogs().count { TestHost.text(it).contains("Thank you for downloading") }

    @Test
    fun firstRunShowsWelcomeAndTourOnce() {
        val home = TestHost.start(HomeActivity::class.java).get()
        assertEquals(1, welcomeShown())
        // The tour's first item, an AlertDialog titled "Add Customers", opens together with the
        // welcome.
        assertTrue(TestHost.dialogs().any { it is AlertDialog && TestHost.text(it).startsWith("Add Customers|") })
        // Pressing the welcome's button opens SubscriptionActivity.
        TestHost.press(TestHost.waitForDialog("Thank you for downloading"))
        TestHost.next(home, SubscriptionActivity::class.java)

        // The second start finds the first-run flag already cleared, so no new welcome is shown.
        TestHost.start(HomeActivity::class.java)
        assertEquals(1, welcomeShown())
    }

    @Test
    fun helpReplaysTheTourItemByItem() {
        context.getSharedPreferences("dailysales.apiclient", 0).edit().putBoolean("firstime", false).commit()
        val home = TestHost.start(HomeActivity::class.java).get()
        assertTrue(TestHost.dialogs().isEmpty())
        home.findViewById<View>(R.id.ibHelp).performClick()
        val first = TestHost.dialogs().single() as AlertDialog
        assertEquals("Add Customers", shadowOf(first).title)
        // The positive button closes this item and shows the next item of the tour.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.idle()
        assertEquals("Add Products", shadowOf(TestHost.dialogs().single() as AlertDialog).title)
    }

    @Test
    fun optionsOpenSettingsAndBackGoesToThePhonesHome() {
        val home = TestHost.start(HomeActivity::class.java).get()
        home.findViewById<View>(R.id.btnMenu).performClick()
        TestHost.next(home, SettingsActivity::class.java)
        // Back on the home screen starts the phone's launcher home instead of going back to
        // SettingsActivity.
        home.onBackPressed()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun portalSectionsOpenWithTheSession() {
        val (username, _, password) = TestHost.newAccount()
        val home = TestHost.logIn(username, password)
        val userId = APIClient.shared.getUserId(home)
        val key = home.getSharedPreferences("dailysales.apiclient", 0).getString("sessionKey", "")
        // Locale.US keeps the date in ASCII digits whatever the default locale is.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Maps each home button to its portal path; the floating button opens the dashboard.
        val sections = mapOf(R.id.btnCustomers to "customer", R.id.btnProducts to "product", R.id.btnSales to "sales",
            R.id.btnReports to "report", R.id.btnExpense to "expense", R.id.btnIncome to "income",
            R.id.btnActivityLog to "activity", R.id.btnPurchaseOrders to "purchase_orders", R.id.btnStore to "branch",
            R.id.btnSuppliers to "supplier", R.id.fab to "dashboard")
        for ((id, path) in sections) {
            home.findViewById<View>(id).performClick()
            // peek leaves the intent in place so that TestHost.next can still take it below.
            val url = shadowOf(home).peekNextStartedActivity().getStringExtra("URL")!!
            // For user 42 on the customers button with an English device, for example, the URL
            // continues "customer/index.php?user=42&device=android&lang=en&time=" then today's
            // date and the stored session key.
            assertEquals("https://portal.example/dsr_app/$path/index.php?user=$userId&device=android&lang=" +
                Locale.getDefault().language + "&time=$today&session_key=$key", url)
            val page = TestHost.next(home, WebviewActivity::class.java)
            // WebviewActivity loads exactly the URL from its extra, unchanged.
            assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
    }

    @Test
    fun sectionsAskForLoginThenConnection() {
        val home = TestHost.start(HomeActivity::class.java).get()
        // Closes the first-run dialogs so that only the login prompt is open.
        TestHost.dialogs().forEach { it.dismiss() }
        home.findViewById<View>(R.id.btnSales).performClick()
        TestHost.press(TestHost.waitForDialog("You need to log in to access sales"))
        TestHost.next(home, LoginActivity::class.java)

        loggedIn()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the connection check fails even though a session now exists.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        home.findViewById<View>(R.id.btnCustomers).performClick()
        TestHost.waitForDialog("You need active internet connection")
        // Neither missing login nor missing connection lets a section page open.
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun representativesPageNeedsPro() {
        loggedIn()
        val home = TestHost.start(HomeActivity::class.java).get()
        home.findViewById<View>(R.id.btnRepresentatives).performClick()
        // The loggedIn session carries no subscription end, so the user is not pro and the dialog
        // leads to SubscriptionActivity.
        TestHost.press(TestHost.waitForDialog("You are not a pro member"))
        TestHost.next(home, SubscriptionActivity::class.java)

        // A subscription end that the server hands over at login
        val (username, _, password) = TestHost.newAccount()
        // 30 days ahead in seconds: 86400 × 30 = 2,592,000 after now.
        TestHost.serverSubscription(username, password, Date().time / 1000 + 86400 * 30)
        val proHome = TestHost.logIn(username, password)
        proHome.findViewById<View>(R.id.btnRepresentatives).performClick()
        assertTrue(TestHost.next(proHome, WebviewActivity::class.java).intent.getStringExtra("URL")!!.contains("/representative/"))
    }

    @Test
    fun emailSharesACopyOfTheDatabase() {
        loggedIn()
        val home = TestHost.start(HomeActivity::class.java).get()
        home.findViewById<Button>(R.id.btnEmail).performClick()
        // No database file exists before DB is first opened, so there is nothing to copy and
        // nothing is shared.
        TestHost.waitForDialog("The database could not be copied")
        assertNull(shadowOf(home).nextStartedActivity)
        // Opening and closing the database through DB creates its file.
        DB(context).writableDatabase.close()
        home.findViewById<Button>(R.id.btnEmail).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        // The share intent lets the receiving app read the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI authority equals the app's package name.
        assertEquals("com.syvovel.dailysalesrecord", uri.authority)
        val copy = File(context.filesDir, DB.DATABASE_NAME)
        assertTrue(uri.path!!.endsWith(DB.DATABASE_NAME))
        // The shared file is a byte-for-byte copy of the database in the files directory.
        assertArrayEquals(context.getDatabasePath(DB.DATABASE_NAME).readBytes(), copy.readBytes())
    }

    @Test
    fun faqPageTakesTheThemeColour() {
        // The stored theme colour ends up as the FAQ page's body background.
        context.getSharedPreferences("dailysales.apiclient", 0).edit().putString("theme.color", "#123456").commit()
        val faq = TestHost.start(FAQActivity::class.java).get()
        val page = shadowOf(faq.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL
        assertTrue(page.data.contains("<body bgcolor=\"#123456\""))
        assertTrue(page.data.contains("Frequently asked questions"))
        faq.findViewById<View>(R.id.ibBack).performClick()
        assertTrue(faq.isFinishing)
    }

    // Taps the middle of the word that a screen shows, through its whole window, as a finger would
    private fun tapWord(activity: Activity, word: String): TextView {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT)
        // single requires exactly one shown TextView with this exact text, so a hidden or repeated
        // label fails the test.
        val label = found.filterIsInstance<TextView>().single { it.text.toString() == word && it.isShown }
        // Window coordinates of the label's top-left corner; with half its size added, a 200×40
        // label at (10, 500) is touched at (110, 520).
        val at = IntArray(2).also { label.getLocationInWindow(it) }
        // The touch goes to the decor view, so the view that receives it is whichever is on top at
        // that point.
        TestHost.touch(activity.window.decorView, at[0] + label.width / 2f, at[1] + label.height / 2f)
        TestHost.idle()
        return label
    }

    @Test
    fun iconButtonsShowTheirWordsAndATapOnTheWordRunsThem() {
        // The tour is switched off so that the Help label opens it from its start.
        context.getSharedPreferences("dailysales.apiclient", 0).edit().putBoolean("firstime", false).commit()
        val home = TestHost.start(HomeActivity::class.java).get()
        tapWord(home, "Settings")
        val settings = TestHost.next(home, SettingsActivity::class.java)
        tapWord(settings, "Back")
        assertTrue(settings.isFinishing)
        val dashboard = tapWord(home, "Dashboard")
        // The Dashboard label lies above the floating button in z order, so a tap on the word
        // reaches the label.
        assertTrue(dashboard.z > home.findViewById<View>(R.id.fab).z)
        assertTrue(TestHost.next(home, WebviewActivity::class.java).intent.getStringExtra("URL")!!.contains("/dashboard/"))
        tapWord(home, "Help")
        assertEquals("Add Customers", shadowOf(TestHost.dialogs().single() as AlertDialog).title)
        // On the profile and themes screens the Photo and Logo labels open an image chooser for a
        // result.
        for (screen in listOf(ProfileActivity::class.java to "Photo", ThemesActivity::class.java to "Logo")) {
            val activity = TestHost.start(screen.first).get()
            tapWord(activity, screen.second)
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivityForResult.intent.action)
        }
    }
}
