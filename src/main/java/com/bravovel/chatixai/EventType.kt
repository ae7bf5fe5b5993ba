/*
 * Lists the two event kinds; Gson reads and writes each one under its lowercase value string.
 */
package com.bravovel.chatixai

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

enum class EventType(val value: String) {

    @SerializedName("text")
    @Expose
    TEXT("text"),

    @SerializedName("image")
    @Expose
    IMAGE("image")
}
