/*
 * Offers three square image sizes; value is the size string sent with a request, while Gson uses
 * the x-prefixed names.
 */
package com.bravovel.chatixai.image

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

enum class GeneratorImageSize(val value: String) {
    @Expose
    @SerializedName("x256")
    X_256("256x256"),
    @Expose
    @SerializedName("x512")
    X_512("512x512"),
    @Expose
    @SerializedName("x1024")
    X_1024("1024x1024")
}
