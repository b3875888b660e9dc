// Stand-in for the Firebase Realtime Database client (not served here): one in-memory tree in this
// process, with the members the app calls. Listeners are called on the main thread, never inside a call.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

class FirebaseDatabase private constructor() {
    internal val root = HashMap<String, Any?>()
    internal val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()

    fun getReference(path: String) = DatabaseReference(this, split(path))

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance

        internal fun split(path: String) = path.split("/").filter { it.isNotEmpty() }
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    fun child(path: String) = DatabaseReference(db, this.path + FirebaseDatabase.split(path))

    private fun read(): Any? = synchronized(db) {
        path.fold(db.root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }
    }

    /** Writes the value (maps become nodes, null removes) and tells the listeners at, above or under it. */
    fun setValue(value: Any?) {
        // Nothing is persisted or synced and no Task is returned; the tree lives only in this
        // process.
        synchronized(db) {
            var node = db.root
            for (key in path.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                node = node.getOrPut(key) { HashMap<String, Any?>() } as? HashMap<String, Any?>
                    ?: HashMap<String, Any?>().also { node[key] = it }
            }
            if (value == null) node.remove(path.last()) else node[path.last()] = copy(value)
            db.listeners.filter { (p, _) -> p.take(path.size) == path.take(p.size) }
        }.forEach { (p, listener) -> DatabaseReference(db, p).post(listener) }
    }

    /**
     * A non-map value, including an object of the app's own class, is stored as the same instance,
     * where Firebase turns objects into child nodes.
     */
    private fun copy(value: Any): Any =
        if (value is Map<*, *>) HashMap(value.entries.associate { (k, v) -> k.toString() to v?.let(::copy) }) else value

    private fun post(listener: ValueEventListener) {
        val snapshot = DataSnapshot(read())
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }

    /** Gives the current value now, then again on every change at or under this node. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        synchronized(db) { db.listeners.add(path to listener) }
        post(listener)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = post(listener)

    fun removeEventListener(listener: ValueEventListener) {
        synchronized(db) { db.listeners.remove(path to listener) }
    }
}
