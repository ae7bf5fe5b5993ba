/*
 * One chat message in JSON form: a role written as its lowercase name, plus text content.
 */
package com.bravovel.chatixai.chat.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ChatMessageModel(

    @field:Expose
    @field:SerializedName("role")
    var role: ChatGPTRole,


    @field:Expose
    @field:SerializedName("content")
    var content: String
)
