/*
 * A Gson model of one radar site. Its status and icons are worked out only when they are read. The
 * icon strings are private, so callers get them only as decoded bitmaps through onlineIcon and
 * offlineIcon.
 */
package com.weather.mapsdk.models.radar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.google.gson.annotations.SerializedName

/**
 * A local radar site: place, range over ground in kilometres, SUN product, status and its
 * base64 PNG icons for online and offline.
 */
data class LocalRadarData(
    @SerializedName("site_id")
    val siteId: String = "",
    @SerializedName("layer_id")
    val layerId: String = "",
    @SerializedName("latitude")
    val latitude: Double = 0.0,
    @SerializedName("longitude")
    val longitude: Double = 0.0,
    @SerializedName("range_km")
    val rangeOverGround: Double = 0.0,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("market")
    val market: Market? = null,
    @SerializedName("online_icon")
    private val onlineIconData: String? = null,
    @SerializedName("offline_icon")
    private val offlineIconData: String? = null
) {
    data class Market(
        @SerializedName("name")
        val name: String? = null
    )

    /**
     * equals on a null String? returns false, so a missing status counts as offline. "Online" and
     * "ONLINE" both count as online.
     */
    val isOnline: Boolean get() = status.equals("online", ignoreCase = true)

    /**
     * This is computed on every read: each access decodes the base64 again and returns a new
     * Bitmap, so callers should keep the result.
     */
    val onlineIcon: Bitmap? get() = decode(onlineIconData)

    val offlineIcon: Bitmap? get() = decode(offlineIconData)

    private fun decode(data: String?): Bitmap? = data?.let {
        /**
         * Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
         * returns null when the bytes are not an image, and a null string gives null.
         */
        val bytes = Base64.decode(it, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
