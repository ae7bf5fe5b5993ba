// Stand-in for Realm's model annotations (see io/realm/Realm.kt); the in-memory store reads
// PrimaryKey to replace objects in insertOrUpdate.
package io.realm.annotations

@Target(AnnotationTarget.CLASS)
annotation class RealmClass(val embedded: Boolean = false)

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

/**
 * Nothing here reads this annotation.
 */
@Target(AnnotationTarget.FIELD)
annotation class Index

@Target(AnnotationTarget.FIELD)
annotation class Required
