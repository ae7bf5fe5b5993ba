/*
 * Top-level Realm record for one conversation, keeping its message batches embedded in items.
 */
package com.bravovel.chatixai.chat.data

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.util.Date

@RealmClass
open class ConversationModelDB : RealmObject() {
    /**
     * Primary key, so each conversation id must be unique.
     */
    @PrimaryKey lateinit var id: String
    /**
     * Indexed for faster queries on creation time.
     */
    @Index lateinit var createdAt: Date
    var items: RealmList<ChatMessageHolderModelDB> = RealmList<ChatMessageHolderModelDB>()
}
