/*
 * Robolectric tests for the recents list and its detail screen. store writes conversations
 * straight through DBCache, each question followed by its answer, and returns the conversation id.
 * The tests open RecentsActivity directly and build RecentsDetailActivity from the intent the list
 * starts, or from a hand-made intent carrying "conversationId". They cover newest-first order,
 * question counts, copying an answer, deleting a conversation and opening the detail screen with
 * no id.
 */
package com.bravovel.chatixai

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bravovel.chatixai.chat.data.ChatGPTRole
import com.bravovel.chatixai.chat.data.ChatMessageHolderModel
import com.bravovel.chatixai.chat.data.ChatMessageModel
import com.bravovel.chatixai.recents.RecentsActivity
import com.bravovel.chatixai.recents.RecentsDetailActivity
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RecentsActivityTest {

    private fun holder(role: ChatGPTRole, text: String) =
        ChatMessageHolderModel(text.take(8), Date(), arrayListOf(ChatMessageModel(role, text)))

    /** Stores a conversation of these questions, each with an answer, and returns its id. */
    private fun store(vararg questions: String): String {
        // A short pause gives each conversation a later Date than the one stored before it, so
        // newest-first order is determinate.
        Thread.sleep(5)
        val id = DBCache.instance.createConversationAndAddMessageToDB(holder(ChatGPTRole.USER, questions[0]))
        // The first question creates the conversation; every later one is appended, and each is
        // followed by its answer.
        questions.forEachIndexed { index, question ->
            if (index > 0) DBCache.instance.addMessageToConversation(id, holder(ChatGPTRole.USER, question))
            DBCache.instance.addMessageToConversation(id, holder(ChatGPTRole.ASSISTANT, "Answer to $question"))
        }
        return id
    }

    private fun texts(activity: android.app.Activity, id: Int) =
        TestApp.rows(activity).map { it.findViewById<TextView>(id).text.toString() }

    @Test
    fun listShowsNewestFirstAndOpensDetail() {
        TestApp.launch()
        // An extra item with no messages is added to the old conversation; it still counts as one
        // question below.
        DBCache.instance.addMessageToConversation(store("Old question"), ChatMessageHolderModel("empty", Date(), arrayListOf()))
        val newest = store("First question", "Second question")
        val recents = Robolectric.buildActivity(RecentsActivity::class.java).setup().get()
        // Newest first, each titled by its first question.
        assertEquals(listOf("First question", "Old question"), texts(recents, R.id.title))
        // The count follows the bullet in the second line: two questions for the newest
        // conversation, one for the old.
        assertEquals(listOf("2 Questions", "1 Questions"), texts(recents, R.id.secondline).map { it.substringAfter("• ") })

        TestApp.rows(recents)[0].performClick()
        val detail = TestApp.start<RecentsDetailActivity>(recents)
        assertEquals(newest, detail.intent.getStringExtra("conversationId"))
        assertEquals(listOf("First question", "Answer to First question", "Second question", "Answer to Second question"),
            texts(detail, R.id.msg_text))
    }

    @Test
    fun detailCopiesAndDeletes() {
        TestApp.launch()
        store("Keep me")
        val id = store("Delete me")
        val recents = Robolectric.buildActivity(RecentsActivity::class.java).setup()
        val detail = Robolectric.buildActivity(RecentsDetailActivity::class.java,
            Intent().putExtra("conversationId", id)).setup().get()
        // Row 1 is the answer to the only question.
        TestApp.menuAction(TestApp.rows(detail)[1], R.string.copy)
        val clipboard = detail.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Answer to Delete me", clipboard.primaryClip!!.getItemAt(0).text)

        detail.findViewById<android.view.View>(R.id.toolbar_right_view).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(detail.isFinishing)
        // Restarting and resuming the list makes it reload, after which only the kept conversation
        // remains.
        recents.pause().stop().restart().resume()
        assertEquals(listOf("Keep me"), texts(recents.get(), R.id.title))
    }

    @Test
    fun detailWithoutConversationCloses() {
        TestApp.launch()
        val detail = Robolectric.buildActivity(RecentsDetailActivity::class.java).setup().get()
        // With no conversationId extra, the detail screen closes at once.
        assertTrue(detail.isFinishing)
    }
}
