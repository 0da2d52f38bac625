/*
 * Shows a screen that registers a new account or, when APIClient already reports a logged-in user,
 * loads and updates that user's email, phone and password. onCreate picks the mode, fills the
 * fields from the server in update mode, and shows any saved photo. go validates the fields and
 * sends either an update or a registration. A successful registration leads to startLogIn, then
 * wasLoggedIn, which stores the session, reconciles the subscription end time with
 * SharedPreferences and opens HomeActivity. Photos come back through onActivityResult, are copied
 * into filesDir and shown by refreshImage, which reads the imagePath field.
 */
package com.syvovel.dailysalesrecord.auth

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import com.afollestad.materialdialogs.MaterialDialog
import com.esafirm.imagepicker.features.ImagePicker
import com.syvovel.dailysalesrecord.BaseActivity
import com.syvovel.dailysalesrecord.HomeActivity
import com.syvovel.dailysalesrecord.R
import com.syvovel.dailysalesrecord.data.APIClient
import com.syvovel.dailysalesrecord.extensions.circle
import com.syvovel.dailysalesrecord.extensions.copyTo
import com.syvovel.dailysalesrecord.extensions.isAlphanumeric
import com.syvovel.dailysalesrecord.extensions.isEmail
import com.syvovel.dailysalesrecord.extensions.md5
import com.syvovel.dailysalesrecord.extensions.resize
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Date
import java.util.Locale

class ProfileActivity : BaseActivity(R.layout.activity_profile) {
    /**
     * Path of the image that refreshImage draws into ibProfilePhoto; onCreate sets it to the saved
     * copy and onActivityResult to the picked file, and null clears the button.
     */
    private var imagePath: String? = null
    /**
     * Tags the ImagePicker request from addPhoto so onActivityResult can pick out its result from
     * any other.
     */
    private val REQUEST_CODE_PICKER: Int = 1000

