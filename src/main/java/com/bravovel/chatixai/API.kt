/*
 * Declares the backend's HTTP endpoints for Retrofit: each method is a POST whose map body is sent
 * as JSON, and the reply is decoded by the Gson converter that APINetworkService installs.
 */
package com.bravovel.chatixai

import com.bravovel.chatixai.chat.data.ChatMessageHolderModel
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface API {
    /**
     * The leading slash resolves the path against the host root, ignoring any path in the base
     * address.
     */
    @POST("/api/v1/ask")
    fun ask(
        @Header("x-uid") uid: String,
        @Header("x-token") token: String,
        @Body params: HashMap<String, Any>
    ): Call<ChatMessageHolderModel>

    @POST("/api/v1/chat")
    fun chat(
        @Header("x-uid") uid: String,
        @Header("x-token") token: String,
        @Body params: HashMap<String, Any>
    ): Call<ChatMessageHolderModel>

    @POST("/api/v1/auth")
    fun auth(@Body params: HashMap<String, String>): Call<HashMap<String, String>>

    @POST("/api/v1/image")
    fun generateImage(
        @Header("x-uid") uid: String,
        @Header("x-token") token: String,
        @Body params: HashMap<String, Any>
    ): Call<HashMap<String, Any>>
}
