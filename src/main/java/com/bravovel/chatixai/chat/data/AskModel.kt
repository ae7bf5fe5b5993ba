/*
 * Lists two model choices; Gson writes and reads each constant as its lowercase string.
 */
package com.bravovel.chatixai.chat.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

enum class AskModel(val value: String) {
    @Expose @SerializedName("davinci") DAVINCI("davinci"),
    @Expose @SerializedName("curie") CURIE("curie")
}
