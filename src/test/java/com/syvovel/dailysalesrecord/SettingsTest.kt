/*
 * Robolectric tests drive the settings screens against the local API server that TestHost starts,
 * by clicking views or calling the activities' handler methods directly, then checking started
 * intents, shown dialogs, shared preferences and what the server returns to a fresh login. Before
 * each test, TestHost.setUp points APIClient at that server and replaces APIClient.shared. Tests
 * that need a real account create one with TestHost.newAccount and log in through LoginActivity's
 * screen. The helpers cells and fill read and type into the representative rows that
 * RepresentativesActivity lays out.
 */
package com.syvovel.dailysalesrecord

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.slider.LightnessSlider
import com.syvovel.dailysalesrecord.data.APIClient
import com.syvovel.dailysalesrecord.settings.LanguageActivity
import com.syvovel.dailysalesrecord.settings.NotificationsActivity
import com.syvovel.dailysalesrecord.settings.RepresentativeAddCell
import com.syvovel.dailysalesrecord.settings.RepresentativesActivity
import com.syvovel.dailysalesrecord.settings.SettingsActivity
import com.syvovel.dailysalesrecord.settings.SubscriptionActivity
import com.syvovel.dailysalesrecord.settings.SupportActivity
import com.syvovel.dailysalesrecord.settings.ThemesActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * This is the Robolectric application, so the shared preferences read through it are the same
     * ones the activities write.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.setUp()

    @Test
    fun settingsMenuRows() {
        // With no login, the sign-in row reads "Sign in" and the profile, themes, support and
        // online-version rows are dimmed to alpha 0.3.
        val settings = TestHost.start(SettingsActivity::class.java).get()
        assertEquals("Sign in", settings.findViewById<android.widget.TextView>(R.id.tvSignIn).text.toString())
        for (id in listOf(R.id.tvProfile, R.id.tvThemes, R.id.tvSupport, R.id.tvOnlineVersion)) {
            assertEquals(0.3f, settings.findViewById<View>(id).alpha)
        }
        settings.goPrivacyPolicy(settings.findViewById(R.id.tvSignIn))
        // nextStartedActivity removes the intent it returns, so each later check sees only starts
        // made after this one.
        val browser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.shopledger.example/privacy.php", browser.dataString)
        settings.goSubscription(settings.findViewById(R.id.tvSignIn))
        // next fails unless the last started intent targets SubscriptionActivity, then launches
        // that activity from the intent.
        TestHost.next(settings, SubscriptionActivity::class.java)

        // Marks user 3 as logged in; a second SettingsActivity is built afterwards so its rows are
        // set up for a logged-in user and shown at full alpha.
        APIClient.shared.setUserId(context, 3, "key3", -1, null, null, null)
        val logged = TestHost.start(SettingsActivity::class.java).get()
        assertEquals(1.0f, logged.findViewById<View>(R.id.tvThemes).alpha)
        logged.goOnlineVersion(logged.findViewById(R.id.tvSignIn))
        assertEquals("https://www.shopledger.example/online", shadowOf(logged).nextStartedActivity.dataString)
        // Language and themes stay behind the Pro offer
        logged.goLanguage(logged.findViewById(R.id.tvSignIn))
        logged.goThemes(logged.findViewById(R.id.tvSignIn))
        // text joins title and content with "|", so the prefix matches the dialog title; a count
        // of 2 means each of the two calls showed its own Pro dialog.
        assertEquals(2, TestHost.dialogs().count { TestHost.text(it).startsWith("Pro Subscription|") })
        // Null means neither LanguageActivity nor ThemesActivity was started.
        assertNull(shadowOf(logged).nextStartedActivity)
        // Pressing the positive button of the newest dialog is what starts SubscriptionActivity.
        TestHost.press(TestHost.lastDialog())
        TestHost.next(logged, SubscriptionActivity::class.java)
    }

    @Test
    fun languageIsSavedAndHomeOpensInIt() {
        APIClient.shared.setUserId(context, 3, "key3", -1, null, null, null)
        val languages = TestHost.start(LanguageActivity::class.java).get()
        val list = languages.findViewById<ListView>(R.id.languageListView)
        assertEquals("Español", list.adapter.getItem(2))
        // Position 2 is the Spanish entry checked above, so the click selects it and the app
        // restarts into HomeActivity.
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        val home = TestHost.next(languages, HomeActivity::class.java)
        assertEquals("es", home.resources.configuration.locales[0].language)
        home.findViewById<View>(R.id.btnSales).performClick()
        // The ampersands on both sides require lang=es to be a middle query parameter of the sales
        // URL.
        assertTrue(shadowOf(home).nextStartedActivity.getStringExtra("URL")!!.contains("&lang=es&"))
        // Locale.setDefault is global to the JVM, so the default is reset to keep later tests in
        // English.
        Locale.setDefault(Locale.US)
    }

    @Test
    fun notificationsAreKeptByTheServer() {
        val (username, _, password) = TestHost.newAccount()
        TestHost.logIn(username, password)
        val screen = TestHost.start(NotificationsActivity::class.java).get()
        // hud becomes null once the server's answer has loaded the switches; setting them earlier
        // could be overwritten by that answer.
        TestHost.waitFor { screen.hud == null }
        screen.findViewById<Switch>(R.id.swiMonthlyReport).isChecked = true
        screen.findViewById<Switch>(R.id.swiStockLowNotif).isChecked = true
        // The stock report switch is left as loaded, which for a new account is off, as checked
        // below.
        screen.saveNotifications(screen.findViewById(R.id.swiStockReport))
        // Saving finishes the activity, so isFinishing marks that the server has stored the
        // switches.
        TestHost.waitFor { screen.isFinishing }
        val again = TestHost.start(NotificationsActivity::class.java).get()
        TestHost.waitFor { again.hud == null }
        assertTrue(again.findViewById<Switch>(R.id.swiMonthlyReport).isChecked)
        assertFalse(again.findViewById<Switch>(R.id.swiStockReport).isChecked)
        assertTrue(again.findViewById<Switch>(R.id.swiStockLowNotif).isChecked)
    }

    @Test
    fun themeColourNameAndLogo() {
        val (username, _, password) = TestHost.newAccount()
        TestHost.logIn(username, password)
        val userId = APIClient.shared.getUserId(context)
        val themes = TestHost.start(ThemesActivity::class.java).get()
        val picker = themes.findViewById<ColorPickerView>(R.id.colorPickerView)
        // A new account starts with this colour selected in the picker.
        assertEquals(0xFF2BB673.toInt(), picker.selectedColor)
        // A tap three quarters across and halfway down selects a different colour, and the root
        // background follows it immediately.
        TestHost.touch(picker, picker.width * 0.75f, picker.height * 0.5f)
        val picked = picker.selectedColor
        assertNotEquals(0xFF2BB673.toInt(), picked)
        assertEquals(picked, (themes.findViewById<LinearLayout>(R.id.llRoot).background as ColorDrawable).color)
        val slider = themes.findViewById<LightnessSlider>(R.id.lightnessSlider)
        // A tap near the top of the lightness slider changes the selected colour again.
        TestHost.touch(slider, slider.width * 0.5f, 5f)
        val darker = picker.selectedColor
        assertNotEquals(picked, darker)
        // Masking with 0xFFFFFF drops the alpha byte and the format prints six uppercase hex
        // digits, e.g. 0xFF1A5C3D becomes "#1A5C3D".
        val hex = String.format("#%06X", 0xFFFFFF and darker)
        // The colour is sent asynchronously, so the test polls fresh server logins until user_dict
        // carries the same hex.
        TestHost.waitFor { TestHost.serverLogin(username, password).getJSONObject("user_dict").getString("color") == hex }
        // Typing alone saves the name; no button is pressed.
        themes.findViewById<EditText>(R.id.etCompanyName).setText("Acme Ltd")
        TestHost.waitFor { TestHost.serverLogin(username, password).getJSONObject("user_dict").getString("company_name") == "Acme Ltd" }

        themes.addPhoto(themes.findViewById(R.id.ibCompanyLogo))
        // addPhoto starts an activity for result; the test answers it with a file URI pointing to
        // a 64 by 64 PNG written to the cache.
        val chooser = shadowOf(themes).nextStartedActivityForResult
        val file = File(context.cacheDir, "logo-picked.png")
        file.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(themes).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val logo = File(APIClient.getLogoPath(context))
        val uploaded = File(TestHost.data, "files/logo/$userId.png")
        // The server keeps the upload under files/logo/<userId>.png; sizes are polled until equal,
        // then the bytes are compared with the local logo file.
        TestHost.waitFor { uploaded.exists() && uploaded.length() == logo.length() }
        assertArrayEquals(logo.readBytes(), uploaded.readBytes())

        themes.finish()
        assertEquals(hex, context.getSharedPreferences("dailysales.apiclient", 0).getString("theme.color", ""))
        val settings = TestHost.start(SettingsActivity::class.java).get()
        // The toolbar uses the chosen colour fully opaque: OR with 0xFF000000 sets the alpha byte
        // to FF.
        assertEquals(darker or 0xFF000000.toInt(), (settings.findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable).color)
    }

    @Test
    fun supportMessageIsDelivered() {
        val (username, email, password) = TestHost.newAccount()
        TestHost.logIn(username, password)
        val support = TestHost.start(SupportActivity::class.java).get()
        // The email arrives asynchronously from the server, while the name field already holds the
        // username.
        TestHost.waitFor { support.findViewById<EditText>(R.id.etEmail).text.toString() == email }
        assertEquals(username, support.findViewById<EditText>(R.id.etName).text.toString())
        // Subject is checked before message: with both empty, the subject dialog appears first,
        // then the subject is filled and the message is tested.
        for ((id, title) in listOf(R.id.etSubject to "Subject is empty", R.id.etMessage to "Message is empty")) {
            support.send(support.findViewById(id))
            TestHost.waitForDialog(title).dismiss()
            support.findViewById<EditText>(id).setText("Sync question")
        }
        // Nothing listens on port 1, so the send fails with an error dialog and the screen stays
        // open.
        APIClient.mBaseURL = "http://127.0.0.1:1/index.php"
        support.send(support.findViewById(R.id.etMessage))
        TestHost.waitForDialog("Message couldn't be sent").dismiss()
        assertFalse(support.isFinishing)
        TestHost.setUp()
        // After setUp replaces APIClient.shared, autoLogin is called to log the new client back in
        // before the send is retried.
        APIClient.shared.autoLogin(context)
        support.send(support.findViewById(R.id.etMessage))
        TestHost.press(TestHost.waitForDialog("Message was successfully sent"))
        assertTrue(support.isFinishing)
        // The server log records the support mail as sender name and email, subject, a newline,
        // the message, then device, app version and user id.
        assertTrue(TestHost.log.readText().contains("MAIL to support from $username <$email>: Sync question\nSync question device: "))
        assertTrue(TestHost.log.readText().contains(" version: 1.0 userid: " + APIClient.shared.getUserId(context)))
    }

    private fun cells(screen: Activity): List<RepresentativeAddCell> {
        val list = screen.findViewById<LinearLayout>(R.id.llRepresentatives)
        // Every child of llRepresentatives is cast to RepresentativeAddCell; any other child type
        // would throw here.
        return (0 until list.childCount).map { list.getChildAt(it) as RepresentativeAddCell }
    }

    private fun fill(cell: View, username: String, email: String, password: String) {
        cell.findViewById<EditText>(R.id.etUsername).setText(username)
        cell.findViewById<EditText>(R.id.etEmail).setText(email)
        cell.findViewById<EditText>(R.id.etPassword).setText(password)
    }

    @Test
    fun representativesAreAddedUpdatedAndDeleted() {
        val (owner, _, ownerPassword) = TestHost.newAccount()
        TestHost.logIn(owner, ownerPassword)
        val screen = TestHost.start(RepresentativesActivity::class.java).get()
        // A new owner sees one row, the empty row for adding.
        TestHost.waitFor { cells(screen).size == 1 }
        // nanoTime keeps the representative's username unique across runs against the same server.
        val rep = "rep" + System.nanoTime()
        // The empty email triggers the "All fields are compulsory" dialog.
        fill(cells(screen)[0], rep, "", "rep-pass")
        cells(screen)[0].findViewById<Button>(R.id.btnAdd).performClick()
        TestHost.waitForDialog("All fields are compulsory").dismiss()
        fill(cells(screen)[0], rep, "$rep@shop.example", "rep-pass")
        cells(screen)[0].findViewById<Button>(R.id.btnAdd).performClick()
        TestHost.waitForDialog("Success!").dismiss()
        // After a successful add there are two rows, and the first is the saved representative,
        // whose button now reads Update.
        assertEquals(2, cells(screen).size)
        assertEquals("Update", cells(screen)[0].findViewById<Button>(R.id.btnAdd).text.toString())

        cells(screen)[0].findViewById<EditText>(R.id.etEmail).setText("$rep@branch.example")
        cells(screen)[0].findViewById<Button>(R.id.btnAdd).performClick()
        TestHost.waitForDialog("Success!").dismiss()
        assertEquals("$rep@branch.example", cells(screen)[0].findViewById<EditText>(R.id.etEmail).text.toString())

        // The representative logs in as one: the owner's tiles are hidden
        val repHome = TestHost.logIn("$rep@branch.example", "rep-pass")
        // Logging in with the updated email works, and as a representative the Representatives
        // button and Suppliers tile are invisible.
        assertTrue(APIClient.shared.isRepresentative)
        assertEquals(View.INVISIBLE, repHome.findViewById<View>(R.id.btnRepresentatives).visibility)
        assertEquals(View.INVISIBLE, repHome.findViewById<View>(R.id.tvSuppliers).visibility)

        val ownerHome = TestHost.logIn(owner, ownerPassword)
        assertEquals(View.VISIBLE, ownerHome.findViewById<View>(R.id.btnStore).visibility)
        val again = TestHost.start(RepresentativesActivity::class.java).get()
        TestHost.waitFor { cells(again).size == 2 }
        cells(again)[0].findViewById<Button>(R.id.btnDelete).performClick()
        TestHost.waitFor { cells(again).size == 1 }
        // After the delete, a server login with the representative's credentials fails with
        // success 0.
        assertEquals(0, TestHost.serverLogin("$rep@branch.example", "rep-pass").getInt("success"))
    }
}
