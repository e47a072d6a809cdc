/*
 * Authenticates the map SDK and configures map layers from the result. authenticateSDK prepares
 * secure preferences and then, on an IO coroutine, either applies cached configuration or fetches
 * it. parseAndApplyAuthResponse reads the first feature's settings, fills in defaults, posts a
 * map-load analytics event, and reports cancellation or missing weather data. When the required
 * keys are present, it stores MapOptions, optionally resolves radar status, and reports success on
 * the main thread. All results go into the companion's shared optionsHolder, which log gating and
 * the status checks read. register must store MapSdkOptions first, or no message is ever logged.
 */
package com.weather.mapsdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback
import com.weather.mapsdk.models.auth.AuthResponse
import com.weather.mapsdk.models.radar.RadarStatusResponse
import com.weather.mapsdk.pref.ProvisioningSecureSharedPrefs
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.props.MapSdkOptions
import com.weather.mapsdk.utils.SingletonHolder
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.location.LocationLayer
import com.weather.pangea.layer.location.LocationLayerOptions
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.network.HttpClient
import com.weather.pangea.network.HttpClientOptions
import com.weather.pangea.network.createHttpClient
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.source.overlay.StaticOverlaySource
import com.weather.pangea.visual.FillStyle
import com.weather.pangea.visual.FillStyleOptions
import com.weather.pangea.visual.Image
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions
import com.weather.pangea.visual.ShapeStyle
import com.weather.pangea.visual.StrokeStyle
import com.weather.pangea.visual.StrokeStyleOptions
import com.weather.pangea.visual.add
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Instances come from the companion SingletonHolder. The context is used to initialise secure
 * preferences and supplies the package name for analytics.
 */
class TWCMapSDK(internal val context: Context) {

