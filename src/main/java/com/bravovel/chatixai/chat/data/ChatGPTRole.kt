/*
 * Lists the three chat message roles; Gson maps each constant to the lowercase string that value
 * also holds.
 */
package com.bravovel.chatixai.chat.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

enum class ChatGPTRole(val value: String) {
    @Expose @SerializedName("assistant") ASSISTANT("assistant"),
    @Expose @SerializedName("user") USER("user"),
    @Expose @SerializedName("system") SYSTEM("system")
}
