/*
 * Robolectric tests for the single-question ask screen, each opened by tapping the ask card on a
 * freshly launched, signed-in home screen. TestApp.launch clears stored requests and conversations
 * first, so counts start at zero in every test. The tests cover the request body and stored
 * conversation, blank input, backend errors, the daily limit with its subscription and ad paths,
 * the row context menus, and how the settings sheet gates the davinci model.
 */
package com.bravovel.chatixai

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.bravovel.chatixai.chat.ChatAskActivity
import com.bravovel.chatixai.chat.data.AskModel
import com.bravovel.chatixai.chat.data.ConversationModelDB
import com.bravovel.chatixai.subscriptions.SubscriptionsActivity
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatAskActivityTest {

    private fun open() = TestApp.openFromHome<ChatAskActivity>(R.id.askCard)

    @Test
    fun questionGetsAnswerAndIsStored() {
        val ask = open()
        // Surrounding spaces are trimmed from the shown question and from the prompt that is sent.
        val rows = TestApp.send(ask, "  What is Kotlin?  ")
        // The answer row echoes the model, temperature and prompt the backend received, so it also
        // shows that curie and 0.5 were the defaults.
        assertEquals(listOf("What is Kotlin?", "Model curie at temperature 0.5 answers: \"What is Kotlin?\""),
            rows.map { it.findViewById<TextView>(R.id.msg_text).text.toString() })
        assertTrue(rows[1].findViewById<TextView>(R.id.msg_time).text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        // The backend hands back parsed numbers as Double, so max_tokens appears as 250.0.
        assertEquals(mapOf("prompt" to "What is Kotlin?", "model" to "curie", "temperature" to 0.5, "max_tokens" to 250.0),
            TestApp.backend.requests.last().second)
        assertEquals("", ask.inputTextView.text.toString())
        // One answered question counts exactly one TEXT request toward the 24-hour limit.
        assertEquals(1, DBCache.instance.get24hRequestsCount(EventType.TEXT))
        val stored = DBCache.instance.realm.where(ConversationModelDB::class.java).findAll().single()
        // A single conversation is stored, holding a USER item and then an ASSISTANT item with one
        // message each.
        assertEquals(listOf("USER", "ASSISTANT"), stored.items.map { it.messages.single().role })
    }

    @Test
    fun blankInputSendsNothing() {
        val ask = open()
        val requests = TestApp.backend.requests.size
        ask.inputTextView.setText("   ")
        ask.findViewById<View>(R.id.send_button).performClick()
        // Blank input never starts a send, adds no rows and makes no request.
        assertFalse(ask.isSendingMessage)
        assertEquals(0, TestApp.rows(ask).size)
        assertEquals(requests, TestApp.backend.requests.size)
    }

    @Test
    fun backendErrorIsShown() {
        val ask = open()
        // With the stored token replaced, the backend rejects the request.
        SettingsWrapper.getInstance().accessToken = "not issued"
        val rows = TestApp.send(ask, "Hello")
        assertEquals(ask.getString(R.string.could_not_process_request),
            rows.last().findViewById<TextView>(R.id.msg_text).text.toString())
        // A failed request is not counted toward the limit.
        assertEquals(0, DBCache.instance.get24hRequestsCount(EventType.TEXT))
    }

    @Test
    fun limitOffersSubscriptionsAndAdFreesThreeRequests() {
        val ask = open()
        // Fills the daily quota directly in the database, so the next send hits the limit.
        repeat(Core.dailyFreeTextLimit) { DBCache.instance.saveRequest(EventType.TEXT) }
        ask.inputTextView.setText("One more")
        ask.findViewById<View>(R.id.send_button).performClick()
        // At the limit, send opens SubscriptionsActivity and shows a single limit row in place of
        // the question.
        assertEquals(SubscriptionsActivity::class.java.name, shadowOf(ask).nextStartedActivity.component!!.className)
        val limit = TestApp.rows(ask).single()
        assertEquals(ask.getString(R.string.limit_text_full), limit.findViewById<TextView>(R.id.limitTextView).text)

        limit.findViewById<View>(R.id.adButton).performClick()
        // Watching the ad removes three counted requests: a limit of L leaves L - 3.
        assertEquals(Core.dailyFreeTextLimit - 3, DBCache.instance.get24hRequestsCount(EventType.TEXT))
        assertEquals(0, TestApp.rows(ask).size)
        // The limit row is gone, so the next send shows only its question and answer.
        assertEquals(2, TestApp.send(ask, "One more").size)
    }

    @Test
    fun messageActionsCopyAndRegenerate() {
        val ask = open()
        val rows = TestApp.send(ask, "Copy me")
        val answer = rows[1].findViewById<TextView>(R.id.msg_text).text.toString()
        TestApp.menuAction(rows[1], R.string.copy)
        val clipboard = ask.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(answer, clipboard.primaryClip!!.getItemAt(0).text)
        // The answer row offers copy but not regenerate.
        assertNull(TestApp.menu(rows[1]).find { it.title == ask.getString(R.string.regenerate) })

        TestApp.menuAction(rows[0], R.string.regenerate)
        // Regenerate on the question row puts its text back in the input.
        assertEquals("Copy me", ask.inputTextView.text.toString())
    }

    @Test
    fun settingsGateDavinciAndSaveTemperature() {
        val ask = open()
        ask.findViewById<View>(R.id.toolbar_right_view).performClick()
        val sheet = TestApp.sheet(ask)
        val curie = sheet.findViewById<RadioButton>(R.id.curie)
        assertTrue(curie.isChecked)
        sheet.findViewById<View>(R.id.davinci).performClick()
        // Without a subscription, tapping davinci keeps curie checked and stored, and opens
        // SubscriptionsActivity.
        assertTrue(curie.isChecked)
        assertEquals(AskModel.CURIE, SettingsWrapper.getInstance().askModel)
        assertEquals(SubscriptionsActivity::class.java.name, shadowOf(ask).nextStartedActivity.component!!.className)

        TestApp.drag(sheet.findViewById<Slider>(R.id.temperatureSlider), 0.8f)
        // drag puts the thumb 80% along the track and 0.8 is stored, so the slider runs from 0 to
        // 1.
        assertEquals(0.8f, SettingsWrapper.getInstance().temperature, 0.01f)

        SettingsWrapper.getInstance().askModel = AskModel.DAVINCI
        ask.findViewById<View>(R.id.toolbar_right_view).performClick()
        // The sheet checks the stored model when it opens, so a stored DAVINCI is shown checked.
        assertTrue(TestApp.sheet(ask).findViewById<RadioButton>(R.id.davinci).isChecked)
    }
}
