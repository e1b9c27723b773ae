// Stand-in for Cloud Firestore (Google's database service, not served here): documents live in
// memory by collection and id. A write applies at once; snapshot listeners get the current state
// when added and after each write that touches them, on the main looper, until removed.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import java.util.Date
import java.util.UUID

class FirebaseFirestore private constructor() {
    private val collections = mutableMapOf<String, MutableMap<String, MutableMap<String, Any?>>>()
    private val listeners = mutableMapOf<ListenerRegistration, Pair<String, () -> Unit>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun documents(collection: String): Map<String, Map<String, Any?>> =
        collections[collection].orEmpty().mapValues { it.value.toMap() }

    internal fun document(collection: String, id: String): Map<String, Any?>? = collections[collection]?.get(id)?.toMap()

    /** Writes the given fields and keeps the rest, then tells the listeners of the document and its collection. */
    internal fun write(collection: String, id: String, data: Map<String, Any?>) {
        val document = collections.getOrPut(collection) { linkedMapOf() }.getOrPut(id) { mutableMapOf() }
        // Every server timestamp here is this local clock reading, stored at once; real Firestore
        // sets it on the server, and local snapshots taken before then show null by default.
        val now = Timestamp(Date())
        data.forEach { (field, value) ->
            when (value) {
                FieldValue.Delete -> document.remove(field)
                FieldValue.ServerTimestamp -> document[field] = now
                is FieldValue.ArrayUnion -> {
                    val old = document[field] as? List<*> ?: emptyList<Any?>()
                    document[field] = old + value.elements.filter { it !in old }
                }
                else -> document[field] = value
            }
        }
        // Every write to a collection re-delivers to every listener on it, even to queries whose
        // results did not change; real Firestore raises a query snapshot only when its results
        // change.
        listeners.values.filter { it.first == collection || it.first == "$collection/$id" }.forEach { it.second() }
    }

    internal fun <T> listen(path: String, snapshot: () -> T, listener: (T?, Exception?) -> Unit): ListenerRegistration {
        val registration = ListenerRegistration(listeners)
        val deliver: () -> Unit = {
            val current = snapshot()
            Handler(Looper.getMainLooper()).post { if (registration in listeners) listener(current, null) }
        }
        listeners[registration] = path to deliver
        deliver()
        return registration
    }

    companion object {
        private val instances = mutableMapOf<FirebaseApp, FirebaseFirestore>()

        fun getInstance(app: FirebaseApp): FirebaseFirestore = instances.getOrPut(app) { FirebaseFirestore() }
    }
}

class ListenerRegistration internal constructor(private val listeners: MutableMap<ListenerRegistration, *>) {
    fun remove() {
        listeners.remove(this)
    }
}

/** The stand-in always merges: every write keeps the fields that it does not name. */
class SetOptions private constructor() {
    companion object {
        fun merge() = SetOptions()
    }
}

sealed class FieldValue {
    internal object Delete : FieldValue()
    internal object ServerTimestamp : FieldValue()
    internal class ArrayUnion(val elements: List<Any?>) : FieldValue()

    companion object {
        fun delete(): FieldValue = Delete
        fun serverTimestamp(): FieldValue = ServerTimestamp
        fun arrayUnion(vararg elements: Any?): FieldValue = ArrayUnion(elements.toList())
    }
}

class DocumentSnapshot(val id: String, val data: Map<String, Any?>?)

class QuerySnapshot(val documents: List<DocumentSnapshot>)

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: Map<String, Any?>
) {
    fun whereEqualTo(field: String, value: Any?) = Query(firestore, path, filters + (field to value))

    fun addSnapshotListener(listener: (QuerySnapshot?, Exception?) -> Unit) = firestore.listen(path, {
        QuerySnapshot(firestore.documents(path)
            .filterValues { data -> filters.all { (field, value) -> data[field] == value } }
            .map { (id, data) -> DocumentSnapshot(id, data) })
    }, listener)
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyMap()) {
    fun document(documentPath: String) = DocumentReference(firestore, path, documentPath)

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val document = document(UUID.randomUUID().toString().replace("-", "").take(20))
        firestore.write(path, document.id, data)
        return Tasks.forResult(document)
    }
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collection: String,
    val id: String
) {
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> {
        firestore.write(collection, id, data)
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: (DocumentSnapshot?, Exception?) -> Unit) =
        firestore.listen("$collection/$id", { DocumentSnapshot(id, firestore.document(collection, id)) }, listener)
}
