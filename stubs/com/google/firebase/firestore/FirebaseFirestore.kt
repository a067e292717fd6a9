// Stand-in for firebase-firestore (not served by any registry): one in-memory document store per
// process, with the writes, field values and snapshot listeners the app calls. No network.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.time.Instant
import kotlin.random.Random

class FirebaseFirestore private constructor() {
    /** Documents by path ("users/u1", "chats/a_b/messages/m1"); a stored map is never changed in place. */
    private var docs: Map<String, Map<String, Any?>> = emptyMap()
    private val watches = mutableListOf<Watch<*>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath.trim('/'))
    fun batch() = WriteBatch(this)

    /** Applies [change] to a copy of the store and keeps it only if all of it succeeds; then tells the listeners. */
    @Synchronized
    internal fun write(change: (MutableMap<String, Map<String, Any?>>) -> Unit): Task<Void> {
        val next = LinkedHashMap(docs)
        try { change(next) } catch (e: Exception) { return Tasks.forException(e) }
        docs = next
        watches.toList().forEach { if (it in watches) it.check() }
        return Tasks.forResult(null)
    }

    @Synchronized
    internal fun all() = docs

    /** Listeners are called at once and after each write that changes what [key] returns, on the writing thread. */
    @Synchronized
    internal fun <K> watch(key: () -> K, fire: (K) -> Unit): ListenerRegistration {
        val w = Watch(key, fire)
        watches += w
        w.check()
        return ListenerRegistration { synchronized(this) { watches -= w } }
    }

    private class Watch<K>(val key: () -> K, val fire: (K) -> Unit) {
        private var last: Any? = this   // nothing delivered yet
        fun check() { val k = key(); if (k != last) { last = k; fire(k) } }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }   // empty at the start of each process
        @JvmStatic fun getInstance() = shared
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : FirebaseException(message)

class SetOptions private constructor() {
    companion object {
        @JvmStatic fun merge() = SetOptions()
    }
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<(MutableMap<String, Map<String, Any?>>) -> Unit>()
    fun set(documentRef: DocumentReference, data: Map<String, Any?>) = apply { writes += { documentRef.setIn(it, data, false) } }
    fun update(documentRef: DocumentReference, data: Map<String, Any?>) = apply { writes += { documentRef.updateIn(it, data) } }
    fun commit(): Task<Void> = db.write { docs -> writes.forEach { it(docs) } }
}

abstract class FieldValue private constructor() {
    internal abstract fun apply(old: Any?): Any?

    companion object {
        @JvmStatic fun serverTimestamp(): FieldValue = of { serverNow() }
        @JvmStatic fun arrayUnion(vararg elements: Any): FieldValue = of { old ->
            val list = (old as? List<*>).orEmpty()
            list + elements.map { stored(it, null, false) }.distinct().filter { it !in list }
        }
        @JvmStatic fun arrayRemove(vararg elements: Any): FieldValue = of { old ->
            val gone = elements.map { stored(it, null, false) }
            (old as? List<*>).orEmpty().filter { it !in gone }
        }
        @JvmStatic fun increment(l: Long): FieldValue = of { old -> if (old is Double) old + l else ((old as? Number)?.toLong() ?: 0L) + l }
        private fun of(f: (Any?) -> Any?) = object : FieldValue() { override fun apply(old: Any?) = f(old) }

        private var lastServerTime = Instant.EPOCH

        /** Now, but always after the last one, as the server's commit times: later writes sort after earlier ones. */
        @Synchronized private fun serverNow(): Timestamp {
            lastServerTime = maxOf(Instant.now(), lastServerTime.plusNanos(1_000))
            return Timestamp(lastServerTime)
        }
    }
}

/** [v] as the store keeps it: maps and lists copied, whole numbers as Long, field values applied to [old]; [merge] keeps old map entries. */
internal fun stored(v: Any?, old: Any?, merge: Boolean): Any? = when (v) {
    is FieldValue -> v.apply(old)
    is Map<*, *> -> LinkedHashMap<String, Any?>().also { m ->
        val o = old as? Map<*, *>
        if (merge && o != null) o.forEach { (k, x) -> m[k.toString()] = x }
        v.forEach { (k, x) -> m[k.toString()] = stored(x, o?.get(k), merge) }
    }
    is List<*> -> v.map { stored(it, null, false) }
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    else -> v
}

/** The value at a dotted field path ("unread.uid"). */
internal fun Map<String, Any?>.at(path: String): Any? = path.split('.').fold<String, Any?>(this) { m, k -> (m as? Map<*, *>)?.get(k) }

/** Order of two values of the same kind, null when they can't be compared. */
internal fun order(a: Any?, b: Any?): Int? = when {
    a is Number && b is Number ->
        if (a is Double || b is Double || a is Float || b is Float) a.toDouble().compareTo(b.toDouble()) else a.toLong().compareTo(b.toLong())
    a is String && b is String -> a.compareTo(b)
    a is Timestamp && b is Timestamp -> a.compareTo(b)
    a is Boolean && b is Boolean -> a.compareTo(b)
    else -> null
}

internal fun same(a: Any?, b: Any?) = a == b || (a is Number && b is Number && order(a, b) == 0)

internal fun autoId() = (1..20).map { ID_CHARS[Random.nextInt(ID_CHARS.length)] }.joinToString("")
private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
