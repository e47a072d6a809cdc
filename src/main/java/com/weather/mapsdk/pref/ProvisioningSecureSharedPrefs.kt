/*
 * Keeps provisioning and radar info responses, their timestamps and one stored id in an
 * EncryptedSharedPreferences file, with keys encrypted by AES256-SIV and values by AES256-GCM.
 * init must run before any other member, since every read and write goes through the lateinit
 * field. Provisioning freshness comes from a last-update time and a timeout that touch writes
 * together. Both saveNewResponse and markRetryWindow call touch. The radar entry has its own
 * timestamp and a fixed one-hour limit.
 */
package com.weather.mapsdk.pref

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import java.security.GeneralSecurityException

/**
 * Encrypted storage for provisioning and radar info responses.
 */
object ProvisioningSecureSharedPrefs {

    /**
     * Only init assigns this, and any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreferences: SharedPreferences

    fun init(context: Context) {
        try {
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

            sharedPreferences = EncryptedSharedPreferences.create(
                PREF_NAME,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: GeneralSecurityException) {
            // Fallback: clear the stored preferences and retry
            context.deleteSharedPreferences(PREF_NAME)
            
            // If this second create also throws, the exception leaves init with the old data
            // already deleted.
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            sharedPreferences = EncryptedSharedPreferences.create(
                PREF_NAME,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    /**
     * The response and the timestamp are written in two separate edits.
     */
    internal fun saveNewResponse(
        jsonResponse: String,
        maxAge: Long,
    ) {
        sharedPreferences.edit {
            putString(PROVISIONING_RESPONSE, jsonResponse)
        }
        touch(maxAge)
    }

    /**
     * This renews the timestamp and timeout but keeps the stored response, so isCacheCurrent stays
     * true for the window (15 minutes by default) while cachedContent still returns the older
     * response.
     */
    internal fun markRetryWindow(windowMs: Long = DEFAULT_RETRY_WINDOW_MS) = touch(windowMs)

    internal val cachedContent get() = sharedPreferences.getString(PROVISIONING_RESPONSE, null)

    internal fun saveRadarInfoResponse(response: String) {
        sharedPreferences.edit {
            putString(RADAR_INFO_RESPONSE, response)
            putLong(RADAR_INFO_TIMESTAMP, System.currentTimeMillis())
        }
    }

    /**
     * This is true only if an update was recorded and less than the stored timeout has passed
     * since then. For example, a timeout of 600000 ms touched 300000 ms ago gives 300000 < 600000,
     * which is true. With no stored timeout it reads 0, so the result is false.
     */
    internal val isCacheCurrent: Boolean get() {
        val lastUpdateTime = getLastUpdateTime()
        return lastUpdateTime != 0L &&
            System.currentTimeMillis() - lastUpdateTime < sharedPreferences.getLong(CACHE_TIMEOUT, 0)
    }

    private fun getLastUpdateTime() = sharedPreferences.getLong(LAST_UPDATE_TIME, 0)

    private fun touch(maxAge: Long) {
        sharedPreferences.edit {
            putLong(LAST_UPDATE_TIME, System.currentTimeMillis())
            putLong(CACHE_TIMEOUT, maxAge)
        }
    }

    internal fun saveUniqueIdForAmplitude(key: String) {
        // A missing or empty id counts as unset, so the first non-empty key sticks and later calls
        // change nothing.
        if (getUniqueIdForAmplitude().isNullOrEmpty()) {
            sharedPreferences.edit {
                putString(AMPLITUDE_KEY, key)
            }
        }
    }

    internal fun getUniqueIdForAmplitude() =
        sharedPreferences.getString(AMPLITUDE_KEY, "")

    private const val PREF_NAME: String = "ProvisioningSecurePrefs"
    private const val PROVISIONING_RESPONSE: String = "provisioning_response"
    private const val RADAR_INFO_RESPONSE: String = "radar_info_response"
    private const val RADAR_INFO_TIMESTAMP: String = "radar_info_timestamp"
    private const val LAST_UPDATE_TIME: String = "last_update_time"
    private const val CACHE_TIMEOUT: String = "cache_expiry_time"
    private const val AMPLITUDE_KEY: String = "amp_key"
    // 15 mins retry window for caching
    private const val DEFAULT_RETRY_WINDOW_MS: Long = 1000 * 60 * 15
    
    // Radar-specific cache timeout (1 hour)
    private const val RADAR_CACHE_TIMEOUT: Long = 1000 * 60 * 60

    /**
     * Gets radar info response with specific 1-hour timeout policy.
     * Returns null if cache is expired or doesn't exist.
     */
    internal val cachedRadarInfoResponse: String? get() {
        val response = sharedPreferences.getString(RADAR_INFO_RESPONSE, null)
        val timestamp = sharedPreferences.getLong(RADAR_INFO_TIMESTAMP, 0)
        
        // A response stamped 59 minutes ago is returned, but one stamped 61 minutes ago gives
        // null.
        return if (!response.isNullOrEmpty() && 
                   timestamp != 0L && 
                   System.currentTimeMillis() - timestamp < RADAR_CACHE_TIMEOUT) {
            response
        } else {
            null
        }
    }

    /**
     * Gets fallback radar info response regardless of expiry.
     */
    internal val fallbackRadarInfoResponse: String? get() {
        // This reads the same entry as above without the age or emptiness checks.
        return sharedPreferences.getString(RADAR_INFO_RESPONSE, null)
    }
}
