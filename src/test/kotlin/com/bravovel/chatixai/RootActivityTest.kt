/*
 * Robolectric tests for the home screen. They check that launching signs in through an auth
 * request, that each card and menu item starts the expected screen with its extras, and that the
 * home screen still opens when the backend cannot be reached.
 */
package com.bravovel.chatixai

import android.os.Looper
import android.view.View
import com.bravovel.chatixai.chat.ChatAskActivity
import com.bravovel.chatixai.chat.ChatChatGPTActivity
import com.bravovel.chatixai.image.ImageGeneratorActivity
import com.bravovel.chatixai.recents.RecentsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RootActivityTest {

    @Test
    fun launcherOpensHomeSignedIn() {
        TestApp.launch()
        val settings = SettingsWrapper.getInstance()
        // Sign-in is the last request the backend received.
        assertEquals("auth", TestApp.backend.requests.last().first)
        // The backend issues a 36-character uid and token.
        assertEquals(36, settings.uid!!.length)
        assertEquals(36, settings.accessToken!!.length)
    }

    @Test
    fun cardsAndMenuOpenTheirScreens() {
        val home = TestApp.launch()
        home.findViewById<View>(R.id.askCard).performClick()
        assertEquals(ChatAskActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.chatCard).performClick()
        assertEquals(ChatChatGPTActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.imageCard).performClick()
        assertEquals(ImageGeneratorActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        TestApp.choose(home, R.id.menu_recents)
        assertEquals(RecentsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        TestApp.choose(home, R.id.menu_terms)
        shadowOf(home).nextStartedActivity.let {
            assertEquals(WebViewActivity::class.java.name, it.component!!.className)
            assertEquals(Core.TOS_URL, it.getStringExtra("url"))
            assertEquals(home.getString(R.string.terms_conditions), it.getStringExtra("title"))
        }
        TestApp.choose(home, R.id.menu_privacy)
        assertEquals(Core.PRIVACY_URL, shadowOf(home).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun homeOpensSignedOutWhenBackendIsDown() {
        TestApp.backend.stop()
        try {
            // signIn = false skips waiting for a uid that will never arrive.
            val home = TestApp.launch(signIn = false)
            // Pumps the main looper for about half a second so the failure callback can run.
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            assertNull(SettingsWrapper.getInstance().uid)
            assertNull(SettingsWrapper.getInstance().accessToken)
            assertEquals(View.VISIBLE, home.findViewById<View>(R.id.askCard).visibility)
        } finally {
            // Restarting on the same port keeps the URL already in the system property valid for
            // later tests.
            TestApp.restartBackend()
        }
    }
}
