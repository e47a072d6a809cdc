/*
 * Wraps a compass plugin as a map ornament. The base ornament's show, hide and move calls are
 * written straight to the plugin. A hide-when-not-rotated flag is mirrored to the plugin's
 * hide-on-north setting through a subscription made at construction.
 */
package com.weather.pangea.mapbox

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Point
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.mapbox.internal.MapboxCompassPlugin
import com.weather.pangea.visual.Anchor

class MapboxCompass internal constructor(
    private val plugin: MapboxCompassPlugin
) : MapboxOrnament(plugin.enabled, plugin.anchor, plugin.offset) {

    private val hideWhenNotRotatedSource: TriggerableEventSource<Boolean> = createEventSource()

    /**
     * Starts from the plugin's current value, and assignments are published on
     * hideWhenNotRotatedSource so the subscription below can copy them to the plugin.
     */
    var hideWhenNotRotated: Boolean by event(hideWhenNotRotatedSource, plugin.hideOnNorth)

    val hideWhenNotRotatedChanged: EventSource<Boolean>
        get() = hideWhenNotRotatedSource

    // Keeps the plugin's hide-on-north setting in sync with this property
    private val disposable: Disposable = hideWhenNotRotatedChanged.subscribe { plugin.hideOnNorth = it }

    override fun show() {
        plugin.enabled = true
    }

    override fun hide() {
        plugin.enabled = false
    }

    override fun move(anchor: Anchor, offset: Point) {
        plugin.move(anchor, offset)
    }

    /**
     * Stops the mirroring and completes the flag's stream so its subscribers see it end, then runs
     * the base teardown.
     */
    override fun dispose() {
        disposable.dispose()

        hideWhenNotRotatedSource.complete()

        super.dispose()
    }
}
