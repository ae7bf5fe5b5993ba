/*
 * Carries one id-tagged, timestamped batch of chat messages in the JSON shape Gson reads and
 * writes.
 */
package com.bravovel.chatixai.chat.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.Date

data class ChatMessageHolderModel(
    @field:Expose
    @field:SerializedName("id")
    var id: String,


    @field:Expose
    @field:SerializedName("created_at")
    var createdAt: Date,


    @field:Expose
    @field:SerializedName("messages")
    var messages: ArrayList<ChatMessageModel>

)
