/*
 * Exercises TWCMapSDKInitializer authentication against StubServer under Robolectric. reset runs
 * before and after every test, clearing the options holder and the provisioning prefs. auth runs
 * initialize, then pumps the main looper until a final callback arrives. The key passed in picks
 * the server's answer, and the tests read back the callback log, the MapOptions, the window length
 * stored under cache_expiry_time, the local radar list and the recorded analytics events. Tests
 * that redirect networking through ProxySelector or ResponseCache restore the default in finally.
 */
package com.weather.mapsdk

import android.content.Context
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback
import com.weather.mapsdk.models.radar.RadarStatusResponse
import com.weather.mapsdk.pref.ProvisioningSecureSharedPrefs
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.props.MapSdkOptions
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stub.StubServer
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ResponseCache
import java.net.SecureCacheResponse
import java.net.SocketAddress
import java.net.URI
import java.net.URLConnection
import java.security.cert.Certificate

@RunWith(RobolectricTestRunner::class)
class AuthenticationTest {
    /**
     * Logs every callback in arrival order, failures as their message, and keeps the last success
     * options; tests compare the whole list, so an extra or missing callback fails.
     */
    private class Result : OnTWCMapSDKAuthCallback {
        val calls = mutableListOf<String>()
        var options: MapOptions? = null
        override fun onAuthSuccess(options: MapOptions) { this.options = options; calls += "success" }
        override fun onAuthCancelled(sdk: TWCMapSDK) { calls += "cancelled" }
        override fun onWeatherDataNotAvailable(sdk: TWCMapSDK) { calls += "noWeather" }
        override fun onAuthFailure(message: String) { calls += message }
    }

    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val sdk get() = TWCMapSDK.getInstance(app)
    /**
     * The prefs file that ProvisioningSecureSharedPrefs stores into, read directly so tests can
     * check and backdate its values.
     */
    private val prefs get() = sdk.context.getSharedPreferences("ProvisioningSecurePrefs", Context.MODE_PRIVATE)

