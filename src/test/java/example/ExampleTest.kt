/*
 * Runs the app-level path end to end: initialize with a key, wait for MapOptions from the auth
 * callback and build a Mapbox viewport from the returned token. It then adds radar and earthquake
 * layers and waits until none is loading. Each stage needs the previous stage's result, so the
 * steps must keep this order.
 */
package example

import android.app.Activity
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.TWCMapSDKInitializer
import com.weather.mapsdk.addLayer
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback
import com.weather.mapsdk.layers.TWCMapSDKFeatureLayer
import com.weather.mapsdk.layers.TWCMapSDKRasterLayer
import com.weather.mapsdk.props.MapOptions
import com.weather.pangea.map.MapView
import com.weather.pangea.mapbox.MapboxViewport
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stub.StubServer

/** The README's example: an app authenticates, makes a map and puts radar and earthquakes on it. */
@RunWith(RobolectricTestRunner::class)
class ExampleTest {
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // Unlike the helper in SourcesTest, this one gives up silently after 30 seconds. A stage
        // that never finishes shows up as the !! on its result throwing.
        while (!done() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
    }

    @Test
    fun authenticateAndShowWeather() {
        StubServer.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var options: MapOptions? = null
        TWCMapSDKInitializer.initialize(activity, "full-key", "example", object : OnTWCMapSDKAuthCallback {
            override fun onAuthSuccess(result: MapOptions) { options = result }
            override fun onAuthCancelled(sdk: TWCMapSDK) = println("cancelled")
            override fun onWeatherDataNotAvailable(sdk: TWCMapSDK) = println("no weather data")
            override fun onAuthFailure(message: String) = println("failed: $message")
        })
        waitFor { options != null }
        println("authenticated: product set ${options!!.sunProductSet}")

        val mapView = MapView(activity).also { activity.setContentView(it) }
        var map: MapboxViewport? = null
        // The Mapbox key comes from the authenticated options, so the auth step above must already
        // have filled mapboxKey.
        MapboxViewport.create(mapView, options!!.mapboxKey!!) { map = it }
        waitFor { map != null }

        val sdk = TWCMapSDK.getInstance(activity)
        sdk.addLayer(map!!, TWCMapSDKRasterLayer(TWCMapSDKRasterLayerType.Radar))
        sdk.addLayer(map!!, TWCMapSDKFeatureLayer(TWCMapSDKFeatureLayerType.Earthquakes))
        // Waiting on every layer of the map covers the radar tiles and the earthquake features
        // together.
        waitFor { map!!.layers.items.values.none { it.isLoading } }
        map!!.layers.items.values.forEach { println("layer ${it.id}: loading=${it.isLoading}") }
        assertTrue(map!!.layers.items.isNotEmpty())
    }
}
