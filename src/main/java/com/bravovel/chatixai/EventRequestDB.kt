/*
 * Persists a Realm record of a request event, keyed by a string id, with an indexed creation date
 * and a type string that typeEnum maps to and from EventType.
 */
package com.bravovel.chatixai

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.Required

import java.util.Date

@RealmClass
open class EventRequestDB : RealmObject() {

    @PrimaryKey
    lateinit var id: String

    @Index
    lateinit var createdAt: Date

    @Required
    lateinit var type: String

    // Unknown stored values fall back to TEXT
    var typeEnum: EventType
        get() {
            return try {
                // valueOf matches the constant name, so "IMAGE" resolves but the lowercase value
                // "image" does not.
                EventType.valueOf(type)
            } catch (e: IllegalArgumentException) {
                EventType.TEXT
            }
        }
        set(value) {
            type = value.name
        }
}
