// Stand-in for firebase-firestore (not served by any registry): references, queries and snapshots
// over the in-memory store of FirebaseFirestore.kt.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val lastCount: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    /**
     * A null value here also matches documents that lack the field, whereas Firestore matches only
     * fields that hold null.
     */
    fun whereEqualTo(field: String, value: Any?) = where { same(it.at(field), value) }
    fun whereArrayContains(field: String, value: Any) = where { (it.at(field) as? List<*>)?.any { x -> same(x, value) } == true }
    fun whereGreaterThanOrEqualTo(field: String, value: Any) = where { (order(it.at(field), value) ?: -1) >= 0 }
    fun whereLessThanOrEqualTo(field: String, value: Any) = where { (order(it.at(field), value) ?: 1) <= 0 }
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(db, collectionPath, filters, orders + (field to direction), lastCount)
    /**
     * No orderBy is required here, whereas Firestore rejects a limitToLast query without one when
     * it runs.
     */
    fun limitToLast(limit: Long) = Query(db, collectionPath, filters, orders, limit)

    /**
     * Returns an already completed task from the in-memory store; Firestore's get() finishes
     * later, once it reaches the server or cache.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot(run()))
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.watch({ run() }) { listener.onEvent(snapshot(it), null) }

    private fun where(test: (Map<String, Any?>) -> Boolean) = Query(db, collectionPath, filters + test, orders, lastCount)

    /** Matching documents of this collection, ordered (documents without an ordered field left out), then by path. */
    private fun run(): List<Pair<String, Map<String, Any?>>> {
        val hits = db.all().entries
            .filter { (path, data) ->
                path.substringBeforeLast('/') == collectionPath && filters.all { it(data) } && orders.all { data.at(it.first) != null }
            }
            .sortedWith { a, b ->
                orders.firstNotNullOfOrNull { (f, dir) ->
                    order(a.value.at(f), b.value.at(f))?.takeIf { it != 0 }?.let { if (dir == Direction.ASCENDING) it else -it }
                } ?: a.key.compareTo(b.key)
            }
            .map { it.key to it.value }
        return if (lastCount == null) hits else hits.takeLast(lastCount.toInt())
    }

    private fun snapshot(hits: List<Pair<String, Map<String, Any?>>>) =
        QuerySnapshot(hits.map { (path, data) -> DocumentSnapshot(DocumentReference(db, path), data) })
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(): DocumentReference = document(autoId())
    fun document(documentPath: String) = DocumentReference(db, "$collectionPath/${documentPath.trim('/')}")
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        val done = ref.set(data)
        return if (done.isSuccessful) Tasks.forResult(ref) else Tasks.forException(done.exception!!)
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(db, "$path/${collectionPath.trim('/')}")
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, db.all()[path]))
    fun set(data: Map<String, Any?>): Task<Void> = db.write { setIn(it, data, false) }
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = db.write { setIn(it, data, true) }
    fun update(data: Map<String, Any?>): Task<Void> = db.write { updateIn(it, data) }
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        update(mapOf(field to value) + moreFieldsAndValues.toList().chunked(2).associate { (k, v) -> k as String to v })
    fun delete(): Task<Void> = db.write { it.remove(path) }
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.watch({ db.all()[path] }) { listener.onEvent(DocumentSnapshot(this, it), null) }

    @Suppress("UNCHECKED_CAST")
    internal fun setIn(docs: MutableMap<String, Map<String, Any?>>, data: Map<String, Any?>, merge: Boolean) {
        docs[path] = stored(data, if (merge) docs[path] else null, merge) as Map<String, Any?>
    }

    /** Dotted keys address entries of nested maps; the document must exist. */
    internal fun updateIn(docs: MutableMap<String, Map<String, Any?>>, data: Map<String, Any?>) {
        val old = docs[path] ?: throw FirebaseFirestoreException("No document at $path to update")
        docs[path] = data.entries.fold(old) { doc, (k, v) -> doc.with(k.split('.'), stored(v, old.at(k), false)) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.with(keys: List<String>, v: Any?): Map<String, Any?> = LinkedHashMap(this).also {
        it[keys[0]] = if (keys.size == 1) v else ((this[keys[0]] as? Map<String, Any?>) ?: emptyMap()).with(keys.drop(1), v)
    }
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    /** Server timestamps are set at once by the stand-in, so every behaviour reads the same. */
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    val id: String get() = reference.id
    fun exists() = fields != null

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields?.let { stored(it, null, false) as Map<String, Any> }
    fun getData(behavior: ServerTimestampBehavior): Map<String, Any>? = data
    /**
     * A field of another type gives null here, whereas Firestore's getString and getBoolean throw.
     */
    fun getString(field: String) = fields?.at(field) as? String
    fun getBoolean(field: String) = fields?.at(field) as? Boolean
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
