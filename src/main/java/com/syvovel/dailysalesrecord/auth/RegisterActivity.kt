/*
 * Registers users by email and password and signs them in, either right after registration or
 * through a Facebook or Google account. The email form runs go(), which validates locally, calls
 * registerUserWithoutUsername and, on success, startLogIn. Facebook and Google results arrive
 * through onActivityResult and the Facebook callback, and both hand the account email to
 * socialLogin. socialLogin tries a login first and, when the server reports no success, registers
 * the email through registerSocialMedia instead. Every successful path reads the same response
 * keys and ends in wasLoggedIn, which stores the session through APIClient, reconciles the
 * subscription expiry kept in the "dailysales.subscription" preferences and opens HomeActivity.
 */
package com.syvovel.dailysalesrecord.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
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
import com.syvovel.dailysalesrecord.extensions.isEmail
import com.syvovel.dailysalesrecord.extensions.md5
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

/**
 * Screen for email/password registration and social sign-in; all network work goes through
 * APIClient.shared, and results come back on Delegate callbacks that show dialogs on this
 * activity.
 */
@Suppress("PrivatePropertyName")
class RegisterActivity : BaseActivity(R.layout.activity_register) {
    private val REQUEST_CODE_PICKER = 1000
    private var imagePath: String? = null
    /**
     * Created in onCreate; onActivityResult forwards every request code other than 1 to it, so it
     * must exist before any Facebook login result arrives.
     */
    private lateinit var callbackManager: CallbackManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        callbackManager = CallbackManager.Factory.create()

        // Returning "" drops the whole inserted chunk, not just its whitespace, while null accepts
        // it unchanged; for example pasting "a b" inserts nothing at all.
        val filter = InputFilter { source, start, end, _, _, _ ->
            // Checking if input contains spaces
            for (index in start until end)
                if (Character.isWhitespace(source[index]))
                    return@InputFilter ""
            // Input has no spaces
            null
        }

        // Assigning filters replaces the field's whole filter array, so any filters set by the
        // layout no longer apply to these two fields.
        findViewById<EditText>(R.id.etEmail).filters = arrayOf(filter)
        findViewById<EditText>(R.id.etPassword).filters = arrayOf(filter)

        // The callback is registered once per onCreate; it only fires after callbackManager
        // receives the login result from onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                val accessToken = loginResult.accessToken

                // Using graph API, we can get user's first name, last name, email address, etc.
                val request = GraphRequest.newMeRequest(
                        accessToken
                ) { `object`, response ->
                    try {
                        // A failed request gives no object; it ends like a profile without an email
                        val email = (`object` ?: JSONObject()).getString("email")
                        // The whole email is the login name, so equal prefixes of two domains don't meet
                        socialLogin(email, "654321", email)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MaterialDialog.Builder(this@RegisterActivity)
                                .title("Can't log in")
                                .content(response.error?.errorMessage ?: "Facebook gave no email address")
                                .positiveText(android.R.string.ok)
                                .show()
                    }
                }

                // Email is requested explicitly because the Graph "me" request only returns the
                // fields listed here.
                val parameters = Bundle()
                parameters.putString("fields", "id,email,first_name,last_name")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {}

