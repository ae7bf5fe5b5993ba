// Stand-in for Realm's configuration (see Realm.kt): the store lives in memory, so there is no file
// to compact, migrate or guard against UI-thread use; the builder only takes the app's calls.
package io.realm

fun interface CompactOnLaunchCallback {
    fun shouldCompact(totalBytes: Long, usedBytes: Long): Boolean
}

class RealmConfiguration private constructor() {

    class Builder {
        /**
         * Every builder option is ignored here.
         */
        fun compactOnLaunch(callback: CompactOnLaunchCallback) = this
        fun deleteRealmIfMigrationNeeded() = this
        fun allowWritesOnUiThread(allow: Boolean) = this
        fun allowQueriesOnUiThread(allow: Boolean) = this
        fun build() = RealmConfiguration()
    }
}
