/*
 * Sends a single prompt to the ask endpoint and opens the ask settings sheet, filling in the hooks
 * that ChatBaseActivity calls. sendMessage reads uid, token, model and temperature from
 * SettingsWrapper, enqueues a Retrofit call and reports through the completion. On every path the
 * completion receives either a holder or an Error, never both.
 */
package com.bravovel.chatixai.chat

import android.os.Bundle
import android.util.Log
import com.bravovel.chatixai.APINetworkService
import com.bravovel.chatixai.Core
import com.bravovel.chatixai.R
import com.bravovel.chatixai.SettingsWrapper
import com.bravovel.chatixai.chat.data.ChatMessageHolderModel
import com.bravovel.chatixai.chat.data.ChatMessageModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatAskActivity: ChatBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbarTextView.text = getString(R.string.questions)
    }
    // send message
    override fun sendMessage(message: ChatMessageModel, completion: (ChatMessageHolderModel?, Error?) -> Unit ) {
        // Both credentials are needed for the request; if either is missing, the completion gets
        // an Error and no call is made.
        val uid = SettingsWrapper.getInstance().uid
        val accessToken = SettingsWrapper.getInstance().accessToken
        if (uid == null || accessToken == null) {
            completion(null, Error("uid or token is null"))
            return
        }
        // Only the new message's content goes out as the prompt, so earlier turns are not sent
        // with it.
        val params = hashMapOf<String, Any>(
            "prompt" to message.content,
            "model" to SettingsWrapper.getInstance().askModel.value,
            "temperature" to SettingsWrapper.getInstance().temperature,
            "max_tokens" to Core.maxResponseTokens
        )
        val call = APINetworkService.getAPI().ask(uid, accessToken,  params)
        call.enqueue(object: Callback<ChatMessageHolderModel> {
            override fun onResponse(call: Call<ChatMessageHolderModel>, response: Response<ChatMessageHolderModel>) {
                // A non-2xx status is reported with the HTTP reason phrase, which may be empty.
                if (!response.isSuccessful) {
                    Log.e("Chatix", response.message() ?: "")
                    completion(null, Error(response.message() ?: ""))
                    return
                }
                // A successful response can still have no body, and that case becomes an Error
                // too.
                val body = response.body()
                if (body != null) {
                    completion(body, null)
                } else {
                    completion(null, Error("Empty response"))
                }
            }
            // Called for network or conversion failures; the throwable's message, or an empty
            // string, becomes the Error.
            override fun onFailure(call: Call<ChatMessageHolderModel>, t: Throwable) {
                t.printStackTrace()
                completion(null, Error(t.message ?: ""))
            }
        })
    }
    override fun didTapSettingsBarItem() {
        val alert = ChatAskSettingsFragment()
        alert.show(supportFragmentManager, "AskSettingsFragment")
    }
}
