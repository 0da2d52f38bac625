/*
 * Runs a two-step password reset against APIClient.shared: a request with the typed email, then a
 * chain of dialogs collecting the emailed code and a new password, then a second request that
 * finishes the reset. Each request shows a HUD first, and every callback branch dismisses it
 * before showing a MaterialDialog. A JSONObject result whose "success" integer is above zero
 * counts as success. The private resetPassword is called only from the dialogs built in
 * resetPassword(view), which supplies the email read from the screen.
 */
package com.syvovel.dailysalesrecord.auth

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import com.afollestad.materialdialogs.MaterialDialog
import com.syvovel.dailysalesrecord.BaseActivity
import com.syvovel.dailysalesrecord.R
import com.syvovel.dailysalesrecord.data.APIClient
import org.json.JSONException
import org.json.JSONObject

class ForgotPasswordActivity: BaseActivity(R.layout.activity_forgot_password) {
    /**
     * Has the single-View-parameter shape used by layout onClick handlers, and closes the screen
     * the same way the ibBack listener does.
     */
    fun goBack(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ImageButton>(R.id.ibBack).setOnClickListener {
            finish()
        }

        setupRootUI()
    }

    /**
     * Finishes the reset with the code, email and new password and reports the outcome; the
     * Success and Failed dialogs close the screen on OK.
     */
    private fun resetPassword(code: String, email: String, password: String) {
        showHud("Please wait...")
        APIClient.shared.resetFinishWithKey(this, code, email, password, object: APIClient.Delegate {
            override fun apiCompleted(result: Any?, error: String?) {
                // A non-null error wins over any result; OK closes the screen, and the return
                // skips the shared builder.show() at the end.
                if (error != null) {
                    dismissHud()

                    MaterialDialog.Builder(this@ForgotPasswordActivity)
                            .title("Can't log in")
                            .content(error)
                            .positiveText(android.R.string.ok)
                            .onPositive { _, _ ->
                                finish()
                            }.show()

                    return
                }

                // The if-expression yields a dialog builder in both branches so one show() call
                // covers them.
                val builder = if (result is JSONObject) {
                    var success: Int

                    try {
                        // getInt throws when "success" is missing or not numeric, so that case
                        // falls to 0 and shows Failed; for example {"success":1} shows Success,
                        // while {"success":0} or {} shows Failed.
                        success = result.getInt("success")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        success = 0
                    }

                    dismissHud()
                    if (success > 0) {
                        MaterialDialog.Builder(this@ForgotPasswordActivity).title("Success").positiveText(android.R.string.ok)
                    }
                    else {
                        MaterialDialog.Builder(this@ForgotPasswordActivity).title("Failed").content("Please try again or contact technical support").positiveText(android.R.string.ok)
                    }.onPositive { _, _ ->
                        finish()
                    }
                } else {
                    // A result that is not a JSONObject, including null, gives "Server error" with
                    // no onPositive, so the screen stays open for another try.
                    dismissHud()
                    MaterialDialog.Builder(this@ForgotPasswordActivity)
                            .title("Can't log in")
                            .content("Server error")
                            .positiveText(android.R.string.ok)
                }

                builder.show()
            }
        })
    }

    /**
     * A blank email, such as "" or all spaces, returns silently with no HUD and no message.
     */
    fun resetPassword(view: View) {
        val email = findViewById<EditText>(R.id.etUsername).text.toString()
        if (email.isBlank()) {
            return
        }

        // The HUD stays up until a response arrives. Every branch dismisses it.
        showHud("Please wait...")
        APIClient.shared.resetStartWithEmail(this, email, object: APIClient.Delegate {
            override fun apiCompleted(result: Any?, error: String?) {
                if (error != null) {
                    dismissHud()

                    MaterialDialog.Builder(this@ForgotPasswordActivity)
                            .title("Can't log in")
                            .content(error)
                            .positiveText(android.R.string.ok)
                            .onPositive { _, _ ->
                                finish()
                            }.show()

                    return
                }

                // Parsed the same way as the finish step: a missing or non-numeric "success"
                // counts as 0.
                val builder = if (result is JSONObject) {
                    var success: Int

                    try {
                        success = result.getInt("success")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        success = 0
                    }

                    dismissHud()
                    if (success > 0) {
                        // On success, the code is collected first, then the new password in a
                        // second dialog, and only then is the finish request sent.
                        MaterialDialog.Builder(this@ForgotPasswordActivity)
                                .title("Code")
                                .content("Please, type the code from email")
                                .inputType(InputType.TYPE_CLASS_TEXT)
                                .input("Code", "") { dialog, input ->
                                    if (input.isBlank()) {
                                        // A blank code shows an error and stops the chain; no
                                        // request is sent.
                                        MaterialDialog.Builder(this@ForgotPasswordActivity)
                                                .title("Error")
                                                .content("Code can't be empty")
                                                .positiveText(android.R.string.ok)
                                                .show()
                                    } else {
                                        MaterialDialog.Builder(this@ForgotPasswordActivity)
                                                .title("New Password")
                                                .content("Please, type your new password here")
                                                .inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT)
                                                .input("Password", "") { dialog, newPassword ->
                                                    if (newPassword.isBlank()) {
                                                        MaterialDialog.Builder(this@ForgotPasswordActivity)
                                                                .title("Error")
                                                                .content("Code can't be empty")
                                                                .positiveText(android.R.string.ok)
                                                                .show()
                                                    } else {
                                                        // The code and password arrive as CharSequence and
                                                        // are converted to String; the email is the one
                                                        // captured when the reset was started.
                                                        resetPassword(input.toString(), email, newPassword.toString())
                                                    }
                                                }.show()
                                    }
                                }
                    } else {
                        // Failed closes the screen on OK, unlike the "Server error" case below,
                        // which leaves it open.
                        MaterialDialog.Builder(this@ForgotPasswordActivity)
                                .title("Failed")
                                .content("Please try again later or contact technical support")
                                .positiveText(android.R.string.ok)
                                .onPositive { _, _ ->
                                    finish()
                                }
                    }
                }
                else {
                    dismissHud()
                    MaterialDialog.Builder(this@ForgotPasswordActivity)
                            .title("Can't log in")
                            .content("Server error")
                            .positiveText(android.R.string.ok)
                }
                // Shows whichever builder was chosen; for success this is the code input dialog,
                // whose callback drives the rest of the flow.
                builder.show()
            }
        })
    }
}
