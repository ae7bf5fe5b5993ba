/*
 * Builds the app's home screen and starts three pieces of startup work. onCreate hides the action
 * bar, sets the layout, wires the three cards and the toolbar popup menu, then asks Core for
 * customer info, has DBCache delete old requests and calls signIn. signIn issues one Retrofit auth
 * call only when the stored uid or token is missing, and its callback writes both back into
 * SettingsWrapper. Menu choices start RecentsActivity or a WebViewActivity that receives the
 * page's url and title as extras.
 */
package com.bravovel.chatixai

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.PopupMenu

import androidx.appcompat.app.AppCompatActivity

import com.bravovel.chatixai.chat.ChatAskActivity
import com.bravovel.chatixai.chat.ChatChatGPTActivity
import com.bravovel.chatixai.image.ImageGeneratorActivity
import com.bravovel.chatixai.recents.RecentsActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The home screen: one card for each of the ask, chat and image screens, and a menu with recents,
 * terms and privacy.
 */
class RootActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_root)
        // Cards and menu are wired before the startup calls, so the screen works even while
        // sign-in is pending or has failed, as RootActivityTest checks with the backend down.
        configureCards()
        configureMenu()

        Core.getCustomerInfo()
        DBCache.instance.deleteOldRequests()
        // signIn only enqueues the request, so onCreate returns before a uid exists; callers that
        // need it must wait for the callback, as TestApp.launch does with idleUntil.
        signIn()
    }

    /**
     * Asks the backend for a uid and token when none is stored; a failure is only logged, and the
     * other screens then report "uid or token is null".
     */
    private fun signIn() {
        val settings = SettingsWrapper.getInstance()
        // Both values must be present to skip the request; if only one is stored, a fresh auth
        // call replaces both.
        if (settings.uid != null && settings.accessToken != null) {
            return
        }
        // The auth call is sent with an empty map as its body.
        APINetworkService.getAPI().auth(hashMapOf()).enqueue(object : Callback<HashMap<String, String>> {
            override fun onResponse(call: Call<HashMap<String, String>>, response: Response<HashMap<String, String>>) {
                val body = response.body()
                // A non-2xx status or a missing body leaves the settings untouched, so the next
                // onCreate tries again.
                if (!response.isSuccessful || body == null) {
                    Log.e("Chatix", response.message() ?: "")
                    return
                }
                // A reply without a "uid" or "token" key stores null for it, which leaves the app
                // signed out.
                settings.uid = body["uid"]
                settings.accessToken = body["token"]
            }

            override fun onFailure(call: Call<HashMap<String, String>>, t: Throwable) {
                Log.e("Chatix", t.message ?: "")
            }
        })
    }

    private fun configureCards() {
        findViewById<View>(R.id.askCard).setOnClickListener { startActivity(Intent(this, ChatAskActivity::class.java)) }
        findViewById<View>(R.id.chatCard).setOnClickListener { startActivity(Intent(this, ChatChatGPTActivity::class.java)) }
        findViewById<View>(R.id.imageCard).setOnClickListener { startActivity(Intent(this, ImageGeneratorActivity::class.java)) }
    }

    private fun configureMenu() {
        findViewById<View>(R.id.toolbar_right_view).setOnClickListener { view ->
            val popup = PopupMenu(this, view)
            popup.menuInflater.inflate(R.menu.settings_menu, popup.menu)
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.menu_recents -> startActivity(Intent(this, RecentsActivity::class.java))
                    R.id.menu_terms -> openWebPage(Core.TOS_URL, getString(R.string.terms_conditions))
                    R.id.menu_privacy -> openWebPage(Core.PRIVACY_URL, getString(R.string.privacy_policy))
                }
                true
            }
            popup.show()
        }
    }

    private fun openWebPage(url: String, title: String) {
        val intent = Intent(this, WebViewActivity::class.java)
        // WebViewActivity reads these two extras; WebViewActivityTest shows that without "url" it
        // loads nothing.
        intent.putExtra("url", url)
        intent.putExtra("title", title)
        startActivity(intent)
    }
}
