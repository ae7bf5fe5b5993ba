/*
 * Holds one conversation: its id, creation time and message holders in order.
 */
package com.bravovel.chatixai

import com.bravovel.chatixai.chat.data.ChatMessageHolderModel
import java.util.ArrayList
import java.util.Date

data class ConversationModel(
    val id: String,
    val createdAt: Date,
    val items: ArrayList<ChatMessageHolderModel>
)