            override fun onError(exception: FacebookException) {}
        })

        findViewById<ImageButton>(R.id.ibBack).setOnClickListener { finish() }

        setupRootUI()
    }

    /**
     * Bound to the register button; checks the form and, if it passes, registers and then logs in
     * with the same field values.
     */
    @Suppress("UNUSED_PARAMETER")
    fun go(view: View) {
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val etEmail = findViewById<EditText>(R.id.etEmail)

        val passwordString = etPassword.text.toString()
        val emailString = etEmail.text.toString()

        // The checks run in order and the first match wins: an empty email already fails isEmail,
        // and a password such as "abc" hits the length rule, so the "All fields are required."
        // case is left for a valid email with an empty password.
        var errorTitle = "Warning"
        val errorMessage: String?
        when {
            !emailString.isEmail() -> errorMessage = "Email has incorrect format"
            passwordString.isNotBlank() && passwordString.length < 8 -> errorMessage = "Password should be at least 8 character long"
            passwordString.isEmpty() || emailString.isEmpty() -> {
                errorTitle = "Registration error"
                errorMessage = "All fields are required."
            }
            else -> errorMessage = null
        }

        // A null message means the form passed; registration sends the password as typed, while
        // startLogIn later sends its md5.
        if (errorMessage == null) {
            APIClient.shared.registerUserWithoutUsername(this, emailString, passwordString, object : APIClient.Delegate {
                override fun apiCompleted(result: Any?, error: String?) {
                    // Code 1 is a transport error, code 2 a non-object response and code 3 a
                    // response whose "success" is missing or not positive; only code 3 gets its
                    // own message in registrationError.
                    if (error == null) {
                        if (result is JSONObject) {
                            val success = try {
                                result.getInt("success")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                0
                            }

                            // On success the fields are read again in startLogIn, so it logs in
                            // with whatever the fields hold at that moment.
                            if (success > 0) {
                                startLogIn()
                                return
                            }
                            registrationError(3)
                        } else {
                            registrationError(2)
                        }
                    } else {
                        registrationError(1)
                    }
                }

            })
        } else
            MaterialDialog.Builder(this)
                    .title(errorTitle)
                    .content(errorMessage)
                    .positiveText(android.R.string.ok)
                    .show()
    }

    @Suppress("UNUSED_PARAMETER")
    fun goBack(view: View) {
        finish()
    }

    @Suppress("UNUSED_PARAMETER")
    fun loginWithFacebook(view: View) {
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "email"))
    }

    @Suppress("UNUSED_PARAMETER")
    fun loginWithGoogle(view: View) {
        // requestEmail is needed because handleSignInResult gives up silently when the account has
        // no email.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        val signInIntent = GoogleSignIn.getClient(this, gso).signInIntent
        // Request code 1 is what onActivityResult uses to tell the Google result apart from
        // Facebook's.
        startActivityForResult(signInIntent, 1)
    }

    /**
     * Only request code 1 goes to Google handling; every other code, including Facebook's, goes to
     * callbackManager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        } else
            callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult rethrows a failed sign-in as ApiException, which the catch turns into a
            // dialog showing the status code's name.
            val account = completedTask.getResult(ApiException::class.java)

            if (account != null) {
                val email = account.email
                // A null account or an empty email ends here with no dialog and no login attempt.
                if (!email.isNullOrEmpty()) {
                    // Like the Facebook path, the email is both username and email, and the fixed
                    // password string is hashed inside socialLogin.
                    socialLogin(email, "654321", email)
                    setupRootUI()
                }
            }
        } catch (e: ApiException) {
            Log.d("Aww", "Aww")
            MaterialDialog.Builder(this)
                    .title("Can't log in")
                    .content(GoogleSignInStatusCodes.getStatusCodeString(e.statusCode))
                    .positiveText(android.R.string.ok)
                    .show()
        }
    }

    /**
     * Only code 3 gets a specific message; any other code shows the generic one.
     */
    private fun registrationError(code: Int) {
        var errorMessage = "Unknown error, please, try again later."
        if (code == 3)
            errorMessage = "Username/email already exists."

        // Skips the dialog when the activity is already finishing, since the callback may arrive
        // after the user has left the screen.
        if (!isFinishing) {
            MaterialDialog.Builder(this)
                    .title("Registration error")
                    .content(errorMessage)
                    .positiveText(android.R.string.ok)
                    .show()
        }
    }

    /**
     * Runs after a successful registration and logs in with the current field values, sending the
     * md5 of the password.
     */
    private fun startLogIn() {
        val etEmail = findViewById<EditText>(R.id.etEmail)
        val etPassword = findViewById<EditText>(R.id.etPassword)

        val usernameString = etEmail.text.toString()
        val passwordString = etPassword.text.toString()

        if (usernameString.isEmpty() || passwordString.isEmpty()) {
            MaterialDialog.Builder(this)
                    .title("Can't log in")
                    .content("You need to enter username and password first")
                    .positiveText(android.R.string.ok)
                    .show()
            return
        }

        showHud("Signing in...")

        APIClient.shared.loginUserWithUsername(this, usernameString, passwordString.md5(), object : APIClient.Delegate {
            override fun apiCompleted(result: Any?, error: String?) {
                // The HUD is dismissed before any branch, so each of the outcomes below starts
                // with it hidden.
                dismissHud()

                if (error != null) {
                    MaterialDialog.Builder(this@RegisterActivity)
                            .title("Can't log in")
                            .content(error)
                            .positiveText(android.R.string.ok)
                            .show()
                    return
                }

                // A response with a missing or non-positive "success", or that is not a JSON
                // object, gets the "registered but can't login" dialog.
                if (result is JSONObject) {
                    val success = try {
                        result.getInt("success")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        0
                    }

                    if (success > 0) {
                        // Missing keys fall back to defaults instead of failing: user_id and
                        // representative_of become -1, session_key "", representatives and
                        // user_dict empty, owner null.
                        val userId = try {
                            result.getInt("user_id")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            -1
                        }

                        val sessionKey = try {
                            result.getString("session_key")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            ""
                        }

                        val representativeOf = try {
                            result.getInt("representative_of")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            -1
                        }

                        val representatives = try {
                            result.getJSONArray("representatives")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            JSONArray()
                        }

                        val userDict = try {
                            result.getJSONObject("user_dict")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            JSONObject()
                        }

                        val owner = try {
                            result.getJSONObject("owner")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            null
                        }

                        wasLoggedIn(userId, sessionKey, representativeOf, userDict, owner, representatives)
                    } else {
                        wasError()
                    }
                } else {
                    wasError()
                }
            }

        })
    }

    private fun wasError() {
        MaterialDialog.Builder(this)
                .title("Login error")
                .content("User was registered, but can't login. Please, try login later.")
                .positiveText(android.R.string.ok)
                .show()
    }

    /**
     * Stores the session first, then updates the locally kept subscription expiry, then opens
     * HomeActivity; all three callers pass a non-null userDict.
     */
    internal fun wasLoggedIn(userId: Int, sessionKey: String, representativeOf: Int, userDict: JSONObject?, owner: JSONObject?, representatives: JSONArray) {
        APIClient.shared.setUserId(this, userId, sessionKey, representativeOf, userDict, owner, representatives)

        // A representative (owner present and representativeOf not negative) takes the owner's
        // expiry; a missing "representative_of" gives -1 and so falls to the user branch.
        if (owner != null && representativeOf >= 0) {
            val subscribedTill = try {
                owner.getLong("subscribed_till")
            } catch (e: JSONException) {
                e.printStackTrace()
                0L
            }

            // Date().time is milliseconds, so dividing by 1000 compares in the seconds that
            // subscribed_till is read in; only an expiry still in the future is saved, and a past
            // one leaves any stored value in place.
            if (subscribedTill > (Date().time / 1000)) {
                val subscriptionPreferences = getSharedPreferences("dailysales.subscription", Context.MODE_PRIVATE)
                val editor = subscriptionPreferences.edit()
                editor.putLong("till", subscribedTill)
                editor.apply()
            }
        } else {
            userDict?.let {
                // A missing key reads as 0, so any positive stored expiry is then newer and gets
                // sent to the server below.
                val subscribedTill = try {
                    it.getLong("subscribed_till")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    0L
                }

                val subscriptionPreferences = getSharedPreferences("dailysales.subscription", Context.MODE_PRIVATE)
                val till = subscriptionPreferences.getLong("till", 0)
                // For example, a server value of 500 over a stored 300 overwrites the preference,
                // a stored 800 over a server 500 is sent to the server instead, and equal values
                // change nothing.
                if (subscribedTill > till) {
                    val editor = subscriptionPreferences.edit()
                    editor.putLong("till", subscribedTill)
                    editor.apply()
                } else if (till > subscribedTill) {
                    // The locally stored subscription is newer than the backend's one

                    var renewalPeriod = 2
                    // The period is 3 when the stored expiry lies more than 3888000 seconds past
                    // now, otherwise 2.
                    if (till > ((Date().time / 1000) + 3888000)) {
                        renewalPeriod = 3
                    }
                    // The result of this call is not checked; navigation below happens without
                    // waiting for it.
                    APIClient.shared.setUserSubscription(this, till.toInt(), renewalPeriod, object : APIClient.Delegate {
                        override fun apiCompleted(result: Any?, error: String?) {

                        }

                    })
                }
            }
        }
        // HomeActivity is started on top of this screen; this activity is not finished here.
        startActivity(Intent(this@RegisterActivity, HomeActivity::class.java))
    }

    /**
     * Tries a login with the md5 of the given password; only when that response reports no success
     * does it register the email through registerSocialMedia, and either success ends in
     * wasLoggedIn.
     */
    fun socialLogin(username: String, password: String, email: String) {
        showHud("Signing in...")

        APIClient.shared.loginUserWithUsername(this, username, password.md5(), object : APIClient.Delegate {
            override fun apiCompleted(result: Any?, error: String?) {

                // The HUD is dismissed on each path of both callbacks; when registration follows,
                // it stays up until the inner callback.
                if (error != null) {
                    dismissHud()

                    MaterialDialog.Builder(this@RegisterActivity)
                            .title("Can't log in")
                            .content(error)
                            .positiveText(android.R.string.ok)
                            .show()
                    return
                }

                if (result is JSONObject) {
                    val success = try {
                        result.getInt("success")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        0
                    }

                    // A missing "success" reads as 0, which leads to registration rather than an
                    // error.
                    if (success > 0) {
                        dismissHud()

                        val userId = try {
                            result.getInt("user_id")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            -1
                        }

                        val sessionKey = try {
                            result.getString("session_key")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            ""
                        }

                        val representativeOf = try {
                            result.getInt("representative_of")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            -1
                        }

                        val representatives = try {
                            result.getJSONArray("representatives")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            JSONArray()
                        }

                        val userDict = try {
                            result.getJSONObject("user_dict")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            JSONObject()
                        }

                        val owner = try {
                            result.getJSONObject("owner")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            null
                        }

                        wasLoggedIn(userId, sessionKey, representativeOf, userDict, owner, representatives)
                    } else {
                        // Registration takes only the email, not the username or password, and its
                        // response is read with the same keys and defaults as a login response.
                        APIClient.shared.registerSocialMedia(this@RegisterActivity, email, object : APIClient.Delegate {
                            override fun apiCompleted(result: Any?, error: String?) {
                                dismissHud()
                                if (error != null) {
                                    MaterialDialog.Builder(this@RegisterActivity)
                                            .title("Can't sign up")
                                            .content(error)
                                            .positiveText(android.R.string.ok)
                                            .show()
                                    return
                                }
                                if (result is JSONObject) {
                                    val innerSuccess = try {
                                        result.getInt("success")
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                        0
                                    }

                                    if (innerSuccess > 0) {
                                        val userId = try {
                                            result.getInt("user_id")
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            -1
                                        }

                                        val sessionKey = try {
                                            result.getString("session_key")
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            ""
                                        }

                                        val representativeOf = try {
                                            result.getInt("representative_of")
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            -1
                                        }

                                        val representatives = try {
                                            result.getJSONArray("representatives")
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            JSONArray()
                                        }

                                        val userDict = try {
                                            result.getJSONObject("user_dict")
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            JSONObject()
                                        }

                                        val owner = try {
                                            result.getJSONObject("owner")
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            null
                                        }

                                        wasLoggedIn(userId, sessionKey, representativeOf, userDict, owner, representatives)
                                        // Returns so the sign-up error dialog below is shown only
                                        // for a non-object response or a non-positive "success".
                                        return
                                    }
                                }

                                MaterialDialog.Builder(this@RegisterActivity)
                                        .title("Can't sign up")
                                        .content("There was an error during sign up. Please try again later or contact our technical support")
                                        .positiveText(android.R.string.ok)
                                        .show()
                            }

                        })

                    }
                } else {
                    // A login response that is not a JSON object ends here, with no registration
                    // attempt.
                    dismissHud()
                    MaterialDialog.Builder(this@RegisterActivity)
                            .title("Can't log in")
                            .content("Server error")
                            .positiveText(android.R.string.ok)
                            .show()
                }
            }

        })
    }
}
