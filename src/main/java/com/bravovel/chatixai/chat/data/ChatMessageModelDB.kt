package com.bravovel.chatixai.chat.data

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass(embedded = true)
open class ChatMessageModelDB : RealmObject() {

    lateinit var role: String
    lateinit var content: String

    // Stored as the enum name; unknown names fall back to SYSTEM
    var roleEnum: ChatGPTRole
        get() {
            // valueOf needs the exact constant name, so "user" fails where "USER" succeeds.
            return try {
                ChatGPTRole.valueOf(role)
            } catch (e: IllegalArgumentException) {
                // An unrecognised role becomes SYSTEM and is never rethrown.
                ChatGPTRole.SYSTEM
            }
        }
        set(value) {
            // Stores the constant name, for example "ASSISTANT" rather than "assistant".
            role = value.name
        }
}
