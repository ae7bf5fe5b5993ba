/*
 * Wraps a single Realm instance that stores request events for the daily limits and saved
 * conversations with their messages. The first access to instance sets the default Realm
 * configuration and opens the Realm, and every method then reads and writes through that one
 * object. Request events are counted and trimmed over a rolling 24-hour window measured from the
 * current time, and a conversation must exist before messages can be added to it.
 */
package com.bravovel.chatixai

import com.bravovel.chatixai.chat.data.ChatMessageHolderModel
import com.bravovel.chatixai.chat.data.ChatMessageHolderModelDB
import com.bravovel.chatixai.chat.data.ChatMessageModelDB
import com.bravovel.chatixai.chat.data.ConversationModelDB
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmList
import io.realm.Sort
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date

class DBCache {

    val realm: Realm

    companion object {
        private var mInstance: DBCache? = null

        /**
         * Created lazily on first read; the setter lets code in the same module put another
         * instance in place.
         */
        @JvmStatic
        var instance: DBCache
            get() {
                if (mInstance == null) {
                    mInstance = DBCache()
                }
                return mInstance!!
            }
            internal set(value) {
                mInstance = value
            }
    }

    init {
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .compactOnLaunch { totalBytes, usedBytes ->
                    // Compact once the file exceeds 100 MB and is less than half used
                    val threshold = 100 * 1024 * 1024
                    // For example, a 200 MB file with 80 MB used gives 0.4 and is compacted, while
                    // a 60 MB file never is.
                    totalBytes > threshold && usedBytes.toDouble() / totalBytes.toDouble() < 0.5
                }
                .deleteRealmIfMigrationNeeded()
                .allowWritesOnUiThread(true)
                .allowQueriesOnUiThread(true)
                .build()
        )

        realm = Realm.getDefaultInstance()
    }

    fun deleteOldRequests() {
        val old = realm.where(EventRequestDB::class.java)
            .lessThan("createdAt", Date.from(Instant.now().minus(1, ChronoUnit.DAYS)))
            .findAll()

        realm.executeTransaction {
            old.deleteAllFromRealm()
        }
    }

    fun deleteAllRequests() {
        val all = realm.where(EventRequestDB::class.java).findAll()

        realm.executeTransaction {
            all.deleteAllFromRealm()
        }
    }

    /**
     * Only events of this type created after exactly 24 hours before now are counted.
     */
    fun get24hRequestsCount(type: EventType): Int {
        val allRequests = realm.where(EventRequestDB::class.java)
            .equalTo("type", type.name)
            .and()
            .greaterThan("createdAt", Date.from(Instant.now().minus(1, ChronoUnit.DAYS)))
            .findAll()

        return allRequests.size
    }

    fun saveRequest(reqType: EventType) {
        // Runs on a background thread, so a count taken right after this returns may not yet
        // include the new event.
        realm.executeTransactionAsync { r ->
            val item = EventRequestDB()
            item.id = Helper.run { "".getRandomString(8) }
            item.type = reqType.name
            item.createdAt = Date()

            r.insertOrUpdate(item)
        }
    }

    fun deleteRequests(type: EventType, count: Long) {
        // Picks the newest events of the type from the last 24 hours; with count 2 and five such
        // events, the two most recent are deleted.
        val results = realm.where(EventRequestDB::class.java)
            .equalTo("type", type.name)
            .and()
            .greaterThan("createdAt", Date.from(Instant.now().minus(1, ChronoUnit.DAYS)))
            .sort("createdAt", Sort.DESCENDING)
            .limit(count)
            .findAll()

        if (results.isEmpty()) {
            return
        }

        realm.executeTransaction {
            results.deleteAllFromRealm()
        }
    }

    fun createConversationAndAddMessageToDB(holder: ChatMessageHolderModel): String {
        val newCId = Helper.run { "".getRandomString(8) }

        // The conversation is committed first so the lookup in addMessageToConversation can find
        // it.
        realm.executeTransaction { r ->
            val con = ConversationModelDB()
            con.id = newCId
            con.createdAt =  Date()

            r.insertOrUpdate(con)
        }

        addMessageToConversation(newCId, holder)

        return newCId
    }

    fun addMessageToConversation(conversationId: String, messageHolder: ChatMessageHolderModel) {
        // An unknown id returns without saving anything.
        val con = realm.where(ConversationModelDB::class.java)
            .equalTo("id", conversationId).findFirst()
            ?: return

        realm.executeTransaction { r ->
            val messages = RealmList<ChatMessageModelDB>()
            for (m in messageHolder.messages) {
                val db = ChatMessageModelDB()
                // Roles are stored as the text of the enum name.
                db.role = m.role.name
                db.content = m.content

                messages.add(db)
            }

            val holder = ChatMessageHolderModelDB()
            holder.id = messageHolder.id
            holder.createdAt = messageHolder.createdAt
            holder.messages = messages

            con.items.add(holder)
            r.insertOrUpdate(con)
        }
    }
}