    @Before
    @After
    fun reset() {
        StubServer.start()
        TWCMapSDKInitializer.enableLocalRadar = false
        TWCMapSDK.optionsHolder.clear()
        prefs.edit().clear().commit()
        ProvisioningSecureSharedPrefs.init(sdk.context)
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Idling runs callbacks posted to the main looper, and the 5 ms sleep lets background
        // network work progress; after 20 s the last check fails with timed out.
        while (!done() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
        assertTrue("timed out", done())
    }

    /** Authenticates as an app does and waits for the call that ends it. */
    private fun auth(key: String) = Result().also { r ->
        TWCMapSDKInitializer.initialize(app, key, "map-7", r)
        // noWeather is not final: the no-weather key reports it and then success, so it alone must
        // not end the wait.
        waitFor { r.calls.any { it != "noWeather" } }
    }

    private fun age() = prefs.getLong("cache_expiry_time", 0)

    private fun text(id: Int) = sdk.context.getString(id)

    private fun sites() = (TWCMapSDK.optionsHolder[TWCOptions.LocalRadarOptions] as RadarStatusResponse).radars.map { it.siteId }

    @Test
    fun authenticatesWithAKnownKey() {
        val r = auth("full-key")
        assertEquals(listOf("success"), r.calls)
        val o = r.options!!
        assertEquals(listOf("pk.stub-mapbox-1001", "sun-1001", "wsi_b2b", "true"), listOf(o.mapboxKey, o.sunApiKey, o.sunProductSet, o.weatherData))
    }

    @Test
    fun stateFollowsRegisterAndAuthentication() {
        // Logging is off until register gives a level; registering Error then enables Error but
        // not the finer Info.
        assertFalse(TWCMapSDK.isLogEnabled(TWCLogLevel.Error))
        sdk.register(MapSdkOptions(TWCLogLevel.Error))
        assertTrue(TWCMapSDK.isLogEnabled(TWCLogLevel.Error))
        assertFalse(TWCMapSDK.isLogEnabled(TWCLogLevel.Info))
        assertFalse(TWCMapSDK.isAuthenticated())
        auth("full-key")
        assertTrue(TWCMapSDK.isAuthenticated())
        assertTrue(TWCMapSDK.isWeatherDataAllowed())
    }

    @Test
    fun localRadarStatusReachesTheOptionsHolder() {
        TWCMapSDKInitializer.enableLocalRadar = true
        assertEquals(listOf("success"), auth("full-key").calls)
        val radars = (TWCMapSDK.optionsHolder[TWCOptions.LocalRadarOptions] as RadarStatusResponse).radars
        assertEquals(listOf("KATL", "KDFW", "KMPX"), radars.map { it.siteId })
        assertEquals(listOf(true, true, false), radars.map { it.isOnline })
        assertEquals("priradKATL", radars[0].layerId)
        assertEquals(230.0, radars[0].rangeOverGround, 0.0)
        assertEquals(24, radars[2].offlineIcon!!.width)
    }

    @Test
    fun mapLoadIsPostedOncePerAuthenticationWithOneDeviceId() {
        val start = System.currentTimeMillis()
        // Only events timed at or after the test start count, so events recorded by earlier tests
        // are ignored.
        val events = { StubServer.analyticsEvents().map { JSONObject(it) }.filter { it.getLong("time") >= start } }
        auth("full-key")
        waitFor { events().size == 1 }
        auth("full-key")
        waitFor { events().size == 2 }
        val (a, b) = events()
        assertEquals("map_load", a.getString("event_type"))
        assertEquals(a.getString("device_id"), b.getString("device_id"))
        assertNotEquals(a.getString("insert_id"), b.getString("insert_id"))
        val p = a.getJSONObject("event_properties")
        assertEquals(listOf("1001", "Full Service", "true", app.packageName),
            listOf(p.getString("service_id"), p.getString("service_name"), p.getString("has_weather"), p.getString("app_id")))
    }

    @Test
    fun unknownKeyAndMissingKeysFailWithTheirMessagesAndNoRetryWindow() {
        // Each bad key gives exactly one failure callback; the unknown key's message ends with the
        // key itself.
        assertEquals(listOf("MapSDK Authentication Failed: Invalid API key: nope"), auth("nope").calls)
        assertEquals(listOf(text(R.string.missing_mapbox_key)), auth("no-mapbox-key").calls)
        assertEquals(listOf(text(R.string.missing_sun_api_key)), auth("no-sun-key").calls)
        assertEquals(listOf(text(R.string.missing_mapbox_sun_api_key)), auth("no-keys").calls)
        // None of these failures leaves the cache current, and nothing is authenticated.
        assertFalse(ProvisioningSecureSharedPrefs.isCacheCurrent)
        assertFalse(TWCMapSDK.isAuthenticated())
    }

    @Test
    fun cacheIsUsedWithinItsAgeAndWhenStaleOnlyIfTheFetchFails() {
        auth("full-key")
        // Success with full-key stores a 6-hour window: 6 × 3,600,000 = 21,600,000 ms.
        assertEquals(6 * 3_600_000L, age())
        // within the 6-hour age the cached answer is applied without asking for the new key
        assertEquals("pk.stub-mapbox-1001", auth("no-keys").options!!.mapboxKey)
        // After markRetryWindow(-1) the next auth asks the server. The unknown key is refused, so
        // the cached full-key answer is applied and the cache becomes current with a 15-minute
        // window, 15 × 60,000 = 900,000 ms.
        ProvisioningSecureSharedPrefs.markRetryWindow(-1)
        assertEquals("pk.stub-mapbox-1001", auth("nope").options!!.mapboxKey)
        assertTrue(ProvisioningSecureSharedPrefs.isCacheCurrent)
        assertEquals(15 * 60_000L, age())
        ProvisioningSecureSharedPrefs.markRetryWindow(-1)
        // Once more past the window, a successful fetch replaces the cached answer, so the key
        // moves to 1002.
        assertEquals("pk.stub-mapbox-1002", auth("defaults-key").options!!.mapboxKey)
    }

    @Test
    fun cancelledAndNoWeatherAndDefaults() {
        // Each outcome stores its own window: cancelled 1 h, no weather 2 h, defaults 1 h; reset
        // between them starts each case without a cache.
        assertEquals(listOf("cancelled"), auth("cancelled-key").calls)
        assertFalse(TWCMapSDK.isAuthenticated())
        assertEquals(3_600_000L, age())
        reset()
        assertEquals(listOf("noWeather", "success"), auth("no-weather-key").calls)
        assertTrue(TWCMapSDK.isAuthenticated())
        assertFalse(TWCMapSDK.isWeatherDataAllowed())
        assertEquals(2 * 3_600_000L, age())
        reset()
        val o = auth("defaults-key").options!!
        assertEquals(listOf("wsi_b2b", "true"), listOf(o.sunProductSet, o.weatherData))
        assertEquals(3_600_000L, age())
    }

    @Test
    fun noConnectionFailsWithoutCacheAndFallsBackToStaleCache() {
        // every connection goes through a proxy whose host the hosts file does not map
        val direct = ProxySelector.getDefault()
        // An unresolved proxy host makes every request fail on name lookup instead of reaching
        // StubServer.
        val unmapped = object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("unmapped.example", 3128)))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) {}
        }
        ProxySelector.setDefault(unmapped)
        try {
            assertEquals(listOf(text(R.string.no_internet)), auth("full-key").calls)
            ProxySelector.setDefault(direct)
            // A direct success fills the cache. Past the window, the unreachable fetch falls back
            // to that cache but leaves isCacheCurrent false, unlike a key the server refuses.
            auth("full-key")
            ProvisioningSecureSharedPrefs.markRetryWindow(-1)
            ProxySelector.setDefault(unmapped)
            assertEquals("pk.stub-mapbox-1001", auth("full-key").options!!.mapboxKey)
            assertFalse(ProvisioningSecureSharedPrefs.isCacheCurrent)
        } finally {
            ProxySelector.setDefault(direct)
        }
    }

    @Test
    fun refusedConnectionWithoutCacheThenRetryWindowReportsNoDataFound() {
        val direct = ProxySelector.getDefault()
        // Binds a free port and closes it at once, so a proxy on that port refuses connections.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("localhost", closed)))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) {}
        })
        try {
            assertEquals(listOf("Connection refused"), auth("full-key").calls)
        } finally {
            ProxySelector.setDefault(direct)
        }
        // The refusal still makes the cache current with nothing cached, so the next auth inside
        // that window reports no_data_found.
        assertTrue(ProvisioningSecureSharedPrefs.isCacheCurrent)
        assertEquals(listOf(text(R.string.no_data_found)), auth("full-key").calls)
    }

    @Test
    fun radarStatusUsesItsHourCacheThenTheApiThenTheFallback() {
        TWCMapSDKInitializer.enableLocalRadar = true
        // Seeds the radar cache; later steps backdate radar_info_timestamp by 2 hours to take it
        // past its 1-hour age.
        ProvisioningSecureSharedPrefs.saveRadarInfoResponse("""{"radars":[{"site_id":"KOLD"}]}""")
        auth("full-key")
        assertEquals(listOf("KOLD"), sites())
        prefs.edit().putLong("radar_info_timestamp", System.currentTimeMillis() - 2 * 3_600_000).commit()
        auth("nope") // cached answer; the radar status service refuses the key
        assertEquals(listOf("KOLD"), sites())
        // A stale radar cache with an accepted key takes the API answer and saves it.
        auth("full-key")
        assertEquals(listOf("KATL", "KDFW", "KMPX"), sites())
        assertTrue(ProvisioningSecureSharedPrefs.cachedRadarInfoResponse!!.contains("KATL"))
        // a 200 answer that is not JSON takes the fallback too
        ProvisioningSecureSharedPrefs.saveRadarInfoResponse("""{"radars":[{"site_id":"KOLD"}]}""")
        prefs.edit().putLong("radar_info_timestamp", System.currentTimeMillis() - 2 * 3_600_000).commit()
        // For the radar status path only, URLConnection is handed a cached 200 response whose body
        // is not JSON; other paths get null and go to the network.
        ResponseCache.setDefault(object : ResponseCache() {
            override fun get(uri: URI, method: String, headers: Map<String, List<String>>) = if (uri.path != "/api/v1/radars/status") null else object : SecureCacheResponse() {
                // The entry keyed by null is the status line, from which the response code is
                // read.
                override fun getHeaders() = hashMapOf<String?, List<String>>(null to listOf("HTTP/1.1 200 OK"))
                override fun getBody() = "not json".byteInputStream()
                override fun getCipherSuite() = "TLS_AES_128_GCM_SHA256"
                override fun getLocalCertificateChain() = null
                override fun getServerCertificateChain() = emptyList<Certificate>()
                override fun getPeerPrincipal() = null
                override fun getLocalPrincipal() = null
            }
            override fun put(uri: URI, conn: URLConnection) = null
        })
        try {
            assertEquals(listOf("success"), auth("full-key").calls)
        } finally {
            ResponseCache.setDefault(null)
        }
        // The unparseable answer keeps the saved KOLD list while authentication still succeeds.
        assertEquals(listOf("KOLD"), sites())
    }
}
