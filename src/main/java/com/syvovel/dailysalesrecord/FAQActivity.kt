/*
 * Shows the bundled faq.html page in a WebView, recoloured to match the theme. The asset is read
 * line by line, its default bgcolor attribute is replaced with the app colour as hex, and the
 * result is loaded with the assets folder as the base URL. If the asset cannot be read, the screen
 * closes; the back button also closes it.
 */
package com.syvovel.dailysalesrecord

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageButton
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale

class FAQActivity : BaseActivity(R.layout.activity_faq) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val theme = Theme(this)
        findViewById<WebView>(R.id.webView).setBackgroundColor(theme.appColor)
        try {
            val stream = assets.open("faq.html")
            val inputStringBuilder = StringBuilder()
            BufferedReader(InputStreamReader(stream, "UTF-8")).use { reader ->
                while (true) {
                    // readLine drops the line endings, so a newline is appended after each line.
                    val line = reader.readLine() ?: break
                    inputStringBuilder.append(line)
                    inputStringBuilder.append('\n')
                }
            }
            val content = inputStringBuilder.toString()
            // With appColor 0xFF2BB673, the masks give red 0x2B, green 0xB6 and blue 0x73, so
            // bgColor becomes bgcolor="#2BB673" and the page is left unchanged.
            val red = (theme.appColor and 0xff0000) shr 16
            val green = (theme.appColor and 0xff00) shr 8
            val blue = theme.appColor and 0xff
            // Swap the default background colour in the page for the app colour
            val bgColor = String.format(Locale.US, "bgcolor=\"#%02X%02X%02X\"", red, green, blue)
            // The match is exact and case-sensitive, so the attribute is replaced only where it is
            // written exactly this way.
            val html = content.replace("bgcolor=\"#2BB673\"", bgColor)
            findViewById<WebView>(R.id.webView)
                .loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "")
        } catch (e: IOException) {
            e.printStackTrace()
            finish()
        }
        findViewById<ImageButton>(R.id.ibBack).setOnClickListener { finish() }
    }
}
