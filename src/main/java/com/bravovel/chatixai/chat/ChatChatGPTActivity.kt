/*
 * Sends a chat request carrying the new message plus the previous exchange, and opens the chat
 * settings sheet, filling in ChatBaseActivity's hooks. sendMessage builds the messages list from
 * the tail of dataList and adds the temperature and the token limit. It then enqueues a Retrofit
 * call and gives the completion either a holder or an Error on every path.
 */
package com.bravovel.chatixai.chat

import android.os.Bundle
import android.util.Log
import com.bravovel.chatixai.APINetworkService
import com.bravovel.chatixai.Core
import com.bravovel.chatixai.R
import com.bravovel.chatixai.SettingsWrapper
import com.bravovel.chatixai.chat.data.ChatGPTRole
import com.bravovel.chatixai.chat.data.ChatMessageHolderModel
import com.bravovel.chatixai.chat.data.ChatMessageModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

class ChatChatGPTActivity: ChatBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbarTextView.text = getString(R.string.chat)
    }
    // send message
    override fun sendMessage(message: ChatMessageModel, completion: (ChatMessageHolderModel?, Error?) -> Unit ) {
        val uid = SettingsWrapper.getInstance().uid
        val accessToken = SettingsWrapper.getInstance().accessToken
        // A missing uid or token ends the call early with an Error and sends nothing.
        if (uid == null || accessToken == null) {
            completion(null, Error("uid or token is null"))
            return
        }
        val messages: ArrayList<ChatMessageModel> = arrayListOf()
        // context: the previous exchange, the two entries before the new message and the typing
        // marker that end the list
        if (dataList.size >= 4) {
            // Walks from the older entry to the newer one so the history stays in order; with six
            // entries it reads positions 2 and 3.
            for (index in 4 downTo 3) {
                val element = dataList[dataList.size - index]
                if (element is ChatMessageHolderModel) {
                    // Only the first message of each holder is taken, and a SYSTEM message is
                    // dropped rather than resent.
                    val c = element.messages.firstOrNull()
                    if (c != null && c.role != ChatGPTRole.SYSTEM) {
                        messages.add(c)
                    }
                }
            }
        }
        // The new message goes last, after any history.
        messages.add(message)
        val params = hashMapOf<String, Any>(
            "messages" to messages,
            "temperature" to SettingsWrapper.getInstance().temperature,
            "max_tokens" to Core.maxResponseTokens
        )
        val call = APINetworkService.getAPI().chat(uid, accessToken, params)
        call.enqueue(object: Callback<ChatMessageHolderModel> {
            override fun onResponse(call: Call<ChatMessageHolderModel>, response: Response<ChatMessageHolderModel>) {
                // Non-2xx responses pass the HTTP reason phrase on as the Error.
                if (!response.isSuccessful) {
                    Log.e("Chatix", response.message() ?: "")
                    completion(null, Error(response.message() ?: ""))
                    return
                }
                val body = response.body()
                // A null body on success is still treated as a failure.
                if (body != null) {
                    completion(body, null)
                } else {
                    completion(null, Error("Empty response"))
                }
            }
            override fun onFailure(call: Call<ChatMessageHolderModel>, t: Throwable) {
                t.printStackTrace()
                completion(null, Error(t.message ?: ""))
            }
        })
    }
    override fun didTapSettingsBarItem() {
        val alert = ChatChatSettingsFragment()
        alert.show(supportFragmentManager, "ChatChatSettingsFragment")
    }
}
