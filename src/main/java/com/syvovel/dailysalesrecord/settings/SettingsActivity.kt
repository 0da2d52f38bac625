/*
 * Drives a settings menu whose handlers gate navigation on login state, connectivity and, for some
 * rows, a subscription offer. Four handlers open web portal pages in WebviewActivity, using a
 * query string built from the user id, the device language, today's date and the stored session
 * key; the rest open local activities or the browser. onResume relabels the sign-in row and dims
 * the login-only rows every time the screen returns, so coming back from LoginActivity updates
 * them. isNetworkConnected and loginChecker both show their own dialogs as a side effect of being
 * checked.
 */
package com.syvovel.dailysalesrecord.settings

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.syvovel.dailysalesrecord.BaseActivity
import com.syvovel.dailysalesrecord.R
import com.syvovel.dailysalesrecord.WebviewActivity
import com.syvovel.dailysalesrecord.auth.LoginActivity
import com.syvovel.dailysalesrecord.data.APIClient
import com.syvovel.dailysalesrecord.extensions.offerSubscriptionIfNotSubscribed
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SettingsActivity : BaseActivity(R.layout.activity_settings) {

    /**
     * Reading this property has effects. Each read queries ConnectivityManager and, when no active
     * connected network is found, shows a dialog before returning false. Callers read it once per
     * tap, so one tap raises at most one such dialog.
     */
    private val isNetworkConnected: Boolean
        private get() {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            if (cm.activeNetworkInfo != null && cm.activeNetworkInfo!!.isConnected) {
                return true
            }

            MaterialDialog.Builder(this)
                    .title("You need active internet connection")
                    .content("You need to connect to the internet to use this app. Please connect to the internet now")
                    .positiveText(android.R.string.yes)
                    .onPositive { dialog, which -> dialog.cancel() }
                    .show()

            return false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ibBack = findViewById<ImageButton>(R.id.ibBack)
        ibBack.setOnClickListener(View.OnClickListener { finish() })

    }

    override fun onResume() {
        super.onResume()

        // Rows dim to 0.3 when signed out. goThemes, goSupport and goOnlineVersion then ignore
        // taps, while goProfile shows the login prompt.
        if (APIClient.shared.isLoggedIn) {
            findViewById<TextView>(R.id.tvSignIn).setText(R.string.sign_out)
            findViewById<TextView>(R.id.tvProfile).setAlpha(1.0f)
            findViewById<TextView>(R.id.tvThemes).setAlpha(1.0f)
            findViewById<TextView>(R.id.tvSupport).setAlpha(1.0f)
            findViewById<TextView>(R.id.tvOnlineVersion).setAlpha(1.0f)
        } else {
            findViewById<TextView>(R.id.tvSignIn).setText(R.string.sign_in)
            findViewById<TextView>(R.id.tvProfile).setAlpha(0.3f)
            findViewById<TextView>(R.id.tvThemes).setAlpha(0.3f)
            findViewById<TextView>(R.id.tvSupport).setAlpha(0.3f)
            findViewById<TextView>(R.id.tvOnlineVersion).setAlpha(0.3f)
        }

    }

    fun goBack(view: View) {
        finish()
    }

    /**
     * Login is checked before connectivity, so a signed-out user sees only the login prompt and
     * the network is never queried. The query string carries the user id, "android", the default
     * locale's language code such as "en", the date as yyyy-MM-dd and the stored session key,
     * concatenated as they are. goDashboard, goFAQ and goProfile repeat these steps with a
     * different path, so a change to the parameters has to be made in all four.
     */
    fun goBussinessInformation(view: View) {
        if (loginChecker("expense") == false) { return }
        if (isNetworkConnected == false) { return }

        // The en-US locale fixes the digits and separators whatever the device locale, so the
        // server receives the date in one form.
        val df = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
        val date = Date()
        val dateString = df.format(date)

        val pref = getSharedPreferences("dailysales.apiclient", MODE_PRIVATE)

        val urlApiKey = pref.getString("sessionKey", "")
        val userId = APIClient.shared.getUserId(this)
        val defaultLocale = Locale.getDefault()
        val lang = defaultLocale.language
        openActivityWithUrl(WebviewActivity::class.java, "https://shopledger.example/portal/business/index.php?user=" + userId + "&device=android&lang=" + lang + "&time=" + dateString + "&session_key=" + urlApiKey)
    }

    fun goDashboard(view: View) {
        if(loginChecker("dashboard") == false) { return; }
        if (isNetworkConnected == false) { return }

        val df = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
        val date = Date()
        val dateString = df.format(date)

        val pref = getSharedPreferences("dailysales.apiclient", MODE_PRIVATE)

        val urlApiKey = pref.getString("sessionKey", "")
        val userId = APIClient.shared.getUserId(this)
        val defaultLocale = Locale.getDefault()
        val lang = defaultLocale.language
        openActivityWithUrl(WebviewActivity::class.java, "https://shopledger.example/portal/dashboard/index.php?user=" + userId + "&device=android&lang=" + lang + "&time=" + dateString + "&session_key=" + urlApiKey)
    }

    fun goFAQ(view: View) {
        if(loginChecker("faq") == false) { return; }
        if (isNetworkConnected == false) { return }

        val df = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
        val date = Date()
        val dateString = df.format(date)

        val pref = getSharedPreferences("dailysales.apiclient", MODE_PRIVATE)

        val urlApiKey = pref.getString("sessionKey", "")
        val userId = APIClient.shared.getUserId(this)
        val defaultLocale = Locale.getDefault()
        val lang = defaultLocale.language
        openActivityWithUrl(WebviewActivity::class.java, "https://shopledger.example/portal/faq/index.php?user=" + userId + "&device=android&lang=" + lang + "&time=" + dateString + "&session_key=" + urlApiKey)
    }

    fun goLanguage(view: View) {
        // The subscription offer is consulted only for signed-in users. When
        // offerSubscriptionIfNotSubscribed returns true, the language screen is not opened, and a
        // signed-out tap does nothing.
        if (APIClient.shared.isLoggedIn) { if (offerSubscriptionIfNotSubscribed()) { return }; openActivity(LanguageActivity::class.java) }
    }

    fun goNotifications(view: View) {
        if (APIClient.shared.isLoggedIn) { openActivity(NotificationsActivity::class.java) }
    }

    /**
     * Opens the external browser rather than WebviewActivity, and sends no user id or session key.
     */
    fun goOnlineVersion(view: View) {
        if (APIClient.shared.isLoggedIn) {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shopledger.example/online"))
            startActivity(browserIntent)
        }
    }

    /**
     * Needs neither login nor connectivity, unlike the portal rows.
     */
    fun goPrivacyPolicy(view: View) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shopledger.example/privacy.php"))
        startActivity(browserIntent)
    }

    fun goProfile(view: View) {
        if(loginChecker("profile") == false){ return }
        if (isNetworkConnected == false) { return }

        val df = SimpleDateFormat("yyyy-MM-dd", Locale("en", "US"))
        val date = Date()
        val dateString = df.format(date)

        val pref = getSharedPreferences("dailysales.apiclient", MODE_PRIVATE)

        val urlApiKey = pref.getString("sessionKey", "")
        val userId = APIClient.shared.getUserId(this)
        val defaultLocale = Locale.getDefault()
        val lang = defaultLocale.language
        openActivityWithUrl(WebviewActivity::class.java, "https://shopledger.example/portal/profile/index.php?user=" + userId + "&device=android&lang=" + lang + "&time=" + dateString + "&session_key=" + urlApiKey)
    }

    /**
     * One row serves to sign out and to sign in: a signed-in user is logged out first, then
     * LoginActivity opens in both cases.
     */
    fun goSignIn(view: View) {
        if (APIClient.shared.isLoggedIn) { APIClient.shared.logOut(this) }
        openActivity(LoginActivity::class.java)
    }

    /**
     * Opens without any login check, so signed-out users can reach the subscription screen.
     */
    fun goSubscription(view: View) {
        openActivity(SubscriptionActivity::class.java)
    }

    fun goSupport(view: View) {
        if (APIClient.shared.isLoggedIn) { openActivity(SupportActivity::class.java) }
    }

    fun goThemes(view: View) {
        if (APIClient.shared.isLoggedIn) { if (offerSubscriptionIfNotSubscribed()) { return }; openActivity(ThemesActivity::class.java) }
    }

    /**
     * Returns at once, before the user answers: false while signed out with the dialog still
     * showing, true otherwise. The page text is inserted into the message, and Yes opens
     * LoginActivity, after which onResume refreshes the rows when the user comes back.
     */
    fun loginChecker(page: String): Boolean {
        if (!APIClient.shared.isLoggedIn) {

            MaterialDialog.Builder(this)
                    .title("You are not logged in")
                    .content("You need to log in to access " + page + ". Would you like to do it now?")
                    .positiveText(android.R.string.yes)
                    .onPositive { dialog, which ->
                        dialog.dismiss()
                        startActivity(Intent(this, LoginActivity::class.java))
                    }
                    .negativeText(android.R.string.no)
                    .onNegative { dialog, which -> dialog.cancel() }
                    .show()

            return false
        }

        return true
    }

}
