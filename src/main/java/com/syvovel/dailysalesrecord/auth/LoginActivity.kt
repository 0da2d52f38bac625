/*
 * Signs a user in by username and password, Google or Facebook, then records the session and
 * subscription state and opens HomeActivity. Each path ends in the APIClient login call, whose
 * JSON reply is unpacked field by field into wasLoggedIn, with a fallback value for every missing
 * key. Social logins send the account email with a fixed password and, when the server reports no
 * success, register the email and unpack that reply the same way. Google returns through
 * onActivityResult with request code 1; every other result goes to the Facebook CallbackManager,
 * so onCreate must create it before any result arrives. A local shared-preferences store of the
 * subscription end time is reconciled against the server's value on each login.
 */
package com.syvovel.dailysalesrecord.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.syvovel.dailysalesrecord.BaseActivity
import com.syvovel.dailysalesrecord.HomeActivity
import com.syvovel.dailysalesrecord.R
import com.syvovel.dailysalesrecord.data.APIClient
import com.syvovel.dailysalesrecord.data.Customer
import com.syvovel.dailysalesrecord.data.DB
import com.syvovel.dailysalesrecord.data.Product
import com.syvovel.dailysalesrecord.data.Sale
import com.syvovel.dailysalesrecord.extensions.md5
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

class LoginActivity : BaseActivity(R.layout.activity_login) {
    /**
     * Created in onCreate and used by onActivityResult for every result that is not Google's
     * request code 1; as a lateinit property it would throw if a result arrived before onCreate
     * had run.
     */
    private lateinit var callbackManager: CallbackManager

