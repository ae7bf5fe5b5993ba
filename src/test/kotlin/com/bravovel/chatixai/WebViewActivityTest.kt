/*
 * Robolectric tests for the web page screen: the terms item on the home menu loads its URL and
 * shows its title, and an intent without a url loads nothing.
 */
package com.bravovel.chatixai

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    @Test
    fun termsFromHomeMenuLoadTheirPage() {
        val home = TestApp.launch()
        TestApp.choose(home, R.id.menu_terms)
        val page = TestApp.start<WebViewActivity>(home)
        // The WebView's shadow records the last URL it was asked to load.
        assertEquals(Core.TOS_URL, shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        assertEquals(home.getString(R.string.terms_conditions), page.findViewById<TextView>(R.id.toolbar_text).text)
    }

    @Test
    fun noUrlLoadsNothing() {
        val page = Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("title", "Terms")).setup().get()
        // Only a title is passed here, so no URL is ever loaded.
        assertNull(shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
