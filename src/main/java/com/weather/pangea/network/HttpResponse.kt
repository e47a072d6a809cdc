/*
 * Describes a disposable HTTP response whose status, headers and body are read as text, bytes or a
 * buffer.
 */
package com.weather.pangea.network

import com.weather.pangea.cache.Buffer
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.toDataBuffer

public interface HttpResponse: Disposable {
    public val statusCode: Int

    public val message: String

    public val headers: Map<String, List<String>>

    /**
     * True for 200 through 299, so 204 passes and 300 does not.
     */
    public val isSuccess: Boolean
        get() = statusCode in SUCCESS_RANGE

    public suspend fun readText(): String

    public suspend fun readBytes(): ByteArray

    /**
     * By default this builds the buffer from readBytes.
     */
    public suspend fun dataBuffer(): Buffer = readBytes().toDataBuffer()

    public companion object {

        internal val SUCCESS_RANGE: IntRange = 200 until 300
    }
}
