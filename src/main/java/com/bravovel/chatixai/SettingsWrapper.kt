/*
 * Stores the user id, access token, ask model, temperature and image size in a private
 * SharedPreferences file. A lazily created singleton exposes them as typed properties. All
 * properties share the companion's preferences field, which enable must set first; until then
 * getters return null or defaults and setters silently do nothing. Model and size are saved as
 * their value strings and mapped back on read, and any unknown string falls back to a default.
 */
package com.bravovel.chatixai

import android.content.Context
import android.content.SharedPreferences

import com.bravovel.chatixai.chat.data.AskModel
import com.bravovel.chatixai.image.GeneratorImageSize

class SettingsWrapper private constructor() {

    companion object {

        private const val KEY_USER_ID = "kSettingsUid"
        private const val KEY_ACCESS_TOKEN = "kSettingsAccessToken"
        private const val KEY_ASK_MODEL = "kSettingsAskModel"
        private const val KEY_TEMPERATURE = "kSettingsTemperature"
        private const val KEY_GENERATOR_IMAGE_SIZE = "kSettingsGeneratedImageSize"

        private var mInstance: SettingsWrapper? = null
        private var preferences: SharedPreferences? = null

        @JvmStatic
        fun getInstance(): SettingsWrapper {
            // Creation here is not synchronised, and setInstance can replace whatever instance
            // exists.
            if (mInstance == null) {
                mInstance = SettingsWrapper()
            }
            return mInstance!!
        }

        @JvmStatic
        internal fun setInstance(value: SettingsWrapper) {
            mInstance = value
        }

        fun enable(context: Context) {
            // For package name p, the file is named p_preferences.
            preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        }
    }

    var uid: String?
        get() = preferences?.getString(KEY_USER_ID, null)
        set(value) {
            // apply writes to disk in the background, but the next getter already sees the new
            // value in memory.
            preferences?.edit()?.let {
                it.putString(KEY_USER_ID, value)
                it.apply()
            }
        }

    var accessToken: String?
        get() = preferences?.getString(KEY_ACCESS_TOKEN, null)
        set(token) {
            preferences?.edit()?.let {
                it.putString(KEY_ACCESS_TOKEN, token)
                it.apply()
            }
        }

    var askModel: AskModel
        get() {
            var modelString = preferences?.getString(KEY_ASK_MODEL, null)
            // A missing model is written back as CURIE, so later reads find a stored value.
            if (modelString == null) {
                preferences?.edit()?.let {
                    it.putString(KEY_ASK_MODEL, AskModel.CURIE.value)
                    it.apply()
                }

                modelString = AskModel.CURIE.value
            }

            // A stored string that matches neither value reads as CURIE and is not overwritten.
            return when (modelString) {
                AskModel.CURIE.value -> AskModel.CURIE
                AskModel.DAVINCI.value -> AskModel.DAVINCI
                else -> AskModel.CURIE
            }
        }
        set(model) {
            preferences?.edit()?.let {
                it.putString(KEY_ASK_MODEL, model.value)
                it.apply()
            }
        }

    /**
     * Reads 0.5 both when the key is absent and when enable has not run.
     */
    var temperature: Float
        get() = preferences?.getFloat(KEY_TEMPERATURE, .5f) ?: .5f
        set(value) {
            preferences?.edit()?.let {
                it.putFloat(KEY_TEMPERATURE, value)
                it.apply()
            }
        }

    var generatorImageSize: GeneratorImageSize
        get() {
            var sizeString = preferences?.getString(KEY_GENERATOR_IMAGE_SIZE, null)
            // A missing size is stored as X_256; unknown stored strings also read as X_256 below.
            if (sizeString == null) {
                preferences?.edit()?.let {
                    it.putString(KEY_GENERATOR_IMAGE_SIZE, GeneratorImageSize.X_256.value)
                    it.apply()
                }

                sizeString = GeneratorImageSize.X_256.value
            }

            return when (sizeString) {
                GeneratorImageSize.X_256.value -> GeneratorImageSize.X_256
                GeneratorImageSize.X_512.value -> GeneratorImageSize.X_512
                GeneratorImageSize.X_1024.value -> GeneratorImageSize.X_1024
                else -> GeneratorImageSize.X_256
            }
        }
        set(size) {
            preferences?.edit()?.let {
                it.putString(KEY_GENERATOR_IMAGE_SIZE, size.value)
                it.apply()
            }
        }
}