    //------------------------------------------------------------------------------------------------------------------
    private fun refreshImage() {
        // Resource id 0 clears the button's image.
        if (imagePath == null) {
            findViewById<ImageButton>(R.id.ibProfilePhoto).setImageResource(0)
        } else {
            // decodeFile gives null for a missing or unreadable file; the button then keeps
            // whatever image it already had.
            val bitmap = BitmapFactory.decodeFile(imagePath)
            if (bitmap != null) {
                val b = bitmap.resize(512, 512).circle()
                findViewById<ImageButton>(R.id.ibProfilePhoto).setImageBitmap(b)
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    private fun registrationError(code: Int) {
        // Callers pass 1 for a transport error, 2 for a non-JSON reply and 3 for success <= 0, so
        // only a server-side refusal gets the "already exists" text.
        val msg = if (code == 3) "Username/email already exists." else "Unknown error, please, try again later."
        // No dialog is shown once the activity is finishing, because the callback can arrive after
        // the window is gone.
        if (!this.isFinishing) {
            MaterialDialog.Builder(this)
                .title("Registration error")
                .content(msg)
                .positiveText(android.R.string.ok)
                .show()
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    private fun startLogIn() {
        // Both values are read from the fields at call time, so after registration this logs in
        // with whatever the user typed there.
        val username = findViewById<EditText>(R.id.etUsername).text.toString()
        val password = findViewById<EditText>(R.id.etPassword).text.toString()
        if (username.isNotEmpty() && password.isNotEmpty()) {
            // The HUD stays up until the callback runs; dismissHud is its first step, so every
            // reply path hides it.
            showHud("Signing in...")
            // Only the md5 of the password is sent for login.
            APIClient.shared.loginUserWithUsername(this, username, password.md5(), object:
                APIClient.Delegate {
                override fun apiCompleted(result: Any?, error: String?) {
                    dismissHud()
                    if (error != null) {
                        MaterialDialog.Builder(this@ProfileActivity)
                            .title("Can't log in")
                            .content(error)
                            .positiveText(android.R.string.ok)
                            .show()
                    } else {
                        if (result is JSONObject) {
                            val json = result
                            // A missing or non-integer "success" stays 0 and falls through to
                            // wasError.
                            var success = 0
                            try {
                                success = json.getInt("success")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            if (success > 0) {
                                // Each field below keeps a default when absent: userId -1,
                                // sessionKey "", representativeOf -1, empty representatives and
                                // user_dict, and owner null. A partial reply still logs in.
                                var userId = -1
                                try {
                                    userId = json.getInt("user_id")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                                var sessionKey = ""
                                try {
                                    sessionKey = json.getString("session_key")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                                var representativeOf = -1
                                try {
                                    representativeOf = json.getInt("representative_of")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                                var representatives = JSONArray()
                                try {
                                    representatives = json.getJSONArray("representatives")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                                var userDict = JSONObject()
                                try {
                                    userDict = json.getJSONObject("user_dict")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                                // owner stays null unless the reply has an "owner" object;
                                // wasLoggedIn uses that null to choose the user_dict branch.
                                var owner: JSONObject? = null
                                try {
                                    owner = json.getJSONObject("owner")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                                wasLoggedIn(userId, sessionKey, representativeOf, userDict, owner, representatives)
                                // Returning here keeps the successful path from also reaching
                                // wasError below.
                                return
                            }
                        }
                        // Reached for a non-JSON result or success <= 0; the text assumes
                        // registration has just succeeded, as it does when go calls startLogIn.
                        wasError()
                    }
                }
            })
        } else {
            MaterialDialog.Builder(this)
                .title("Can't log in")
                .content("You need to enter username and password first")
                .positiveText(android.R.string.ok)
                .show()
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    private fun wasError() {
        MaterialDialog.Builder(this)
            .title("Login error")
            .content("User was registered, but can't login. Please, try login later.")
            .positiveText(android.R.string.ok)
            .show()
    }
    //------------------------------------------------------------------------------------------------------------------
    private fun wasLoggedIn(userId: Int, sessionKey: String, representativeOf: Int, userDict: JSONObject?, owner: JSONObject?, representatives: JSONArray) {
        // Session data is stored before any subscription handling, so setUserSubscription below
        // runs as the new user.
        APIClient.shared.setUserId(this, userId, sessionKey, representativeOf, userDict, owner, representatives)
        // Representative accounts (representativeOf >= 0 with an owner) take the owner's
        // subscription end time, in seconds.
        if (owner != null && representativeOf >= 0) {
            var till = 0L
            try {
                till = owner.getLong("subscribed_till")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Current Unix time in seconds, the same unit as subscribed_till.
            val ts = (Date().time / 1000).toLong()
            // Only a future end time is written; a past or missing one (0) leaves the stored
            // "till" untouched.
            if (till > ts) {
                val prefs = getSharedPreferences("dailysales.subscription", MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putLong("till", till)
                editor.apply()
            }
        } else if (userDict != null) {
            var tillServer = 0L
            try {
                tillServer = userDict.getLong("subscribed_till")
            } catch (e: JSONException) {
                e.printStackTrace()
                // A missing value counts as 0, so any positive local value then wins and is pushed
                // to the server.
                tillServer = 0
            }

            val prefs = getSharedPreferences("dailysales.subscription", MODE_PRIVATE)
            val tillLocal = prefs.getLong("till", 0)
            // The later of the server and local end times wins. A newer server value is saved
            // locally, a newer local value is sent up, and equal values change nothing.
            if (tillServer > tillLocal) {
                val editor = prefs.edit()
                editor.putLong("till", tillServer)
                editor.apply()
            } else if (tillLocal > tillServer) {
                val till = tillLocal
                val now = (Date().time / 1000).toLong()
                var plan: Int;
                // The offset is 30*24*60*60*45/30 = 3,888,000 seconds, which is 45 days, computed
                // in Int without overflow. Example: now = 1,000,000,000 gives a limit of
                // 1,003,888,000, so till = 1,005,000,000 picks plan 3 and till = 1,002,000,000
                // picks plan 2.
                if (till > (now + 30 * 24 * 60 * 60 * 45 / 30))
                    plan = 3
                else
                    plan = 2
                // till.toInt() narrows the Long, so only values up to 2,147,483,647 pass
                // unchanged. The empty delegate ignores the reply, and the local value stays as it
                // is whatever the outcome.
                APIClient.shared.setUserSubscription(this, till.toInt(), plan, object : APIClient.Delegate {
                    override fun apiCompleted(result: Any?, error: String?) {
                    }
                })
            }
        }
        // HomeActivity opens on every path through this method; this activity is not finished, so
        // it stays on the back stack.
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
    }
    //------------------------------------------------------------------------------------------------------------------
    private fun wasUpdateError() {
        MaterialDialog.Builder(this)
            .title("Update error")
            .content("Can't update user info. Please, contact technical support.")
            .positiveText(android.R.string.ok)
            .show()
    }

    //------------------------------------------------------------------------------------------------------------------
    fun addPhoto(view: View) {
        // Allows one image, with a camera option; the result arrives in onActivityResult under
        // REQUEST_CODE_PICKER.
        ImagePicker
            .create(this) // Activity or Fragment
            .single()
            .showCamera(true)
            .start(REQUEST_CODE_PICKER);
    }
    //------------------------------------------------------------------------------------------------------------------
    fun go(view: View) {
        // The mode is checked on each tap, not cached from onCreate.
        if (APIClient.shared.isLoggedIn) {
            val passwordVal = findViewById<EditText>(R.id.etPassword).text.toString()
            val emailVal = findViewById<EditText>(R.id.etEmail).text.toString()
            val phoneVal = findViewById<EditText>(R.id.etPhoneNumber).text.toString()

            // In update mode email and phone must be non-empty. The password is also required,
            // because the length check below rejects an empty one, and onCreate clears that field.
            if (emailVal.isEmpty() || phoneVal.isEmpty()) {
                MaterialDialog.Builder(this)
                    .title("Warning")
                    .content("Email and phone number are compulsory")
                    .positiveText(android.R.string.ok)
                    .show()
            } else {
                if (!emailVal.isEmail()) {
                    MaterialDialog.Builder(this)
                        .title("Warning")
                        .content("Email has incorrect format")
                        .positiveText(android.R.string.ok)
                        .show()
                } else if (!phoneVal.isAlphanumeric()) {
                    MaterialDialog.Builder(this)
                        .title("Warning")
                        .content("Phone number has incorrect format")
                        .positiveText(android.R.string.ok)
                        .show()
                } else if (passwordVal.length < 4) {
                    MaterialDialog.Builder(this)
                        .title("Warning")
                        .content("Password should be at least 4 character long")
                        .positiveText(android.R.string.ok)
                        .show()
                } else {
                    // The password goes to this call as typed, not through md5 as in startLogIn.
                    APIClient.shared.setUserInfoWithPassword(this, passwordVal, emailVal, phoneVal, object : APIClient.Delegate {
                        override fun apiCompleted(result: Any?, error: String?) {
                            // The error argument is not read; any non-JSON result or success <= 0
                            // shows wasUpdateError.
                            if (result is JSONObject) {
                                val json = result
                                var success = 0
                                try {
                                    success = json.getInt("success")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                                if (success > 0) {

                                    MaterialDialog.Builder(this@ProfileActivity)
                                        .title("Success")
                                        .content("Your profile was successfully updated.")
                                        .positiveText(android.R.string.ok)
                                        .onPositive(MaterialDialog.SingleButtonCallback() { dialog, which ->
                                            dialog.dismiss()
                                            // The screen closes only after the user confirms the
                                            // success dialog.
                                            finish()
                                        })
                                        .show()
                                } else {
                                    wasUpdateError()
                                }
                            } else {
                                wasUpdateError()
                            }
                        }
                    })
                }
            }
        } else {
            val usernameVal = findViewById<EditText>(R.id.etUsername).text.toString()
            val passwordVal = findViewById<EditText>(R.id.etPassword).text.toString()
            val emailVal = findViewById<EditText>(R.id.etEmail).text.toString()
            val phoneVal = findViewById<EditText>(R.id.etPhoneNumber).text.toString()

            // Format checks come first, and the empty-field check follows them. An empty password
            // skips the length rule here and is caught by "All fields are required" instead.
            if (!usernameVal.isAlphanumeric()) {
                MaterialDialog.Builder(this)
                    .title("Warning")
                    .content("Username can contain only digits and numbers")
                    .positiveText(android.R.string.ok)
                    .show()
            } else if (!emailVal.isEmail()) {
                MaterialDialog.Builder(this)
                    .title("Warning")
                    .content("Email has incorrect format")
                    .positiveText(android.R.string.ok)
                    .show()
            } else if (!phoneVal.isAlphanumeric()) {
                MaterialDialog.Builder(this)
                    .title("Warning")
                    .content("Phone number has incorrect format")
                    .positiveText(android.R.string.ok)
                    .show()
            } else if (!passwordVal.isNullOrBlank() && passwordVal.length < 4) {
                MaterialDialog.Builder(this)
                    .title("Warning")
                    .content("Password should be at least 4 character long")
                    .positiveText(android.R.string.ok)
                    .show()
            } else {
                if (usernameVal.isEmpty() || passwordVal.isEmpty() || emailVal.isEmpty() || phoneVal.isEmpty()) {
                    MaterialDialog.Builder(this)
                        .title("Registration error")
                        .content("All fields are required.")
                        .positiveText(android.R.string.ok)
                        .show()
                } else {
                    // No HUD is shown during registration; the reply is mapped to
                    // registrationError codes or leads to a login.
                    APIClient.shared.registerUserWithUsername(this, usernameVal, passwordVal, emailVal, phoneVal, object : APIClient.Delegate {
                        override fun apiCompleted(result: Any?, error: String?) {
                            if (error != null) {
                                registrationError(1)
                            } else {
                                // 2 stays in place when the result is not a JSONObject, which
                                // registrationError shows as an unknown error.
                                var code = 2
                                if (result is JSONObject) {
                                    val json = result
                                    var success = 0
                                    try {
                                        success = json.getInt("success")
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                    if (success > 0) {
                                        // A successful registration logs in at once with the same
                                        // fields; startLogIn shows its own HUD and dialogs.
                                        startLogIn()
                                        return
                                    } else {
                                        // Any JSON reply without a positive "success" is reported
                                        // as a duplicate username or email.
                                        code = 3
                                    }
                                }
                                registrationError(code)
                            }
                        }
                    })
                }
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    fun goBack(view: View) {
        // Same effect as the ibBack click listener set in onCreate.
        finish()
    }
    //------------------------------------------------------------------------------------------------------------------
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // All three conditions must hold; a cancelled picker or another request code leaves the
        // photo unchanged.
        if (requestCode == REQUEST_CODE_PICKER && resultCode == Activity.RESULT_OK && data != null) {
            val images = ImagePicker.getImages(data)
            // Only the first image is used, matching the single-selection request in addPhoto.
            if (images.size > 0) {
                val image = images.get(0)
                // The picked file's own path is displayed now, while the copy below is what
                // onCreate shows on later launches.
                imagePath = image.getPath()

                // The copy goes to a fixed name in filesDir, which is the same path onCreate
                // assigns to imagePath.
                val dst = File(this.filesDir, "profile.jpg");
                File(image.path).copyTo(dst);

                val f = File(this.filesDir, "profile.txt");

                // Seconds since the epoch as an Int, written as plain decimal digits with
                // Locale.US so the digits do not depend on the device locale.
                val ts = (Date().time / 1000).toInt();
                val str = String.format(Locale.US, "%d", ts);

                try {
                    // append = false overwrites profile.txt, so it holds only the latest photo
                    // time.
                    val outputStreamWriter = OutputStreamWriter(FileOutputStream(f, false))
                    outputStreamWriter.write(str)
                    outputStreamWriter.close()
                } catch (e: IOException) {
                    // A write failure is only logged; the photo is still copied and shown.
                    Log.e("Exception", "File write failed: $e")
                }

                refreshImage()
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Points at the saved copy even if none exists yet; refreshImage then finds nothing to
        // decode and leaves the button as it is.
        imagePath = File(this.filesDir, "profile.jpg").absolutePath

        // Rejects any input containing whitespace
        val filter =
            InputFilter { source, start, end, dest, dstart, dend ->
                for (k in start until end) {
                    // One whitespace character anywhere in the inserted text rejects the whole
                    // insertion; pasting "a b" adds nothing at all.
                    if (Character.isWhitespace(source[k])) {
                        return@InputFilter ""
                    }
                }
                // null accepts the text unchanged.
                null
            }

        // The phone field gets no filter, so spaces there are left to the isAlphanumeric check in
        // go.
        findViewById<EditText>(R.id.etUsername).filters = arrayOf(filter)
        findViewById<EditText>(R.id.etPassword).filters = arrayOf(filter)
        findViewById<EditText>(R.id.etEmail).filters = arrayOf(filter)

        if (APIClient.shared.isLoggedIn) {
            findViewById<Button>(R.id.btnGo).text = "Update Profile"

            // Fills the fields only when the reply is JSON with success > 0; otherwise they stay
            // as they are and no message is shown.
            APIClient.shared.getUserInfo(this, object: APIClient.Delegate {
                override fun apiCompleted(result: Any?, error: String?) {
                    if (result is JSONObject) {
                        val json = result
                        var success = 0
                        try {
                            success = json.getInt("success")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        if (success > 0) {
                            // A missing key leaves that field as an empty string.
                            var username = ""
                            try {
                                username = json.getString("username")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            var email = ""
                            try {
                                email = json.getString("email")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            var phone = ""
                            try {
                                phone = json.getString("phonenumber")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            findViewById<EditText>(R.id.etUsername).setText(username)
                            findViewById<EditText>(R.id.etEmail).setText(email)
                            findViewById<EditText>(R.id.etPhoneNumber).setText(phone)
                            // The password is cleared, so an update requires the user to type a
                            // password of at least 4 characters again.
                            findViewById<EditText>(R.id.etPassword).setText("")
                        }
                    }
                }
            })
        } else {
            findViewById<Button>(R.id.btnGo).text = "Register"
        }

        findViewById<ImageButton>(R.id.ibBack).setOnClickListener {
            finish()
        }

        // Draws the saved photo when the profile.jpg copy exists and decodes.
        refreshImage()

        setupRootUI()
    }
}
