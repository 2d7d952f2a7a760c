/*
 * Reads JSON recursively. Objects become LinkedHashMaps, arrays become ArrayLists, and numbers
 * become Long, or Double when they are not whole. Writing walks maps and collections the same way
 * and writes numbers and booleans as they are. Any other value is written as the text of its
 * toString.
 */
package com.calledor.cps.tracking.logger

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Gson adapter for Map<String, *>: whole numbers read back as Long rather than Double, so the
 * values of a stored log map keep their JSON form.
 */
class MapTypeAdapter : TypeAdapter<Any?>() {

    override fun read(reader: JsonReader): Any? {
        return when (reader.peek()) {
            JsonToken.BEGIN_ARRAY -> {
                val list = ArrayList<Any?>()
                reader.beginArray()
                while (reader.hasNext()) list.add(read(reader))
                reader.endArray()
                list
            }
            JsonToken.BEGIN_OBJECT -> {
                // A LinkedHashMap keeps the keys in the order they appear in the JSON.
                val map = LinkedHashMap<String, Any?>()
                reader.beginObject()
                while (reader.hasNext()) map[reader.nextName()] = read(reader)
                reader.endObject()
                map
            }
            JsonToken.STRING -> reader.nextString()
            JsonToken.NUMBER -> {
                // The number is read as text so that long values keep full precision. For example,
                // "12" becomes 12L, while "1.5" and "1e3" fail toLongOrNull and become 1.5 and
                // 1000.0.
                val number = reader.nextString()
                number.toLongOrNull() ?: number.toDouble()
            }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            else -> {
                // After the value tokens handled above, a value can only start with NULL here. Any
                // other token makes nextNull throw.
                reader.nextNull()
                null
            }
        }
    }

    override fun write(out: JsonWriter, value: Any?) {
        when (value) {
            null -> out.nullValue()
            is Map<*, *> -> {
                out.beginObject()
                // Keys are written with toString, so a key such as 1 becomes "1" and reads back as
                // the String "1".
                value.forEach { (k, v) -> out.name(k.toString()); write(out, v) }
                out.endObject()
            }
            is Collection<*> -> {
                out.beginArray()
                value.forEach { write(out, it) }
                out.endArray()
            }
            is Boolean -> out.value(value)
            is Number -> out.value(value)
            else -> out.value(value.toString())
        }
    }
}
