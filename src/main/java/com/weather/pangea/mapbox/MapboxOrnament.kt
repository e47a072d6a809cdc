/*
 * Base for map ornaments whose enabled state, anchor and offset are observable. Construction
 * subscribes enable and disable events to show and hide, and routes each anchor or offset change
 * to move along with the other current value. Subclasses only apply these calls to their widget,
 * and disposal cancels the forwarding before completing every stream.
 */
package com.weather.pangea.mapbox

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.DisposableGroup
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Point
import com.weather.pangea.core.SimpleEnableable
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.visual.Anchor

abstract class MapboxOrnament internal constructor(
    initiallyEnabled: Boolean,
    anchor: Anchor,
    offset: Point,
    private val enableable: SimpleEnableable = SimpleEnableable(initiallyEnabled),
) : Disposable {

    private val anchorSource: TriggerableEventSource<Anchor> = createEventSource()
    private val anchorChanged = anchorSource

    // Only anchors supported by the viewport may be assigned
    var anchor by event(anchorSource, anchor) {
        require(it in MapboxViewport.SUPPORTED_ORNAMENT_ANCHORS)
    }

    private val offsetSource: TriggerableEventSource<Point> = createEventSource()
    private val offsetChanged = offsetSource

    /**
     * Unlike anchor, any offset is accepted without a check.
     */
    var offset by event(offsetSource, offset)

    open val enabled: EventSource<Unit>
        get() = enableable.enabled

    open val disabled: EventSource<Unit>
        get() = enableable.disabled

    private val disposables: Disposable

    init {
        // Forward visibility and position changes to the concrete ornament
        disposables = DisposableGroup(
            buildList(4) {
                add(enabled.subscribe { show() })
                add(disabled.subscribe { hide() })
                // Reads the unchanged coordinate from the property. Setting anchor to A while
                // offset is (10, 5) calls move(A, (10, 5)), and setting offset afterwards calls
                // move with A.
                add(anchorChanged.subscribe { newAnchor -> move(newAnchor, this@MapboxOrnament.offset) })
                add(offsetChanged.subscribe { newOffset -> move(this@MapboxOrnament.anchor, newOffset) })
            }
        )
    }

    internal abstract fun show()
    internal abstract fun hide()
    internal abstract fun move(anchor: Anchor, offset: Point)

    /**
     * Tracks only the subscription group, so this turns true once dispose has cancelled the
     * forwarding.
     */
    override val isDisposed: Boolean
        get() = disposables.isDisposed

    /**
     * Cancels the forwarding subscriptions before completing the enable, anchor and offset
     * streams, so the concrete ornament gets no further show, hide or move calls.
     */
    override fun dispose() {
        disposables.dispose()

        enableable.complete()

        anchorSource.complete()
        offsetSource.complete()
    }
}
