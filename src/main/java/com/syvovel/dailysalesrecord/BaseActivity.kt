/*
 * Base for the app's screens. A subclass passes its layout resource, which onCreate inflates
 * before installing the toolbar as the action bar. Each onResume re-reads the company colour from
 * the "dailysales.apiclient" preferences and paints the root, app bar, toolbar and status bar with
 * it. The hud field ties showHud and dismissHud together as a pair. The class also has helpers to
 * start activities, to prompt for login, to crop pictures to a square in place, and to hide the
 * keyboard.
 */
package com.syvovel.dailysalesrecord

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.annotation.SuppressLint
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.appbar.AppBarLayout
import com.kaopiz.kprogresshud.KProgressHUD
import com.syvovel.dailysalesrecord.auth.LoginActivity
import com.syvovel.dailysalesrecord.data.APIClient
import com.syvovel.dailysalesrecord.extensions.prepareSquare
import com.syvovel.dailysalesrecord.extensions.setupUI
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Suppresses the lint check that reports activities not declared in the manifest.
 */
@SuppressLint("Registered")
open class BaseActivity (@LayoutRes private val layoutRes: Int) : AppCompatActivity() {
    /**
     * Holds the HUD opened by showHud and is null when none is showing; dismissHud relies on that
     * null check.
     */
    internal var hud: KProgressHUD? = null

    // Theme colour stored by the API client, falling back to the default green
    val companyColor: Int
        get() {
            // The value is read on every access and never cached, so a colour saved since the last
            // onResume shows up on the next one.
            val color = getSharedPreferences("dailysales.apiclient", MODE_PRIVATE).getString("theme.color", "#2BB673")
            return try {
                Color.parseColor(color)
            } catch (e: IllegalArgumentException) {
                Color.parseColor("#2BB673")
            }
        }

    // A stored "null" string counts as no company name
    val companyName: String
        get() {
            val company = getSharedPreferences("dailysales.apiclient", MODE_PRIVATE).getString("theme.company", "")
            // Comparing in lowercase means "NULL" and "Null" also give an empty name.
            return if (company != null && company.lowercase() != "null") company else ""
        }

    @JvmOverloads
    fun goSync(delegate: ((Boolean) -> Unit)? = null) {
        // The code here only handles the logged-out case, where the dialog offers to open
        // LoginActivity.
        if (!APIClient.shared.isLoggedIn) {
            MaterialDialog.Builder(this)
                .title("You are not logged in")
                .content("You need to log in to synchronise. Would you like to do it now?")
                .positiveText("Yes")
                .onPositive { dialog, _ ->
                    dialog.dismiss()
                    // LoginActivity starts on top of this screen, so this screen resumes and
                    // repaints when the user comes back.
                    startActivity(Intent(this, LoginActivity::class.java))
                }
                .negativeText("No")
                .onNegative { dialog, _ -> dialog.cancel() }
                .show()
        }
    }

    protected fun isBackEnabled(): Boolean = true

    fun dismissHud() {
        if (hud == null) {
            return
        }
        hud!!.dismiss()
        // Clearing the field makes a second dismissHud call a no-op.
        hud = null
    }

    /**
     * The message goes in the details line, under the fixed "Please wait..." label.
     */
    protected fun showHud(message: String) {
        // Not cancellable by the user, so dismissHud is the only way to close it.
        hud = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel("Please wait...")
            .setDetailsLabel(message)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .show()
    }

    protected fun openActivity(c: Class<*>) {
        startActivity(Intent(this, c))
    }

    protected fun openActivityWithUrl(c: Class<*>, URL: String) {
        val intent = Intent(this, c)
        // The target activity reads the address from the "URL" extra.
        intent.putExtra("URL", URL)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view must be set before any findViewById lookup, because those lookups
        // search it.
        setContentView(layoutRes)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    }

    override fun onResume() {
        super.onResume()
        val companyColor = companyColor
        // The lookups use safe calls, so layouts without a root or appBarLayout view still resume
        // without error.
        findViewById<View>(R.id.root)?.setBackgroundColor(companyColor)
        findViewById<AppBarLayout>(R.id.appBarLayout)?.setBackgroundColor(companyColor)
        findViewById<Toolbar>(R.id.toolbar)?.setBackgroundColor(companyColor)
        // The status bar colour only takes effect when the window draws the system bar
        // backgrounds, so the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = companyColor
    }

    fun preparePicture(file: File) {
        preparePicture(file.absolutePath)
    }

    // Crops the picture to a 512px square and overwrites the file as JPEG
    fun preparePicture(path: String) {
        // If the file cannot be decoded, or cropping returns null, the method returns and the file
        // is left unchanged.
        val bitmap = BitmapFactory.decodeFile(path) ?: return
        val square = bitmap.prepareSquare(512) ?: return
        var stream: FileOutputStream? = null
        try {
            // Opening the stream truncates the original file, which works here only because the
            // bitmap is already decoded into memory.
            stream = FileOutputStream(path)
            // The bitmap is compressed as JPEG at quality 80 out of 100.
            square.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The stream is closed in finally, so it is released even when compress throws.
            try {
                stream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun setupRootUI() {
        // The keyboard stays hidden when the screen opens, and setupUI is then applied to the
        // whole content view.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        findViewById<View>(android.R.id.content)?.setupUI(this)
    }
}