    /**
     * Completes a Google sign-in. An account with an email goes to socialLogin with the email as
     * both login name and email. An account with a null or empty email is silently ignored and
     * shows no dialog.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when the sign-in failed or was cancelled, so the catch
            // below handles every failed outcome.
            val account: GoogleSignInAccount? = completedTask.getResult(ApiException::class.java)
            // Signed in successfully, show authenticated UI.
            if (account?.email != null && account.email!!.isNotEmpty()) {
                val email: String = account.email!!
                // The email serves both as the username and as the address used if registration
                // becomes necessary.
                socialLogin(email, "654321", email)
                setupRootUI()
            }
        } catch (e: ApiException) {
            Log.d("Aww", "Aww")
            // The status code is turned into readable text by the Play Services helper, and that
            // text is shown to the user.
            MaterialDialog.Builder(this)
                    .title("Can't log in")
                    .content(GoogleSignInStatusCodes.getStatusCodeString(e.statusCode))
                    .positiveText(android.R.string.ok)
                    .show()
        }
    }

    /**
     * Shared end point of the password login, the social login and the social registration. It
     * saves the session, reconciles the subscription end time, which is in epoch seconds, and then
     * starts HomeActivity. This activity is not finished here.
     */
    fun wasLoggedIn(userId: Int, sessionKey: String, representativeOf: Int, userDictionary: JSONObject?, owner: JSONObject?, representatives: JSONArray) {
        // The session is stored before any subscription handling, so it is saved even when the
        // subscription fields are missing.
        APIClient.shared.setUserId(this, userId, sessionKey, representativeOf, userDictionary, owner, representatives)
        // Representatives with an owner object read the owner's subscription. The callers in this
        // class always pass a non-null userDictionary, so the else branch runs whenever owner is
        // null or representativeOf is negative.
        if (owner != null && representativeOf >= 0) {
            var subscribedTill: Long = 0
            try {
                // A missing or non-numeric key leaves 0, which the future-time check below then
                // rejects.
                subscribedTill = owner.getLong("subscribed_till")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // The time is compared in seconds. For example, with now at 1,700,000,000, an owner
            // value of 1,700,100,000 is stored and 1,699,000,000 is not, so an expired owner
            // subscription never overwrites the local value.
            if (subscribedTill > Date().time / 1000) {
                val preferences = getSharedPreferences("dailysales.subscription", Context.MODE_PRIVATE)
                val editor = preferences.edit()
                editor.putLong("till", subscribedTill)
                editor.apply()
            }
        } else if (userDictionary != null) {
            var subscribedTill: Long = 0
            try {
                // A missing key leaves 0, which sends control to the push branch whenever any
                // positive end time is stored locally.
                subscribedTill = userDictionary.getLong("subscribed_till")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val preferences = getSharedPreferences("dailysales.subscription", Context.MODE_PRIVATE)
            val storedSubscribedTill = preferences.getLong("till", 0)
            // Whichever end time is later wins. If the server says 1,000 and the local store says
            // 2,000, the local 2,000 is sent to the server. If the server says 3,000 and the local
            // store says 2,000, the local store is overwritten with 3,000.
            if (subscribedTill < storedSubscribedTill) {
                if (storedSubscribedTill > subscribedTill) {
                    var type = 2
                    // 45 * 86400 is 3,888,000 seconds, or 45 days. A stored end more than 45 days
                    // ahead of now sends type 3; otherwise type 2 is sent.
                    if (storedSubscribedTill > Date().time / 1000 + 45 * 86400) {
                        type = 3
                    }
                    // The result of this call is ignored, and the local value stays as it is
                    // whatever the server replies.
                    APIClient.shared.setUserSubscription(this, storedSubscribedTill.toInt(), type, object : APIClient.Delegate {
                        override fun apiCompleted(result: Any?, error: String?) {

                        }
                    })
                }
            } else {
                val editor = preferences.edit()
                // This also runs when the two values are equal, which rewrites the same number.
                editor.putLong("till", subscribedTill)
                editor.apply()

            }
        }

        val db = DB(applicationContext)
        val database = db.readableDatabase
        if (Product.getProducts(database).isEmpty() && Customer.getCustomers(database).isEmpty() && Sale.getAmountOfSales(database) == 0) {
            database.close()
        }
        db.close()
        // This is reached on every path through the method, whatever happened with the
        // subscription.
        startActivity(Intent(this, HomeActivity::class.java))
    }

    /**
     * Click handler that opens the password-recovery screen.
     */
    fun forgotPassword(view: View) {
        startActivity(Intent(this, ForgotPasswordActivity::class.java))
    }

    /**
     * Click handler for the password login. It checks the input, shows a progress indicator, sends
     * the hashed password and converts the reply into a call to wasLoggedIn or into an error
     * dialog.
     */
    fun login(view: View) {
        // isBackEnabled is inherited; while it returns false, taps on the button do nothing.
        if (!isBackEnabled()) {
            return
        }
        val username = findViewById<EditText>(R.id.etUsername).text.toString()
        val password = findViewById<EditText>(R.id.etPassword).text.toString()
        // Whitespace can never reach these fields because of the filter set in onCreate, so only
        // empty input needs rejecting here.
        if (username.isNotEmpty() && password.isNotEmpty()) {
            showHud("Signing in...")
            // The server receives the md5 of the password, never the typed text.
            APIClient.shared.loginUserWithUsername(this, username, password.md5(), object : APIClient.Delegate {
                override fun apiCompleted(result: Any?, error: String?) {
                    // The indicator is dismissed before any branch runs, so every outcome,
                    // including a parse failure, leaves no indicator showing.
                    dismissHud()
                    if (error != null) {
                        MaterialDialog.Builder(this@LoginActivity)
                                .title("Can't log in")
                                .content(error)
                                .positiveText(android.R.string.ok)
                                .show()
                    } else if (result is JSONObject) {
                        var success: Int
                        try {
                            success = result.getInt("success")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            success = 0
                        }

                        // Any positive value counts as success. A reply without "success" parses
                        // to 0 and is reported as wrong credentials.
                        if (success > 0) {
                            // Each field falls back on its own when missing: user_id becomes -1,
                            // session_key becomes empty, representative_of becomes -1,
                            // representatives becomes an empty array and user_dict becomes an
                            // empty object. A missing owner becomes null, which steers wasLoggedIn
                            // into the user-dictionary branch.
                            var userId: Int
                            try {
                                userId = result.getInt("user_id")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                userId = -1
                            }

                            var sessionKey: String
                            try {
                                sessionKey = result.getString("session_key")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                sessionKey = ""
                            }

                            var representativeOf: Int
                            try {
                                representativeOf = result.getInt("representative_of")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                representativeOf = -1
                            }

                            var representatives: JSONArray
                            try {
                                representatives = result.getJSONArray("representatives")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                representatives = JSONArray()
                            }

                            var userDictionary: JSONObject
                            try {
                                userDictionary = result.getJSONObject("user_dict")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                userDictionary = JSONObject()
                            }

                            var owner: JSONObject?
                            try {
                                owner = result.getJSONObject("owner")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                owner = null
                            }

                            wasLoggedIn(userId, sessionKey, representativeOf, userDictionary, owner, representatives)
                        } else {
                            MaterialDialog.Builder(this@LoginActivity)
                                    .title("Can't log in")
                                    .content("Incorrect username or password")
                                    .positiveText(android.R.string.ok)
                                    .show()
                        }
                    } else {
                        // This is reached when the delegate reports no error but the result is not
                        // a JSON object.
                        MaterialDialog.Builder(this@LoginActivity)
                                .title("Can't log in")
                                .content("Request error. Please try again later")
                                .positiveText(android.R.string.ok)
                                .show()
                    }
                }
            })
        } else {
            MaterialDialog.Builder(this@LoginActivity)
                    .title("Can't log in")
                    .content("You need to enter username and password first")
                    .positiveText(android.R.string.ok)
                    .show()
        }
    }

    fun loginWithFacebook(view: View) {
        // The result comes back through onActivityResult to callbackManager and then to the
        // callback registered in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, arrayListOf("public_profile", "email"))
    }

    fun loginWithGoogle(view: View) {
        // The email must be requested here, because handleSignInResult does nothing when the
        // account carries no email.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        val googleSignInClient = GoogleSignIn.getClient(this, gso)
        val signInIntent = googleSignInClient.signInIntent
        // Request code 1 is the value onActivityResult checks to tell Google results apart from
        // Facebook results.
        startActivityForResult(signInIntent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any code other than 1, including codes this class never used, is handed to Facebook.
        if (requestCode == 1) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        callbackManager = CallbackManager.Factory.create()

        // If any inserted character is whitespace, the whole inserted chunk is dropped, not only
        // that character. Pasting "ab c" inserts nothing, while typing "abc" is kept because null
        // keeps the source unchanged.
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            for (i in start until end) {
                if (Character.isWhitespace(source[i])) {
                    return@InputFilter ""
                }
            }
            null
        }
        // The same filter object is shared by both fields. It keeps no state, so the sharing has
        // no effect on either field.
        findViewById<EditText>(R.id.etUsername).filters = arrayOf(filter)
        findViewById<EditText>(R.id.etPassword).filters = arrayOf(filter)

        // The callback is registered once per onCreate against this activity's callbackManager.
        // Only the success path leads to a login.
        LoginManager.getInstance()
                .registerCallback(callbackManager,
                        object : FacebookCallback<LoginResult> {
                            override fun onSuccess(loginResult: LoginResult) {
                                // The token authorises a Graph "me" request that returns the
                                // profile fields named below.
                                val accessToken = loginResult.accessToken
                                val activity = this@LoginActivity
                                val request = GraphRequest.newMeRequest(
                                        accessToken
                                ) { `object`, response ->
                                    try {
                                        // A failed request gives no object; it ends like a profile without an email
                                        val email = (`object` ?: JSONObject()).getString("email")
                                        // The whole email is the login name, so equal prefixes of two domains don't meet
                                        activity.socialLogin(email, "654321", email)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                        // The Graph response's error message is preferred when
                                        // there is one; otherwise the fallback text covers a
                                        // profile that came back without an email.
                                        MaterialDialog.Builder(activity)
                                                .title("Can't log in")
                                                .content(response.error?.errorMessage ?: "Facebook gave no email address")
                                                .positiveText(android.R.string.ok)
                                                .show()
                                    }
                                }
                                val parameters = Bundle()
                                // Only the email among these fields is read by the callback above.
                                parameters.putString("fields", "id,email,first_name,last_name")
                                request.parameters = parameters
                                request.executeAsync()
                            }

                            override fun onCancel() {
                            }

                            override fun onError(exception: FacebookException) {
                            }
                        })

        setupRootUI()
    }

    fun register(view: View) {
        startActivity(Intent(this, RegisterActivity::class.java))
    }

    /**
     * Logs in a Google or Facebook user by email and the fixed password. A reply without a
     * positive success is treated as "no account yet" and triggers a registration with the email.
     * The indicator stays visible across that second request and is dismissed only in its
     * callback.
     */
    fun socialLogin(username: String, password: String, email: String) {
        showHud("Signing in...")
        APIClient.shared.loginUserWithUsername(this, username, password.md5(), object : APIClient.Delegate {
            override fun apiCompleted(result: Any?, error: String?) {
                // The indicator is dismissed separately in each branch, because the registration
                // branch has to keep it showing.
                if (error != null) {
                    dismissHud()
                    MaterialDialog.Builder(this@LoginActivity)
                            .title("Can't log in")
                            .content(error)
                            .positiveText(android.R.string.ok)
                            .show()
                } else if (result is JSONObject) {
                    var success: Int
                    try {
                        success = result.getInt("success")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        success = 0
                    }

                    // A reply without "success" parses to 0, so a malformed reply also leads to a
                    // registration attempt.
                    if (success > 0) {
                        dismissHud()
                        // The fallbacks are the same as in the password login, so an absent owner
                        // again routes wasLoggedIn to the user-dictionary branch.
                        var userId: Int
                        try {
                            userId = result.getInt("user_id")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            userId = -1
                        }

                        var sessionKey: String
                        try {
                            sessionKey = result.getString("session_key")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            sessionKey = ""
                        }

                        var representativeOf: Int
                        try {
                            representativeOf = result.getInt("representative_of")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            representativeOf = -1
                        }

                        var representatives: JSONArray
                        try {
                            representatives = result.getJSONArray("representatives")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            representatives = JSONArray()
                        }

                        var userDictionary: JSONObject
                        try {
                            userDictionary = result.getJSONObject("user_dict")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            userDictionary = JSONObject()
                        }

                        var owner: JSONObject?
                        try {
                            owner = result.getJSONObject("owner")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            owner = null
                        }

                        wasLoggedIn(userId, sessionKey, representativeOf, userDictionary, owner, representatives)
                    } else {
                        // No account for this social login yet: register one, then log in with it
                        val activity = this@LoginActivity
                        // Only the email is sent. The reply is expected to carry the same fields
                        // as a login reply, so the user is signed in directly without a second
                        // login call.
                        APIClient.shared.registerSocialMedia(this@LoginActivity, email, object : APIClient.Delegate {
                            override fun apiCompleted(result: Any?, error: String?) {
                                // This dismisses the indicator shown at the start of socialLogin,
                                // and it runs before any branch of the registration result.
                                activity.dismissHud()
                                if (error != null) {
                                    MaterialDialog.Builder(activity)
                                            .title("Can't sign up")
                                            .content(error)
                                            .positiveText(android.R.string.ok)
                                            .show()
                                } else if (result is JSONObject) {
                                    var success: Int
                                    try {
                                        success = result.getInt("success")
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                        success = 0
                                    }

                                    // Any positive success leads to the same parsing and the same
                                    // fallback values as the login reply above.
                                    if (success > 0) {
                                        var userId: Int
                                        try {
                                            userId = result.getInt("user_id")
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            userId = -1
                                        }

                                        var sessionKey: String
                                        try {
                                            sessionKey = result.getString("session_key")
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            sessionKey = ""
                                        }

                                        var representativeOf: Int
                                        try {
                                            representativeOf = result.getInt("representative_of")
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            representativeOf = -1
                                        }

                                        var representatives: JSONArray
                                        try {
                                            representatives = result.getJSONArray("representatives")
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            representatives = JSONArray()
                                        }

                                        var userDictionary: JSONObject
                                        try {
                                            userDictionary = result.getJSONObject("user_dict")
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            userDictionary = JSONObject()
                                        }

                                        var owner: JSONObject?
                                        try {
                                            owner = result.getJSONObject("owner")
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            owner = null
                                        }
                                        // A successful registration ends exactly like a successful
                                        // login.
                                        activity.wasLoggedIn(userId, sessionKey, representativeOf, userDictionary, owner, representatives)
                                    } else {
                                        // Both a non-positive success and a non-JSON result give
                                        // the same sign-up error message.
                                        MaterialDialog.Builder(activity)
                                                .title("Can't sign up")
                                                .content("There was an error during sign up. Please try again later or contact our technical support")
                                                .positiveText(android.R.string.ok)
                                                .show()
                                    }
                                } else {
                                    MaterialDialog.Builder(activity)
                                            .title("Can't sign up")
                                            .content("There was an error during sign up. Please try again later or contact our technical support")
                                            .positiveText(android.R.string.ok)
                                            .show()
                                }
                            }
                        })
                    }
                } else {
                    // A result that is neither an error nor a JSON object ends the attempt without
                    // trying to register.
                    dismissHud()
                    MaterialDialog.Builder(this@LoginActivity)
                            .title("Can't log in")
                            .content("Server error")
                            .positiveText(android.R.string.ok)
                            .show()
                }
            }
        })
    }
}
