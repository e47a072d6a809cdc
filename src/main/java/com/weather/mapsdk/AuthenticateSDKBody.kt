/*
 * Fetches the features configuration for an API key over HttpURLConnection and turns the result
 * into applied settings or error callbacks. A response counts only when the first settings entry
 * of its first feature holds both a mapboxKey and a sunAPIKey. Such a response is stored with a
 * cache lifetime and passed to sdk.parseAndApplyAuthResponse. Otherwise existingContent, when
 * given, is applied instead, and callbacks on the main dispatcher report missing keys or errors
 * only when it is null. The connection is written into the caller's Ref and disconnected in
 * finally on every path.
 */
package com.weather.mapsdk

import android.net.Uri
import com.google.gson.Gson
import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback
import com.weather.mapsdk.models.auth.AuthResponse
import com.weather.mapsdk.models.auth.ErrorResponse
import com.weather.mapsdk.pref.ProvisioningSecureSharedPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref

/**
 * Core of [TWCMapSDK.authenticateSDK]: requests the features configuration,
 * parses the Gen2 settings, caches a new response on success, and decides whether to
 * invoke error callbacks when credentials are missing.
 */
internal suspend fun authenticateSDKBody(
    sdk: TWCMapSDK,
    apiKey: String,
    connection: Ref.ObjectRef<HttpURLConnection?>,
    onTWCMapSDKAuthCallback: OnTWCMapSDKAuthCallback,
    localRadarKey: String?,
    existingContent: String?
) {
    val sdkType = "MobileMapSDK"
    try {
        val functionBuilder = Uri.parse("https://config.mapsdk-vendor.example/api/v1/features?")
            .buildUpon()
            .appendQueryParameter("key", apiKey)
            .appendQueryParameter("type", sdkType)
        val functionUrl: Uri = functionBuilder.build()
        connection.element = sdk.openConnection(functionUrl.toString())
        val responseCode = connection.element!!.responseCode
        val isSuccess = responseCode in 200..299
        // Any 2xx code counts as success, so 204 reads inputStream while 404 reads errorStream,
        // which becomes an empty string when null.
        val responseBody = if (isSuccess) {
            connection.element!!.inputStream.bufferedReader().use { it.readText() }
        } else {
            connection.element!!.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
        }
        val gen2Settings = if (isSuccess) {
            // A malformed body makes fromJson throw, and runCatching turns that into null, so
            // parse failures reach the else branch rather than the catch block.
            val authResponse = runCatching { Gson().fromJson(responseBody, AuthResponse::class.java) }.getOrNull()
            authResponse?.features?.firstOrNull()?.settings?.firstOrNull()?.gen2Settings
        } else {
            null
        }
        // A null gen2Settings also fails this test, since isNullOrEmpty is true on null.
        if (gen2Settings?.mapboxKey.isNullOrEmpty().not() && gen2Settings?.sunAPIKey.isNullOrEmpty().not()) {
            // Cache lifetime in milliseconds; one hour when cancelled or when no age is given
            val newCacheAgeHours = if (gen2Settings?.cancelled == "true") {
                // With cacheAgeHours "6" the other branch gives 6*60*60*1000 = 21,600,000 ms, and
                // a missing or non-numeric value gives 3,600,000.
                60*60*1000L
            } else {
                (gen2Settings?.cacheAgeHours?.toLongOrNull() ?: 1L)*60*60*1000L
            }
            // The raw response text is stored, not the parsed object.
            ProvisioningSecureSharedPrefs.saveNewResponse(responseBody, newCacheAgeHours)
            sdk.parseAndApplyAuthResponse(responseBody, onTWCMapSDKAuthCallback, localRadarKey, apiKey)
        } else {
            // The retry window is left unmarked only when there is no cached content and either
            // the server answered 400 or it sent settings lacking a key.
            val is400WithoutCache = responseCode == 400 && existingContent == null
            val isKeyMissingWithoutCache = existingContent == null && (gen2Settings != null &&
                    (gen2Settings.mapboxKey.isNullOrEmpty() || gen2Settings.sunAPIKey.isNullOrEmpty()))
            if (!is400WithoutCache && !isKeyMissingWithoutCache) {
                ProvisioningSecureSharedPrefs.markRetryWindow()
            }
            // Cached content takes priority, so a caller with a cache gets no error callback on
            // this path.
            if (existingContent != null) {
                sdk.parseAndApplyAuthResponse(existingContent, onTWCMapSDKAuthCallback, localRadarKey, apiKey)
            } else {
                val errorResponse = runCatching { Gson().fromJson(responseBody, ErrorResponse::class.java) }.getOrNull()
                // Non-null settings here can only mean a 2xx body with at least one key empty, so
                // exactly one branch below fires; null covers non-2xx codes and unparsable bodies.
                if (gen2Settings != null) {
                    val isSunKeyEmpty = gen2Settings.sunAPIKey.isNullOrEmpty()
                    val isMapboxKeyEmpty = gen2Settings.mapboxKey.isNullOrEmpty()
                    if (isSunKeyEmpty && isMapboxKeyEmpty) {
                        withContext(Dispatchers.Main) {
                            reportMissingMapboxSunApiKey(onTWCMapSDKAuthCallback, sdk)
                        }
                    } else if (isSunKeyEmpty) {
                        withContext(Dispatchers.Main) {
                            reportMissingSunApiKey(onTWCMapSDKAuthCallback, sdk)
                        }
                    } else if (isMapboxKeyEmpty) {
                        withContext(Dispatchers.Main) {
                            reportMissingMapboxKey(onTWCMapSDKAuthCallback, sdk)
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        // errorResponse is null when the body is empty or not valid JSON.
                        reportAuthError(onTWCMapSDKAuthCallback, errorResponse, sdk)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Only host lookup failures and timeouts leave the retry window unmarked; any other
        // exception, including one thrown while reading a stream, marks it.
        val isNetworkError = e is UnknownHostException || e is SocketTimeoutException
        if (!isNetworkError) {
            ProvisioningSecureSharedPrefs.markRetryWindow()
        }
        // With a cache the exception is only logged and the cached content is applied, matching
        // the non-exception failure path.
        if (existingContent == null) {
            withContext(Dispatchers.Main) {
                reportAuthException(e, sdk, onTWCMapSDKAuthCallback)
            }
        } else {
            withContext(Dispatchers.Main) {
                logAuthException(e, sdk)
            }
            sdk.parseAndApplyAuthResponse(existingContent, onTWCMapSDKAuthCallback, localRadarKey, apiKey)
        }
    } finally {
        // The ?. covers the case where openConnection threw and nothing was assigned.
        connection.element?.disconnect()
    }
}
