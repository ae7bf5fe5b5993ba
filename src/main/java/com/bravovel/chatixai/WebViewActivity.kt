/*
 * Shows a web page in a WebView with JavaScript enabled, taking the url and the toolbar title from
 * intent extras, and adds a back icon that acts like the system back action.
 */
package com.bravovel.chatixai

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {

    private lateinit var mWebView: WebView

    private lateinit var toolbarTextView: TextView
    private lateinit var toolbarLeftImageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_view)
        actionBar?.hide()
        supportActionBar?.hide()

        mWebView = findViewById(R.id.webview)
        mWebView.settings.javaScriptEnabled = true

        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        mWebView.webViewClient = WebViewClient()

        intent.extras?.let {
            // With no url extra, onCreate returns early, so the toolbar title and back icon stay
            // unset; without any extras, neither is set up either.
            it.getString("url")?.let { urlString ->
                mWebView.loadUrl(urlString)
            } ?: return

            toolbarTextView = findViewById(R.id.toolbar_text)
            // A missing title shows as empty text.
            toolbarTextView.text = it.getString("title") ?: ""

            configureToolbarLeftImageView()
        }
    }

    private fun configureToolbarLeftImageView() {
        toolbarLeftImageView = findViewById(R.id.toolbar_left_view)
        toolbarLeftImageView.visibility = View.VISIBLE
        toolbarLeftImageView.setOnClickListener {
            onBackPressed()
        }
    }

}
