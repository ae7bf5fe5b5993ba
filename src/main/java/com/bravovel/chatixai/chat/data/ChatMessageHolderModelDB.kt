/*
 * Realm form of a message batch; as an embedded object it exists only inside a parent record.
 */
package com.bravovel.chatixai.chat.data

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.RealmClass

import java.util.Date

@RealmClass(embedded = true)
open class ChatMessageHolderModelDB : RealmObject() {
    lateinit var id: String
    lateinit var createdAt: Date
    var messages: RealmList<ChatMessageModelDB> = RealmList<ChatMessageModelDB>()
}
