/*
 * Reads JSON from a stream with Gson's JsonReader without building a tree. The top-level call
 * checks that an object comes first, and each container pulls entries from the shared reader only
 * as it is iterated. Before reading the next entry, a container skips whatever the previous nested
 * element left unread; at the end it consumes the closing bracket, so the reader is positioned for
 * the parent. Elements must therefore be used in document order, and a container that has been
 * read through yields nothing when it is iterated again.
 */
package com.weather.pangea.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.weather.pangea.core.InputStream
import java.io.InputStreamReader

/**
 * Malformed or unexpected JSON.
 */
class JsonException(message: String) : Exception(message)

/**
 * A JSON value read from a stream. Objects and arrays are read as they are iterated, so each must be used
 * (iterated, [skip]ped or turned [toPrimitive]) before the reader moves on; iterating a container skips what
 * was left unread.
 */
sealed interface JsonStreamingElement {
    /**
     * Reads past the rest of this value.
     */
    fun skip()

    /**
     * Reads the rest of this value into maps, lists, strings, numbers (Int or Long when whole, else Double), booleans and nulls.
     */
    fun toPrimitive(): Any?
}

class JsonString(val value: String) : JsonStreamingElement {
    override fun skip() = Unit
    override fun toPrimitive() = value
    override fun toString() = "\"$value\""
}

/**
 * A number, boolean or null.
 */
private class JsonLiteral(val value: Any?) : JsonStreamingElement {
    /**
     * The value was fully consumed when read, so there is nothing left to skip.
     */
    override fun skip() = Unit
    override fun toPrimitive() = value
    override fun toString() = value.toString()
}

/**
 * Reads a JSON object from [json] as a stream.
 */
internal fun streamingParseJsonObject(json: InputStream): JsonStreamingObject {
    val reader = JsonReader(InputStreamReader(json, Charsets.UTF_8))
    // Only peeks, so a top-level array or scalar is rejected before anything is consumed.
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
        throw JsonException("Expected a JSON object but found ${reader.peek()}")
    }
    return JsonStreamingObject(reader)
}

private fun readElement(reader: JsonReader): JsonStreamingElement = when (reader.peek()) {
    JsonToken.BEGIN_OBJECT -> JsonStreamingObject(reader)
    JsonToken.BEGIN_ARRAY -> JsonStreamingArray(reader)
    JsonToken.STRING -> JsonString(reader.nextString())
    // Numbers are narrowed from their text: "42" gives an Int, "3000000000" a Long, and "1.5" or
    // "1e3" a Double.
    JsonToken.NUMBER -> reader.nextString().let { JsonLiteral(it.toIntOrNull() ?: it.toLongOrNull() ?: it.toDouble()) }
    JsonToken.BOOLEAN -> JsonLiteral(reader.nextBoolean())
    // nextNull consumes the token, and let turns its Unit result into null.
    JsonToken.NULL -> JsonLiteral(reader.nextNull().let { null })
    else -> throw JsonException("Unexpected JSON token ${reader.peek()}")
}

/**
 * A JSON container read lazily: each entry is read when the iteration reaches it.
 */
sealed class JsonStreamingContainer<E>(protected val reader: JsonReader) : JsonStreamingElement, Iterable<E> {
    /**
     * The element handed out last, which is skipped before the reader moves on.
     */
    private var last: JsonStreamingElement? = null
    private var done = false

    protected abstract fun end()
    protected abstract fun readEntry(): E

    protected fun track(element: JsonStreamingElement) = element.also { last = it }

    override fun iterator() = iterator {
        while (true) {
            // Skipping a string or literal does nothing; skipping a container reads up to its
            // closing bracket, which keeps the reader in step.
            last?.skip()
            last = null
            if (done) break
            // done ensures the closing bracket is consumed only once, even if the iterator is
            // asked again.
            if (!reader.hasNext()) {
                end()
                done = true
                break
            }
            yield(readEntry())
        }
    }

    /**
     * Resumes from wherever an earlier partial pass stopped and reads through the closing bracket.
     */
    override fun skip() = forEach { _ -> }
}

class JsonStreamingObject internal constructor(reader: JsonReader) : JsonStreamingContainer<Pair<String, JsonStreamingElement>>(reader) {
    init {
        // Construction consumes the opening brace, so it must only happen when the next token
        // begins an object.
        reader.beginObject()
    }

    override fun end() = reader.endObject()
    override fun readEntry() = reader.nextName().let { it to track(readElement(reader)) }
    /**
     * LinkedHashMap keeps document key order; a repeated key overwrites the earlier value but
     * keeps its first position.
     */
    override fun toPrimitive() = LinkedHashMap<String, Any?>().also { map -> forEach { (name, value) -> map[name] = value.toPrimitive() } }
}

class JsonStreamingArray internal constructor(reader: JsonReader) : JsonStreamingContainer<JsonStreamingElement>(reader) {
    init {
        reader.beginArray()
    }

    override fun end() = reader.endArray()
    override fun readEntry() = track(readElement(reader))
    /**
     * Iterates the array and converts each element in order.
     */
    override fun toPrimitive() = map { it.toPrimitive() }
}
