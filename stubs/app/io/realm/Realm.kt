// Stand-in for Realm (io.realm), which is native Android code and cannot run on the JVM: an
// in-memory object store with only the members the app calls. Queries really filter, sort and
// limit the stored objects by their field values; transactions run at once, on the calling thread.
package io.realm

import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field

class Realm private constructor() {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    private val objects = mutableListOf<RealmObject>()

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> =
        synchronized(this) { RealmQuery(this, objects.filterIsInstance(clazz)) }

    fun executeTransaction(transaction: Transaction) = synchronized(this) { transaction.execute(this) }

    /**
     * Runs at once on the calling thread, unlike Realm, which runs the transaction on a background
     * thread.
     */
    fun executeTransactionAsync(transaction: Transaction) = executeTransaction(transaction)

    /** Stores the object, replacing a stored one of its class with the same primary key. */
    fun insertOrUpdate(item: RealmObject) {
        val key = fieldOf(item.javaClass) { it.isAnnotationPresent(PrimaryKey::class.java) }
        val index = objects.indexOfFirst {
            it === item || (key != null && it.javaClass == item.javaClass && key.get(it) == key.get(item))
        }
        if (index < 0) objects.add(item) else objects[index] = item
    }

    internal fun delete(items: Collection<RealmObject>) = synchronized(this) {
        objects.removeAll { stored -> items.any { it === stored } }
    }

    companion object {
        private var configuration: RealmConfiguration? = null
        private var defaultInstance: Realm? = null

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            this.configuration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            checkNotNull(configuration) { "Call setDefaultConfiguration first" }
            return defaultInstance ?: Realm().also { defaultInstance = it }
        }

        internal fun fieldOf(clazz: Class<*>, test: (Field) -> Boolean): Field? =
            generateSequence(clazz) { it.superclass }.flatMap { it.declaredFields.asSequence() }
                .firstOrNull(test)?.apply { isAccessible = true }

        internal fun valueOf(item: Any, field: String): Any? =
            checkNotNull(fieldOf(item.javaClass) { it.name == field }) { "No field $field" }.get(item)
    }
}

abstract class RealmObject {
    /**
     * Needs no write transaction here, unlike Realm, which throws outside one.
     */
    fun deleteFromRealm() {
        Realm.getDefaultInstance().delete(listOf(this))
    }
}

class RealmList<E> : ArrayList<E>()

/**
 * A fixed snapshot list here, unlike Realm's live results that update as the store changes.
 */
class RealmResults<E : RealmObject> internal constructor(private val realm: Realm, items: List<E>) :
    ArrayList<E>(items) {

    fun deleteAllFromRealm(): Boolean {
        realm.delete(this)
        clear()
        return true
    }
}

enum class Sort { ASCENDING, DESCENDING }

class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private var items: List<E>) {

    private var order: Comparator<E>? = null
    private var limit = Long.MAX_VALUE

    private fun filter(field: String, test: (Any?) -> Boolean) =
        apply { items = items.filter { test(Realm.valueOf(it, field)) } }

    @Suppress("UNCHECKED_CAST")
    private fun compare(value: Any?, other: Any) = (value as Comparable<Any>).compareTo(other)

    fun equalTo(field: String, value: String?) = filter(field) { it == value }

    fun greaterThan(field: String, value: java.util.Date) = filter(field) { compare(it, value) > 0 }

    fun lessThan(field: String, value: java.util.Date) = filter(field) { compare(it, value) < 0 }

    fun and() = this

    fun sort(field: String, sortOrder: Sort) = apply {
        val ascending = Comparator<E> { a, b -> compare(Realm.valueOf(a, field), Realm.valueOf(b, field)!!) }
        order = if (sortOrder == Sort.ASCENDING) ascending else ascending.reversed()
    }

    fun limit(count: Long) = apply { limit = count }

    fun findAll(): RealmResults<E> {
        val sorted = order?.let { items.sortedWith(it) } ?: items
        return RealmResults(realm, sorted.take(minOf(limit, Int.MAX_VALUE.toLong()).toInt()))
    }

    fun findFirst(): E? = findAll().firstOrNull()
}
