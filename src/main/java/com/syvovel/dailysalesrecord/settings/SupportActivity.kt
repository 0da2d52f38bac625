/*
 * A support contact form: for a logged-in user it fetches the profile from APIClient behind a
 * blocking spinner and fills the name and email fields from the reply. send checks the four fields
 * in order and shows a dialog for the first empty one. Otherwise it appends device info, the app
 * version name and the user id to the message and posts it through APIClient.sendEmailFrom. Both
 * API calls report through an APIClient.Delegate callback, and an int "success" value above zero
 * means the call worked. A missing key leaves it at 0, which counts as failure, and a successful
 * send closes the screen once the user confirms.
 */
package com.syvovel.dailysalesrecord.settings

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import com.afollestad.materialdialogs.MaterialDialog
import com.kaopiz.kprogresshud.KProgressHUD
import com.syvovel.dailysalesrecord.BaseActivity
import com.syvovel.dailysalesrecord.R
import com.syvovel.dailysalesrecord.data.APIClient
import com.syvovel.dailysalesrecord.data.GlobalSettings
import org.json.JSONException
import org.json.JSONObject

class SupportActivity : BaseActivity(R.layout.activity_support) {

    /**
     * The View parameter matches the signature of a click handler; the method only calls finish.
     */
    fun goBack(v: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<ImageButton>(R.id.ibBack).setOnClickListener {
            finish()
        }

        // Prefill is tried only for a logged-in user; otherwise the fields stay as the layout
        // defines them.
        if (APIClient.shared.isLoggedIn) {
            // The spinner cannot be cancelled, so input stays blocked until the callback dismisses
            // it, which it does first for every result.
            val hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait...")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show()

            APIClient.shared.getUserInfo(this, object: APIClient.Delegate {
                override fun apiCompleted(result: Any?, error: String?) {
                    hud.dismiss()

                    // A result that is not a JSONObject, such as null on a failed request, leaves
                    // the fields untouched; the error string is never read.
                    if (result is JSONObject) {
                        // Defaults to 0 so a reply without an int "success" key is treated as
                        // failure.
                        var success:Int = 0
                        try {
                            success = result.getInt("success")
                        } catch(e: JSONException) {
                            e.printStackTrace()
                        }

                        if (success > 0) {
                            // Each key is read on its own, so a missing email still fills the
                            // name, and the missing field is set to empty text.
                            var username:String = ""
                            try {
                                username = result.getString("username")
                            } catch(e: JSONException) {
                                e.printStackTrace()
                            }

                            var email:String = ""
                            try {
                                email = result.getString("email")
                            } catch(e: JSONException) {
                                e.printStackTrace()
                            }

                            findViewById<EditText>(R.id.etName).setText(username)
                            findViewById<EditText>(R.id.etEmail).setText(email)
                        }
                    }
                }
            })
        }
    }

    /**
     * Only isEmpty is checked, so whitespace-only text counts as filled; the first empty field in
     * name, email, subject, message order gets its own dialog.
     */
    fun send(v: View) {
        val name = findViewById<EditText>(R.id.etName).text.toString()
        val email = findViewById<EditText>(R.id.etEmail).text.toString()
        val subject = findViewById<EditText>(R.id.etSubject).text.toString()
        val message = findViewById<EditText>(R.id.etMessage).text.toString()

        if (name.isEmpty()){
            MaterialDialog.Builder(this)
                    .title("Name is empty")
                    .content("Please fill in all the fields of the form")
                    .positiveText(android.R.string.ok)
                    .show()

        } else if (email.isEmpty()){
            MaterialDialog.Builder(this)
                .title("Email is empty")
                .content("Please fill in all the fields of the form")
                .positiveText(android.R.string.ok)
                .show()

        } else if (subject.isEmpty()){
            MaterialDialog.Builder(this)
                .title("Subject is empty")
                .content("Please fill in all the fields of the form")
                .positiveText(android.R.string.ok)
                .show()

        } else if (message.isEmpty()) {
            MaterialDialog.Builder(this)
                .title("Message is empty")
                .content("Please fill in all the fields of the form")
                .positiveText(android.R.string.ok)
                .show()

        } else {
            // Stays empty if the package lookup fails, and the message then ends its version part
            // with nothing.
            var versionName:String = ""
            try {
                val pInfo = applicationContext.packageManager.getPackageInfo(packageName, 0)
                versionName = pInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            val gs = GlobalSettings()
            val deviceInfo = gs.getDeviceInfo()
            // The extras are joined straight after the user text with no separator before
            // deviceInfo, e.g. message "Hi" and version "1.2" give "Hi" + deviceInfo + " version:
            // 1.2 userid: " + the id.
            val fullMessage = message + deviceInfo + " version: " + versionName + " userid: " + APIClient.shared.getUserId(this)

            val hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait...")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show()

            APIClient.shared.sendEmailFrom(this, name, email, subject, fullMessage, object: APIClient.Delegate {
                override fun apiCompleted(result: Any?, error: String?) {
                    hud.dismiss()

                    // Declared outside the type check so a null or non-JSON result falls through
                    // to the error dialog.
                    var success:Int = 0
                    if (result is JSONObject) {
                        try {
                            success = result.getInt("success")
                        } catch(e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                    if (success > 0) {
                        MaterialDialog.Builder(this@SupportActivity)
                                .title("Success")
                                .content("Message was successfully sent")
                                .positiveText(android.R.string.ok)
                                .onPositive { dialog, which ->
                                    dialog.dismiss()
                                    // The screen closes only after the user taps OK; the error
                                    // branch keeps the form filled so the user can try again.
                                    finish()
                                }
                                .show()
                    } else {
                        MaterialDialog.Builder(this@SupportActivity)
                                .title("Error")
                                .content("Message couldn't be sent. Please send us email to support@helpdesk.example")
                                .positiveText(android.R.string.ok)
                                .show()

                    }
                }
            })
        }
    }

}
