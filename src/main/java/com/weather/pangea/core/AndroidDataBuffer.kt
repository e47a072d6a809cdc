package com.weather.pangea.core

import com.weather.pangea.cache.Buffer

/**
 * Converts a [ByteArray] to a [Buffer].
 *
 * @return The [Buffer] containing the bytes.
 */
fun ByteArray.toDataBuffer(): Buffer = Buffer.fromByteArray(this)
