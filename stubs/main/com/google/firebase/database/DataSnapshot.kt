// Stand-in for Firebase's DataSnapshot, ValueEventListener and DatabaseError (not served here).
package com.google.firebase.database

class DataSnapshot internal constructor(val value: Any?) {
    /** The value as the class: numbers converted, a node filled into a new instance through its setters or fields. */
    fun <T : Any> getValue(type: Class<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return convert(value, type.kotlin.javaObjectType) as T?
    }

    /**
     * A value that fits none of these cases, such as a string asked for as a Long or a list, gives
     * null here, where Firebase throws a DatabaseException.
     */
    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value == null || type.isInstance(value) -> value
        value is Number -> when (type) {
            java.lang.Long::class.java -> value.toLong()
            java.lang.Integer::class.java -> value.toInt()
            java.lang.Double::class.java -> value.toDouble()
            java.lang.Float::class.java -> value.toFloat()
            else -> null
        }
        value is Map<*, *> -> type.getDeclaredConstructor().newInstance().also { obj ->
            value.forEach { (key, v) -> set(obj, key.toString(), v) }
        }
        else -> null
    }

    private fun set(obj: Any, key: String, value: Any?) {
        val setter = obj.javaClass.methods.firstOrNull {
            it.name == "set" + key.replaceFirstChar(Char::uppercaseChar) && it.parameterCount == 1
        }
        if (setter != null) {
            setter.invoke(obj, convert(value, setter.parameterTypes[0].kotlin.javaObjectType))
            return
        }
        val field = generateSequence<Class<*>>(obj.javaClass) { it.superclass }
            .firstNotNullOfOrNull { c -> c.declaredFields.firstOrNull { it.name == key } } ?: return
        field.isAccessible = true
        field.set(obj, convert(value, field.type.kotlin.javaObjectType))
    }
}

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(databaseError: DatabaseError)
}

class DatabaseError(val message: String)
