/*
 * Drives the account screens under Robolectric: login, registration by email and by social
 * sign-in, password reset by a mailed code, profile editing and photo, and sign-out. Each test
 * calls the screens' click handlers directly or fills their EditTexts. It then waits with
 * TestHost.waitFor or waitForDialog for the asynchronous answers. Results are checked in the app,
 * through APIClient.shared, shared preferences, files and started activities, and on the server
 * through TestHost.serverLogin. Fresh accounts come from TestHost.newAccount. New usernames and
 * emails get System.nanoTime appended so that repeated runs do not collide.
 */
package com.syvovel.dailysalesrecord

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.syvovel.dailysalesrecord.auth.ForgotPasswordActivity
import com.syvovel.dailysalesrecord.auth.LoginActivity
import com.syvovel.dailysalesrecord.auth.ProfileActivity
import com.syvovel.dailysalesrecord.auth.RegisterActivity
import com.syvovel.dailysalesrecord.data.APIClient
import com.syvovel.dailysalesrecord.extensions.resize
import com.syvovel.dailysalesrecord.settings.SettingsActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The application context, whose shared preferences are the same files the app's screens read
     * and write.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.setUp()

    /**
     * The locally stored subscription end in seconds since the epoch, or 0 when none is stored;
     * tests compare it with values built from Date().time / 1000.
     */
    private fun till() = context.getSharedPreferences("dailysales.subscription", 0).getLong("till", 0)

    /**
     * Sets each EditText in the order given, so a later pair for the same id overwrites an earlier
     * one.
     */
    private fun fill(activity: Activity, vararg fields: Pair<Int, String>) {
        for ((id, text) in fields) activity.findViewById<EditText>(id).setText(text)
    }

    @Test
    fun loginStoresSessionAndSubscriptionEnd() {
        val (username, _, password) = TestHost.newAccount()
        // Sixty days ahead in seconds: 86400 × 60 = 5,184,000 added to the current time.
        val end = Date().time / 1000 + 86400 * 60
        // The end is set on the server before login, so the value that later appears in till() can
        // only come from the login answer.
        val userId = TestHost.serverSubscription(username, password, end)
        TestHost.logIn(username, password)
        assertTrue(APIClient.shared.isLoggedIn)
        assertEquals(userId, APIClient.shared.getUserId(context))
        // Login copies the server's subscription end into the local "till" preference unchanged.
        assertEquals(end, till())
    }

    @Test
    fun loginSendsANewerLocalSubscriptionEnd() {
        val (username, _, password) = TestHost.newAccount()
        val end = Date().time / 1000 + 86400 * 10
        // commit writes synchronously, so the local end is already stored when login reads it.
        context.getSharedPreferences("dailysales.subscription", 0).edit().putLong("till", end).commit()
        TestHost.logIn(username, password)
        // The upload of the local end happens after login returns, so the test polls the server
        // until its user_dict carries that exact value.
        TestHost.waitFor { TestHost.serverLogin(username, password).getJSONObject("user_dict").getLong("subscribed_till") == end }
    }

    @Test
    fun loginErrorsHaveTheirDialogs() {
        val (username, _, _) = TestHost.newAccount()
        val login = TestHost.start(LoginActivity::class.java).get()
        // Both fields are still empty here, which gives the first dialog without any request.
        login.login(login.findViewById(R.id.etUsername))
        TestHost.waitForDialog("You need to enter username and password first")
        fill(login, R.id.etUsername to username, R.id.etPassword to "wrong-password")
        login.login(login.findViewById(R.id.etUsername))
        TestHost.waitForDialog("Incorrect username or password")
        // Nothing listens on port 1 of the local machine, so the request fails at the network
        // level and yields the third error dialog.
        APIClient.mBaseURL = "http://127.0.0.1:1/index.php"
        login.login(login.findViewById(R.id.etUsername))
        // Only the start of the text is fixed; what follows the title depends on the network
        // error.
        TestHost.waitFor { TestHost.dialogs().size == 3 }
        assertTrue(TestHost.text(TestHost.lastDialog()).startsWith("Can't log in|"))
        assertFalse(APIClient.shared.isLoggedIn)
        // None of the three failures leaves the login screen or opens another one.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun registerByEmailLogsIn() {
        val login = TestHost.start(LoginActivity::class.java).get()
        // The register handler on the login screen opens RegisterActivity, which TestHost.next
        // takes from the started activities.
        login.register(login.findViewById(R.id.etUsername))
        val register = TestHost.next(login, RegisterActivity::class.java)
        val email = "new" + System.nanoTime() + "@shop.example"
        fill(register, R.id.etEmail to email, R.id.etPassword to "longenough")
        register.go(register.findViewById(R.id.etEmail))
        // Registration answers asynchronously; peeking until an activity is queued keeps
        // TestHost.next from reading too early.
        TestHost.waitFor { shadowOf(register).peekNextStartedActivity() != null }
        TestHost.next(register, HomeActivity::class.java)
        assertTrue(APIClient.shared.isLoggedIn)
        // A success of 1 from a direct server login proves the account exists with this password.
        assertEquals(1, TestHost.serverLogin(email, "longenough").getInt("success"))
    }

    @Test
    fun registerValidationDialogs() {
        val (_, takenEmail, _) = TestHost.newAccount()
        val register = TestHost.start(RegisterActivity::class.java).get()
        // Both rows use the 5-letter password "short". The first fails on the email format, so the
        // email is checked before the password. The second has a valid, unused email and so fails
        // because the password is shorter than 8.
        for ((email, message) in listOf("not-an-email" to "Email has incorrect format",
                "fresh" + System.nanoTime() + "@shop.example" to "Password should be at least 8 character long")) {
            fill(register, R.id.etEmail to email, R.id.etPassword to "short")
            register.go(register.findViewById(R.id.etEmail))
            TestHost.waitForDialog(message)
        }
        // A valid 10-letter password with an email that newAccount already used makes the server
        // refuse the registration.
        fill(register, R.id.etEmail to takenEmail, R.id.etPassword to "longenough")
        register.go(register.findViewById(R.id.etEmail))
        TestHost.waitForDialog("Username/email already exists.")
        // No failed registration moves on to another screen.
        assertNull(shadowOf(register).nextStartedActivity)
    }

    @Test
    fun socialSignInRegistersOnceThenLogsIn() {
        val email = "social" + System.nanoTime() + "@mail.example"
        val login = TestHost.start(LoginActivity::class.java).get()
        // The providers' own screens start; here they are absent, so the email is handed on below
        login.loginWithGoogle(login.findViewById(R.id.etUsername))
        // Google sign-in starts the Play services sign-in screen, recognised here only by the end
        // of its class name.
        assertTrue(shadowOf(login).nextStartedActivity.component!!.className.endsWith(".SignInHubActivity"))
        login.loginWithFacebook(login.findViewById(R.id.etUsername))
        assertEquals("com.facebook.FacebookActivity", shadowOf(login).nextStartedActivity.component!!.className)
        // The first social login for an unknown email creates the account and ends on
        // HomeActivity.
        login.socialLogin(email, "654321", email)
        TestHost.waitFor { shadowOf(login).peekNextStartedActivity() != null }
        TestHost.next(login, HomeActivity::class.java)
        val firstId = APIClient.shared.getUserId(context)

        // Repeating the same social login from RegisterActivity after logging out must reach the
        // same account, so the user ids are compared.
        APIClient.shared.logOut(context)
        val register = TestHost.start(RegisterActivity::class.java).get()
        register.socialLogin(email, "654321", email)
        TestHost.waitFor { shadowOf(register).peekNextStartedActivity() != null }
        TestHost.next(register, HomeActivity::class.java)
        assertEquals(firstId, APIClient.shared.getUserId(context))
    }

    @Test
    fun resetPasswordByMailedCode() {
        val (username, email, _) = TestHost.newAccount()
        val login = TestHost.start(LoginActivity::class.java).get()
        login.forgotPassword(login.findViewById(R.id.etUsername))
        val reset = TestHost.next(login, ForgotPasswordActivity::class.java)
        // With the field empty, nothing is sent and no dialog appears once the looper is idle.
        reset.resetPassword(reset.findViewById<View>(R.id.etUsername))
        TestHost.idle()
        assertTrue(TestHost.dialogs().isEmpty())

        fill(reset, R.id.etUsername to email)
        reset.resetPassword(reset.findViewById<View>(R.id.etUsername))
        val codeDialog = TestHost.waitForDialog("type the code from email")
        // The progress indicator is cleared before the code dialog shows.
        assertNull(reset.hud)
        // Pressing with an empty input gives the empty-code error instead of a request.
        TestHost.press(codeDialog)
        TestHost.waitForDialog("Code can't be empty").dismiss()

        // A second request mails a second code. The log then holds two "MAIL to" lines for this
        // address, so splitting on that text gives 3 pieces.
        reset.resetPassword(reset.findViewById<View>(R.id.etUsername))
        TestHost.waitFor { TestHost.log.readText().split("MAIL to $email").size == 3 }
        // last() picks the code from the second mail, the one matching the dialog that is now
        // open.
        val code = Regex("MAIL to $email: your password reset code is (\\d+)").findAll(TestHost.log.readText()).last().groupValues[1]
        val second = TestHost.waitForDialog("type the code from email")
        second.inputEditText!!.setText(code)
        TestHost.press(second)
        val passwordDialog = TestHost.waitForDialog("type your new password")
        passwordDialog.inputEditText!!.setText("brand-new-1")
        TestHost.press(passwordDialog)
        TestHost.waitForDialog("Success")
        // Logging in with the new password proves the reset reached the server.
        assertEquals(1, TestHost.serverLogin(username, "brand-new-1").getInt("success"))
    }

    @Test
    fun profileUpdatesTheAccount() {
        val (username, email, password) = TestHost.newAccount()
        TestHost.logIn(username, password)
        val profile = TestHost.start(ProfileActivity::class.java).get()
        // The profile loads the account asynchronously; the email appearing in its field marks the
        // end of that load.
        TestHost.waitFor { profile.findViewById<EditText>(R.id.etEmail).text.toString() == email }
        assertEquals(username, profile.findViewById<EditText>(R.id.etUsername).text.toString())
        // "pw" has 2 characters, under the profile's 4-character minimum, which is lower than the
        // 8 that registration asks for.
        fill(profile, R.id.etEmail to "moved$email", R.id.etPhoneNumber to "5550199", R.id.etPassword to "pw")
        profile.go(profile.findViewById(R.id.btnGo))
        TestHost.waitForDialog("Password should be at least 4 character long")
        fill(profile, R.id.etPassword to "changed1")
        profile.go(profile.findViewById(R.id.btnGo))
        // Pressing the success dialog closes the profile screen.
        TestHost.press(TestHost.waitForDialog("Your profile was successfully updated."))
        assertTrue(profile.isFinishing)
        // Only the new password logs in, and its user_dict shows the stored email and phone
        // number.
        val user = TestHost.serverLogin(username, "changed1").getJSONObject("user_dict")
        assertEquals("moved$email", user.getString("email"))
        assertEquals("5550199", user.getString("phonenumber"))
    }

    @Test
    fun profileRegistersWhenLoggedOut() {
        val profile = TestHost.start(ProfileActivity::class.java).get()
        // Without a session the profile screen works as a registration form, and its button says
        // so.
        assertEquals("Register", profile.findViewById<TextView>(R.id.btnGo).text.toString())
        val name = "shop" + System.nanoTime()
        // The trailing "!" fails the username check while the other fields are valid.
        fill(profile, R.id.etUsername to "$name!", R.id.etEmail to "$name@shop.example", R.id.etPhoneNumber to "5550100", R.id.etPassword to "abcd")
        profile.go(profile.findViewById(R.id.btnGo))
        TestHost.waitForDialog("Username can contain only digits and numbers")
        // The username is fixed here, but the hyphen in "555-0100" now fails the phone format.
        fill(profile, R.id.etUsername to name, R.id.etPhoneNumber to "555-0100")
        profile.go(profile.findViewById(R.id.btnGo))
        TestHost.waitForDialog("Phone number has incorrect format")
        fill(profile, R.id.etPhoneNumber to "5550100")
        // With every field valid and "abcd" meeting the 4-character minimum, registration ends on
        // HomeActivity.
        profile.go(profile.findViewById(R.id.btnGo))
        TestHost.waitFor { shadowOf(profile).peekNextStartedActivity() != null }
        TestHost.next(profile, HomeActivity::class.java)
        assertEquals(1, TestHost.serverLogin(name, "abcd").getInt("success"))
    }

    @Test
    fun profilePhotoIsPickedStoredAndShownRound() {
        val profile = TestHost.start(ProfileActivity::class.java).get()
        profile.addPhoto(profile.findViewById(R.id.ibProfilePhoto))
        // addPhoto starts a chooser for a result rather than a plain activity.
        val chooser = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val picked = File(context.cacheDir, "camera.jpg")
        // A 40×30 JPEG in the cache directory serves as the picked picture.
        picked.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Delivering RESULT_OK with the file's URI makes the profile copy it byte for byte to
        // profile.jpg and store the time in seconds in profile.txt.
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertArrayEquals(picked.readBytes(), File(context.filesDir, "profile.jpg").readBytes())
        val stamp = File(context.filesDir, "profile.txt").readText().toLong()
        // Up to 60 seconds may pass between the stored time and this check.
        assertTrue(Date().time / 1000 - stamp in 0..60)
        assertNotNull(profile.findViewById<ImageButton>(R.id.ibProfilePhoto).drawable)
        // Shrunk to fit its box: a wide picture by its width, a tall one by its height
        assertEquals(listOf(300, 150, 256, 512), listOf(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).resize(300, 200),
            Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).resize(512, 512)).flatMap { listOf(it.width, it.height) })
    }

    @Test
    fun signOutClearsTheSession() {
        val (username, _, password) = TestHost.newAccount()
        TestHost.logIn(username, password)
        // A subscription end is stored so that sign-out's reset of it to 0 can be seen.
        context.getSharedPreferences("dailysales.subscription", 0).edit().putLong("till", Date().time / 1000 + 999).commit()
        val settings = TestHost.start(SettingsActivity::class.java)
        val activity = settings.get()
        val signIn = activity.findViewById<TextView>(R.id.tvSignIn)
        assertEquals("Sign out", signIn.text.toString())
        // The same TextView reads "Sign out" while logged in; clicking it logs out and opens
        // LoginActivity.
        signIn.performClick()
        TestHost.next(activity, LoginActivity::class.java)
        assertFalse(APIClient.shared.isLoggedIn)
        assertEquals(0L, till())
        // Pausing and resuming makes the settings screen re-read the session, so the label turns
        // to "Sign in" and the profile entry dims to 0.3 alpha.
        settings.pause().resume()
        assertEquals("Sign in", signIn.text.toString())
        assertEquals(0.3f, activity.findViewById<View>(R.id.tvProfile).alpha)
    }
}
