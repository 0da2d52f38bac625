package com.syvovel.dailysalesrecord

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton

/**
 * Shows the portal page given in the intent's "URL" extra.
 */
class WebviewActivity : BaseActivity(R.layout.activity_webview) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // Links open inside this view rather than in the browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("URL") ?: "")
        findViewById<ImageButton>(R.id.ibBack).setOnClickListener { finish() }
    }
}
