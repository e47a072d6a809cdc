/*
 * Wraps a scale bar plugin as a map ornament, sending visibility and position changes straight to
 * it. A metric-units flag is mirrored to the plugin's unit setting through a subscription made at
 * construction. Teardown ends that mirroring and its stream before the base ornament's own
 * disposal.
 */
package com.weather.pangea.mapbox

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Point
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.mapbox.internal.MapboxScaleBarPlugin
import com.weather.pangea.visual.Anchor

class MapboxScaleBar internal constructor(
    private val plugin: MapboxScaleBarPlugin
) : MapboxOrnament(plugin.enabled, plugin.anchor, plugin.offset) {

    private val usingMetricUnitsSource: TriggerableEventSource<Boolean> = createEventSource()

    /**
     * Initialised from the plugin's current unit system; assignments are published on
     * usingMetricUnitsSource so the subscription below writes them back.
     */
    var usingMetricUnits: Boolean by event(usingMetricUnitsSource, plugin.usesMetricUnits)

    val usingMetricUnitsChanged: EventSource<Boolean>
        get() = usingMetricUnitsSource

    // Keeps the plugin's unit system in sync with this property
    private val disposable = usingMetricUnitsChanged.subscribe { plugin.usesMetricUnits = it }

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
     * Ends the unit mirroring and completes its stream, then hands off to the base class to stop
     * the shared forwarding.
     */
    override fun dispose() {
        disposable.dispose()

        usingMetricUnitsSource.complete()

        super.dispose()
    }
}