    /**
     * Blocking lookup of radar status in three steps: the primary cache, then the network, then
     * the fallback cache. The result is stored under LocalRadarOptions. The caller passes
     * serviceId as partnerName, and it is sent as map_id.
     */
    private fun loadRadarInfo(apiKey: String?, partnerName: String?) {
        val secureCache = ProvisioningSecureSharedPrefs
        val gson = Gson()
        
        // First try to use existing cache
        val cachedResponse = secureCache.cachedRadarInfoResponse
        // A cached value that fails to parse is logged and falls through to the network request,
        // not to the fallback cache.
        if (!cachedResponse.isNullOrEmpty()) {
            try {
                val radarInfo = gson.fromJson(cachedResponse, RadarStatusResponse::class.java)
                optionsHolder[TWCOptions.LocalRadarOptions] = radarInfo
                // While a parsable cached response exists, this method makes no network call, so
                // the cached status is reused as-is.
                return
            } catch (e: Exception) {
                if (isLogEnabled(TWCLogLevel.Error)) {
                    Log.e(
                        "MapSDKv2",
                        "${TWCMapSDK::class.java.simpleName}: Failed to parse cached radar info: ${e.message}"
                    )
                }
            }
        }

        // Make API call if no valid cache
        var connection: HttpURLConnection? = null
        // The fallback cache is used for connection errors, non-200 responses and bodies that do
        // not parse.
        try {
            val uriBuilder = Uri.parse("https://provisioning.example/api/v1/radars/status?").buildUpon()
            uriBuilder.appendQueryParameter("key", apiKey)
            uriBuilder.appendQueryParameter("map_id", partnerName)
            val urlString = uriBuilder.build().toString()
            // Redirects have already been followed and the response code has already been read on
            // the connection this returns.
            connection = openConnection(urlString)
            val responseCode = connection.responseCode

            // Only status 200 counts as success. Any other code, even another 2xx, is thrown as an
            // IOException so that it reaches the same fallback path as connection errors.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val responseBuilder = StringBuilder()
                var line: String?

                while (reader.readLine().also { line = it } != null) {
                    responseBuilder.append(line)
                }
                val responseBody = responseBuilder.toString()

                // Parse and store radar status information
                val radarInfo = gson.fromJson(responseBody, RadarStatusResponse::class.java)
                optionsHolder[TWCOptions.LocalRadarOptions] = radarInfo

                // Cache the response
                try {
                    secureCache.saveRadarInfoResponse(responseBody)
                    if (isLogEnabled(TWCLogLevel.Info)) {
                        Log.i(
                            "MapSDKv2",
                            "${TWCMapSDK::class.java.simpleName}: Radar info cached successfully"
                        )
                    }
                } catch (e: Exception) {
                    if (isLogEnabled(TWCLogLevel.Error)) {
                        Log.e(
                            "MapSDKv2",
                            "${TWCMapSDK::class.java.simpleName}: Failed to cache radar info: ${e.message}"
                        )
                    }
                }
            } else {
                throw IOException("Failed: $responseCode")
            }
        } catch (e: Exception) {
            if (isLogEnabled(TWCLogLevel.Error)) {
                Log.e(
                    "MapSDKv2",
                    "${TWCMapSDK::class.java.simpleName}: Failed to load radar info from API: ${e.message}"
                )
            }
            // Fallback to fallback cache if API call fails
            useFallbackRadarCache()
        } finally {
            // Runs on success and on failure. The connection is still null if building the URL or
            // opening the connection threw.
            connection?.disconnect()
        }
    }

  


    /**
     * Parses and applies the authentication response.
     */
    internal suspend fun parseAndApplyAuthResponse(
        response: String,
        listener: OnTWCMapSDKAuthCallback,
        serviceId: String?,
        apiKey: String?
    ) {
        val gson = Gson()
        val authResponse = gson.fromJson(response, AuthResponse::class.java)

        // Only the first feature's first settings entry is used. The value is null if either list
        // is empty or the settings are absent, and every later check treats that null as missing.
        val getkey = authResponse.features.firstOrNull()?.settings?.firstOrNull()?.gen2Settings
        // Set default values for null fields
        getkey?.apply defaultsBlock@{
            if (weatherData == null) weatherData = "true"
            if (cancelled == null) cancelled = "false"
            if (productSet == null) productSet = "wsi_b2b"
            
            // Post the analytics after applying the defaults
            val amplitudeKey = ampKey
            if (!amplitudeKey.isNullOrEmpty()) {
                postToAmplitudeAnalytics(amplitudeKey, authResponse.serviceId?.toString() ?: serviceId, authResponse.serviceName, weatherData)
            }
        }
        // Cancellation is checked by string equality, and it ends the flow before any MapOptions
        // are stored by this call.
        if (getkey?.cancelled=="true") {
            withContext(Dispatchers.Main) {
                listener.onAuthCancelled(this@TWCMapSDK)
            }
            return
        }
        // This is not terminal. When the settings are null, this callback fires and then the key
        // check below returns, so no success callback follows.
        if (getkey?.weatherData=="false" || getkey?.weatherData.isNullOrEmpty()) {
            withContext(Dispatchers.Main) {
                listener.onWeatherDataNotAvailable(this@TWCMapSDK)
            }
        }
        // Extract MapboxKey and SunApiKey from Gen2Settings
        val mapboxKey = getkey?.mapboxKey
        val sunApiKey = getkey?.sunAPIKey

        // Check if required keys are present
        if (mapboxKey.isNullOrEmpty() || sunApiKey.isNullOrEmpty()) {
            return
        }

        val options = MapOptions.Builder(mapboxKey)
            .setSunApiKey(getkey?.sunAPIKey)
            .setSunProductSet(getkey?.productSet)
            .setWeatherData(getkey?.weatherData)
            .build()

        // From here isAuthenticated returns true, and isWeatherDataAllowed reads the weatherData
        // carried in these options.
        optionsHolder[TWCOptions.MapOptions] = options

        // coroutineScope waits for the blocking radar load, so LocalRadarOptions is resolved
        // before onAuthSuccess runs.
        if (TWCMapSDKInitializer.enableLocalRadar) {
            coroutineScope {
                loadRadarInfo(apiKey, serviceId)
            }
        } else {
            if (isLogEnabled(TWCLogLevel.Error)) {
                Log.e(
                    "MapSDKv2",
                    "${TWCMapSDK::class.java.simpleName}: Local Radar is not enabled."
                )
            }
        }

        // Listener callbacks are always switched to the main dispatcher. Parsing and network work
        // stay on the caller's dispatcher.
        withContext(Dispatchers.Main) {
            listener.onAuthSuccess(options)
        }
        if (isLogEnabled(TWCLogLevel.Info)) {
            Log.i("MapSDKv2",
                "${TWCMapSDK::class.java.simpleName}: MapSDK Authentication Successful")
        }
    }



    /**
     * Last resort for radar status. If the fallback value is absent or unparsable,
     * LocalRadarOptions is left as it was.
     */
    private fun useFallbackRadarCache() {
        val secureCache = ProvisioningSecureSharedPrefs
        val fallbackResponse = secureCache.fallbackRadarInfoResponse

        if (!fallbackResponse.isNullOrEmpty()) {
            try {
                val gson = Gson()
                val radarInfo = gson.fromJson(fallbackResponse, RadarStatusResponse::class.java)
                optionsHolder[TWCOptions.LocalRadarOptions] = radarInfo
                if (isLogEnabled(TWCLogLevel.Info)) {
                    Log.i(
                        "MapSDKv2",
                        "${TWCMapSDK::class.java.simpleName}: Using fallback cached radar info due to API failure"
                    )
                }
            } catch (e: Exception) {
                if (isLogEnabled(TWCLogLevel.Error)) {
                    Log.e(
                        "MapSDKv2",
                        "${TWCMapSDK::class.java.simpleName}: Failed to parse fallback cached radar info: ${e.message}"
                    )
                }
            }
        } else {
            if (isLogEnabled(TWCLogLevel.Error)) {
                Log.e(
                    "MapSDKv2",
                    "${TWCMapSDK::class.java.simpleName}: No fallback cache available for radar info"
                )
            }
        }
    }

    /**
     * Until this runs, isLogEnabled returns false for every level.
     */
    fun register(mapSdkOptions: MapSdkOptions) {
        optionsHolder[TWCOptions.MapSdkOptions] = mapSdkOptions
    }

    /**
     * Returns at once; outcomes reach the callback later. The preferences must be initialised with
     * the context before any cached value is read.
     */
    internal fun authenticateSDK(
        apiKey: String, serviceId: String?, onTWCMapSDKAuthCallback: OnTWCMapSDKAuthCallback
    ) {
        val secureCache = ProvisioningSecureSharedPrefs
        secureCache.init(context)

        // A current cache is applied without any network call. If its content is null, no data
        // found is reported.
        if (secureCache.isCacheCurrent) {
            // The content is read on the calling thread before the coroutine starts, so the
            // applied value is the one present at call time.
            val cachedResponse = secureCache.cachedContent
            CoroutineScope(Dispatchers.IO).launch {
                applyAuthContent(cachedResponse, this@TWCMapSDK, onTWCMapSDKAuthCallback, apiKey, serviceId)
            }
        } else {

            // The stale content is handed to the fetch as existingContent.
            val previousCachedResponse = secureCache.cachedContent
            CoroutineScope(Dispatchers.IO).launch {
                authenticateFetch(apiKey, serviceId, onTWCMapSDKAuthCallback, previousCachedResponse)
            }
        }
    }

    /**
     * Fetches the features configuration; [authenticateSDKBody] does the work.
     */
    private suspend fun authenticateFetch(
        apiKey: String, serviceId: String?, callback: OnTWCMapSDKAuthCallback, existingContent: String?
    ) = authenticateSDKBody(this, apiKey, Ref.ObjectRef(), callback, serviceId, existingContent)


    /**
     * Combines milliseconds with the first 8 characters of a random UUID, which are hex digits
     * before the first dash. A time of 123 gives something like "123_ab12cd34". Each event gets
     * its own insert_id.
     */
    private fun generateUniqueId(): String {
        val timestamp = System.currentTimeMillis()
        val randomVal = UUID.randomUUID().toString().take(8)
        return "${timestamp}_${randomVal}"
    }


    /**
     * Generates JSON body for POST request
     */
    private fun getJsonBodyForAmplitude(
        amplitudeApiKey: String,
        serviceId: String?,
        serviceName: String?,
        weatherData: String?
    ): String {
        val secureCache = ProvisioningSecureSharedPrefs
        // device_id persists across launches. It is created and saved only when none is stored
        // yet.
        var uniqueId = secureCache.getUniqueIdForAmplitude()
        
        // Generate new unique ID if not found
        if (uniqueId.isNullOrEmpty()) {
            uniqueId = UUID.randomUUID().toString()
            secureCache.saveUniqueIdForAmplitude(uniqueId)
        }
        val currentTimestamp = System.currentTimeMillis()
        val uniqueInsertId = generateUniqueId()

        // With org.json, putting a null value removes the key, so a null serviceName or
        // weatherData is simply omitted from the event.
        val eventProperties = JSONObject().apply {
            put("service_id", serviceId)
            put("service_name", serviceName)
            put("pangea_version", "5.11.1")
            put("app_id", context.packageName)
            put("has_weather", weatherData)
        }

        val event = JSONObject().apply {
            put("device_id", uniqueId)
            put("event_type", "map_load")
            put("time", currentTimestamp)
            put("app_version", "6.5.1")
            put("platform", "Android")
            put("insert_id", uniqueInsertId)
            put("event_properties", eventProperties)
        }

        // The body carries exactly one event inside the events array, together with the analytics
        // key.
        val jsonBody = JSONObject().apply {
            put("api_key", amplitudeApiKey)
            put(
                "events", JSONArray().apply {
                    put(event)
                }
            )
        }

        return jsonBody.toString()
    }

    private fun postToAmplitudeAnalytics(
        amplitudeApiKey: String,
        serviceId: String?,
        serviceName: String?,
        weatherData: String?
    ) {
        // Fire-and-forget on IO. Errors are printed and never reach the auth flow. Any 2xx counts
        // as registered, and other codes are only logged at Info.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val endpoint = "https://api2.amplitude.com/2/httpapi"
                val urlString = Uri.parse(endpoint).toString()
                val connection = URL(urlString).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")

                val jsonBody = getJsonBodyForAmplitude(amplitudeApiKey, serviceId, serviceName, weatherData)
                connection.outputStream.use { os: OutputStream ->
                    os.write(jsonBody.toByteArray())
                }

                val responseCode = connection.responseCode
                if (responseCode in 200..299) {
                    if (isLogEnabled(TWCLogLevel.Info)) {
                        Log.i("MapSDKv2","${CoroutineScope::class.java.simpleName}: Event registered")
                    }
                } else {
                    if (isLogEnabled(TWCLogLevel.Info)) {
                        Log.i("MapSDKv2","${CoroutineScope::class.java.simpleName}: Event not registered")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Follows 301, 302 and 303 by reopening the Location header target, disconnecting each
     * redirected connection first. For example, a 302 pointing to B leads to opening B; if B
     * answers 200, B's connection is returned with its status already read.
     */
    internal fun openConnection(urlString: String): HttpURLConnection {
        var location: String? = urlString
        var connection: HttpURLConnection
        var redirect: Boolean

        do {
            val url = URL(location)
            connection = url.openConnection() as HttpURLConnection

            val status = connection.responseCode
            redirect =
                status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_SEE_OTHER

            if (redirect) {
                location = connection.getHeaderField("Location")
                connection.disconnect() // Close the old connection
            }
        } while (redirect)

        return connection
    }

    internal fun addCustomLocationLayer(
        map: MapboxViewport,
        location: GeoPoint, bitmap: Bitmap?
    ) {
        // With a null bitmap, the style points at whatever image was previously registered under
        // this name.
        bitmap?.let { map.images.add("puckUserLocationImage", Image(it)) }

        val imageStyle = ImageStyle(ImageStyleOptions().withSource("puckUserLocationImage"))

        val locationMarker = ImageMarker(location, OverlayOptions().withStyle(imageStyle))

        val markers = setOf(locationMarker)
        // A new source and layer are created on each call. The markers are set only after both are
        // added to the map.
        val staticOverlaySource = StaticOverlaySource()
        val overlayLayer = OverlayLayer(staticOverlaySource, "CustomLocationLayer")
        map.sources.add(staticOverlaySource.id, staticOverlaySource)
        map.layers.add(overlayLayer.id, overlayLayer)
        staticOverlaySource.change(markers)
    }

    /**
     * Only the layer is removed by this name; map.sources is not touched here.
     */
    internal fun removeCustomLocationLayer(map: MapboxViewport) {
        map.layers.remove("CustomLocationLayer")
    }

    /**
     * With a puck, a custom image is registered and used only when one is given. Without a puck, a
     * blue accuracy ring is drawn with a fill at 0.4 opacity and a solid 2-wide stroke. Bearing is
     * disabled in both modes.
     */
    internal fun addLocationLayer(
        map: MapboxViewport,
        showPuck: Boolean,
        image: Bitmap?
    ) {
        val locationLayerOptions = LocationLayerOptions()

        if (showPuck) {
            locationLayerOptions.puckEnabled = true
            if (image != null) {
                map.images.add("puckImageName", image)
                locationLayerOptions.puckImage =
                    ImageStyle(ImageStyleOptions().withSource("puckImageName"))
            }
        } else {
            locationLayerOptions.puckEnabled = false
            val fillStyleOptions = FillStyleOptions().withColor(Color.BLUE).withOpacity(0.4)
            val lineStyleOptions =
                StrokeStyleOptions().withColor(Color.BLUE).withOpacity(1.0).withWidth(2.0)
            locationLayerOptions.accuracyRing =
                ShapeStyle(FillStyle(fillStyleOptions), StrokeStyle(lineStyleOptions))
        }
        // This id is the one that updateLocationLayerImageStyle and removeLocationLayer look up.
        locationLayerOptions.id = "LocationLayer"
        locationLayerOptions.bearingEnabled = false

        val layer = LocationLayer(locationLayerOptions)
        map.layers.add("LocationLayer", layer)
    }

    /**
     * The layer is rebuilt rather than changed in place. Nothing happens unless an existing
     * LocationLayer has the puck enabled.
     */
    internal fun updateLocationLayerImageStyle(
        map: MapboxViewport,
        image: Bitmap
    ) {
        val layer = map.layers["LocationLayer"]
        if (layer is LocationLayer && layer.puckEnabled) {
            removeLocationLayer(map)
            addLocationLayer(map, true, image)
        }
    }

    internal fun removeLocationLayer(map: MapboxViewport) {
        map.layers.remove("LocationLayer")
    }

    /**
     * Companion state is shared by every TWCMapSDK instance in the process.
     */
    companion object : SingletonHolder<TWCMapSDK, Context>(::TWCMapSDK) {

        /**
         * Keys are TWCOptions values, and readers cast the stored values back with as?.
         */
        internal val optionsHolder = mutableMapOf<Any, Any>()
        internal val httpClient: HttpClient = createHttpClient(OkHttpClient(), HttpClientOptions())

        /**
         * A message is logged when its level is at least the configured one. For example, with a
         * configured currentLevel of 2, levels 2 and above are logged and level 1 is not.
         */
        fun isLogEnabled(logLevel: TWCLogLevel): Boolean {
            val sdkOptions = optionsHolder[TWCOptions.MapSdkOptions] as? MapSdkOptions
            return sdkOptions != null && logLevel.currentLevel >= sdkOptions.logLevel.currentLevel
        }

        /**
         * Checks if the user is currently authenticated.
         * @return `true` if authenticated, `false` otherwise.
         */
        fun isAuthenticated(): Boolean {
            // True only after a successful parseAndApplyAuthResponse. Cancelled responses and
            // responses missing keys never store MapOptions.
            return optionsHolder[TWCOptions.MapOptions] is MapOptions
        }

        /**
         * Checks if weather data is allowed.
         * @return `true` if weather data is allowed, `false` otherwise.
         */
        fun isWeatherDataAllowed(): Boolean {
            // Requires the exact string "true". This is false before authentication, and true when
            // the field was absent and defaulted.
            val options = optionsHolder[TWCOptions.MapOptions] as? MapOptions
            return options?.weatherData == "true"
        }


    }
}
