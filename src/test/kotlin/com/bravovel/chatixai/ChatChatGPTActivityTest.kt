/*
 * Robolectric tests for the chat screen, opened from the home card. They read the "messages" list
 * from the last request the backend received to check that each new message carries the previous
 * exchange. They also check that a temperature set in the settings sheet goes out with the next
 * message.
 */
package com.bravovel.chatixai

import android.view.View
import com.bravovel.chatixai.chat.ChatChatGPTActivity
import com.google.android.material.slider.Slider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatChatGPTActivityTest {

    private fun open() = TestApp.openFromHome<ChatChatGPTActivity>(R.id.chatCard)

    @Suppress("UNCHECKED_CAST")
    private fun sentMessages() = (TestApp.backend.requests.last().second["messages"] as List<Map<String, String>>)
        .map { it["role"] to it["content"] }

    @Test
    fun eachMessageCarriesThePreviousExchange() {
        val chat = open()
        TestApp.send(chat, "First question")
        assertEquals(listOf("user" to "First question"), sentMessages())
        // The backend's reply to the first question, which had no earlier messages.
        val answer = "At temperature 0.5, with 0 earlier messages, you said: \"First question\""

        val rows = TestApp.send(chat, "Second question")
        assertEquals(listOf("user" to "First question", "assistant" to answer, "user" to "Second question"), sentMessages())
        // Two exchanges give four rows: two questions and two answers.
        assertEquals(4, rows.size)
        TestApp.send(chat, "Third question")
        assertEquals(listOf("user", "assistant", "user"), sentMessages().map { it.first })
        // Only the latest exchange is carried, so after the third send the first question is no
        // longer sent.
        assertEquals("Second question", sentMessages()[0].second)
    }

    @Test
    fun settingsTemperatureIsSentWithTheNextMessage() {
        val chat = open()
        chat.findViewById<View>(R.id.toolbar_right_view).performClick()
        TestApp.drag(TestApp.sheet(chat).findViewById<Slider>(R.id.temperatureSlider), 0.2f)
        assertEquals(0.2f, SettingsWrapper.getInstance().temperature, 0.01f)
        TestApp.send(chat, "Cold?")
        // The temperature goes out as a Double, compared within 0.01 of the slider's 0.2.
        assertEquals(0.2, TestApp.backend.requests.last().second["temperature"] as Double, 0.01)
    }
}
