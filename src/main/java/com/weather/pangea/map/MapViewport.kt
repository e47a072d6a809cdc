/*
 * Holds the map state that does not depend on a renderer; an engine subclass drives it. The
 * subclass reports camera moves through updateRegion and endMove. These update region and trigger
 * moved and moveEnded, and through the zoom tracker also zoomed. It reports basemap state through
 * the protected setters. Layers, sources and images live in item collections whose add and remove
 * hooks call the protected open layer methods, so an engine can mirror each slot's order in its
 * renderer. The animator's frame changes are passed to every layer, and dispose takes all of this
 * down and completes every event source.
 */
package com.weather.pangea.map

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Maybe
import com.weather.pangea.core.Point
import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.optionalEvent
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.source.Source
import com.weather.pangea.time.Animator
import com.weather.pangea.visual.Image
import java.util.Locale

/**
 * A map showing layers of data over a basemap, drawn by a rendering engine.
 *
 * @param initialRegion The region the map shows first
 * @param options The options the map was created with
 * @param density The screen density of the map
 */
abstract class MapViewport(
    initialRegion: MapRegion,
    options: MapViewportOptions,
    val density: Double
) : Disposable {
    private val movedSource = createEventSource<MapRegion>()
    private val moveEndedSource = createEventSource<Unit>()
    /**
     * Tracks zoomLevel across the moved and moveEnded events, starting from the initial region. It
     * needs both sources, so it is declared after them.
     */
    private val zoomEvents = RegionPropertyChangeEvents(initialRegion, movedSource, moveEndedSource) { it.zoomLevel }

    /**
     * The region the map currently shows.
     */
    var region: MapRegion = initialRegion
        /**
         * Only updateRegion changes it.
         */
        private set

    /**
     * Read from the current region on each call.
     */
    val zoomLevel: Double get() = region.zoomLevel

    val bounds: GeoBounds get() = region.geoBounds

    /**
     * Triggered with the new region each time the map moves.
     */
    val moved: EventSource<MapRegion> get() = movedSource

    /**
     * Triggered when a move of the map ends.
     */
    val moveEnded: EventSource<Unit> get() = moveEndedSource

    /**
     * Triggered with the new region when the zoom level changes.
     */
    val zoomed: EventSource<MapRegion> get() = zoomEvents.changed

    /**
     * The animator giving the map its time.
     */
    val animator: Animator = options.animator ?: options.createAnimator()

    /**
     * The layers on the map, each kept in the order of its slot.
     */
    val layers: LayerCollection = LayerCollection()

    /**
     * The sources of the map; they are active while on it.
     */
    val sources: ItemCollection<Source> = object : ItemCollection<Source>() {
        override fun onAdded(item: Source) = item.activate()
        override fun onRemoved(item: Source) = item.deactivate()
    }

    /**
     * The images that styles refer to by id.
     */
    val images: ItemCollection<Image> = ItemCollection()

    /**
     * Carries a Maybe, so a change to no locale can still be sent as an event. The locale property
     * below is delegated to this source and starts from the options' locale.
     */
    private val localeSource = createEventSource<Maybe<Locale>>()

    /**
     * The locale used to localize elements of the map.
     */
    var locale: Locale? by optionalEvent(localeSource, options.locale)

    /**
     * A read-only view of the locale source.
     */
    val localeChanged: EventSource<Maybe<Locale>> get() = localeSource

    /**
     * Follows the same pattern as the locale source, for the world view.
     */
    private val worldViewSource = createEventSource<Maybe<WorldView>>()

    /**
     * The world view whose borders and names the map shows.
     */
    var worldView: WorldView? by optionalEvent(worldViewSource, options.worldView)

    val worldViewChanged: EventSource<Maybe<WorldView>> get() = worldViewSource

    /**
     * The basemap the map shows.
     */
    var basemap: Any? = null
        /**
         * Only setBasemapTo changes it.
         */
        private set

    /**
     * Whether a basemap change is in progress.
     */
    var isBasemapChanging: Boolean = false
        /**
         * Only setBasemapChangingState changes it.
         */
        private set

    /**
     * The automation applied once the map loaded.
     */
    var automation: AutomationOptions? = null
        /**
         * Only applyAutomationAfterLoad changes it.
         */
        private set

    /**
     * It is final, and dispose sets it to true as its first step.
     */
    final override var isDisposed: Boolean = false
        private set

    /**
     * Declared after animator and layers because it uses both at construction. The layers are
     * copied to a list before the loop, so a layer that adds or removes layers in onFrameChanging
     * does not change the collection being iterated.
     */
    private val frameChangingDisposable = animator.frameChanging.subscribe { event ->
        layers.items.values.toList().forEach { it.onFrameChanging(this, event) }
    }

    /**
     * Runs after the property initializers above, so adding each source already triggers its
     * activate hook.
     */
    init {
        options.images.forEach { (id, image) -> images.add(id, image) }
        options.sources.forEach { (id, source) -> sources.add(id, source) }
    }

    /**
     * Changes the basemap, then calls [callback].
     */
    abstract fun changeBasemap(basemap: Any, callback: () -> Unit)

    /**
     * The tiles covering [region] in [zoomRange], each made by [factory] from its x, y, z and [tileSize].
     */
    abstract fun calculateTiles(
        region: MapRegion,
        zoomRange: IntRange,
        tileSize: Size,
        tileScheme: TileScheme,
        factory: (Int, Int, Int, Size) -> Tile
    ): List<Tile>

    /**
     * The place on the earth at screen [point].
     */
    abstract fun convertToGeo(point: Point): GeoPoint

    /**
     * Only records the basemap; no event is triggered.
     */
    protected fun setBasemapTo(basemap: Any?) {
        this.basemap = basemap
    }

    protected fun setBasemapChangingState(changing: Boolean) {
        isBasemapChanging = changing
    }

    /**
     * Called by the engine when the map moved to [region].
     */
    protected fun updateRegion(region: MapRegion) {
        // The region is stored before the event fires, so subscribers that read region see the new
        // one.
        this.region = region
        movedSource.trigger(region)
    }

    /**
     * Called by the engine when a move has ended.
     */
    protected fun endMove() = moveEndedSource.trigger(Unit)

    /**
     * Only stores the options, so that automation reports them.
     */
    protected fun applyAutomationAfterLoad(automation: AutomationOptions?) {
        this.automation = automation
    }

    /**
     * Prepares [layer] for this map before it is added.
     */
    protected open fun initializeLayerForMap(layer: Layer) = layer.addToMap(this)

    /**
     * Inserts at the index in the slot list. An override should keep that list in step, because
     * remove, arrange and move find layers in it by indexOf.
     */
    protected open fun addLayer(layer: Layer, index: Int, slot: LayerSlot) = layers.slotList(slot).add(index, layer)

    /**
     * The new index counts positions after the removal. With [A, B, C], moving A from 0 to 2 first
     * gives [B, C], then the insert gives [B, C, A].
     */
    protected open fun arrangeLayer(layer: Layer, oldIndex: Int, newIndex: Int, slot: LayerSlot) =
        layers.slotList(slot).add(newIndex, layers.slotList(slot).removeAt(oldIndex))

    protected open fun removeLayer(layer: Layer, index: Int, slot: LayerSlot) {
        layers.slotList(slot).removeAt(index)
    }

    /**
     * Also works within one slot, where it acts like arrangeLayer.
     */
    protected open fun moveLayer(layer: Layer, fromSlot: LayerSlot, oldIndex: Int, toSlot: LayerSlot, newIndex: Int) {
        layers.slotList(fromSlot).removeAt(oldIndex)
        layers.slotList(toSlot).add(newIndex, layer)
        // The slot changes last, so later indexOf lookups search the new slot's list.
        layer.slot = toSlot
    }

    override fun dispose() {
        isDisposed = true
        // Unsubscribed first, so no frame change reaches layers that are being removed.
        frameChangingDisposable.dispose()
        // Clearing before complete lets the remove hooks run: layers leave the renderer and are
        // disposed, and sources are deactivated. Images are only completed, not cleared.
        layers.clear()
        sources.clear()
        layers.complete()
        sources.complete()
        images.complete()
        // The event sources are completed last.
        zoomEvents.complete()
        movedSource.complete()
        moveEndedSource.complete()
        localeSource.complete()
        worldViewSource.complete()
    }

    /**
     * The layers of a map; each slot keeps its layers bottom to top.
     */
    inner class LayerCollection internal constructor() : ItemCollection<Layer>() {
        /**
         * Builds one list per slot up front, so getValue never misses.
         */
        private val slots = LayerSlot.entries.associateWith { mutableListOf<Layer>() }

        internal fun slotList(slot: LayerSlot) = slots.getValue(slot)

        /**
         * Runs in this order: the layer is prepared for the map, placed on top of its slot (at an
         * index equal to the slot's size), then activated.
         */
        override fun onAdded(item: Layer) {
            initializeLayerForMap(item)
            addLayer(item, slotList(item.slot).size, item.slot)
            item.activate()
        }

        override fun onRemoved(item: Layer) {
            // The index is found before removal and the layer is disposed afterwards, so removing
            // a layer from the map also ends it.
            removeLayer(item, slotList(item.slot).indexOf(item), item.slot)
            item.dispose()
        }

        /**
         * Moves the layer [id] to [index] within its slot.
         */
        fun arrange(id: String, index: Int) {
            // An unknown id is ignored.
            val layer = get(id) ?: return
            arrangeLayer(layer, slotList(layer.slot).indexOf(layer), index, layer.slot)
        }

        /**
         * Moves the layer [id] to [index] of [slot].
         */
        fun move(id: String, slot: LayerSlot, index: Int) {
            // An unknown id is ignored. The current slot and index are read before moveLayer
            // changes the slot.
            val layer = get(id) ?: return
            moveLayer(layer, layer.slot, slotList(layer.slot).indexOf(layer), slot, index)
        }
    }
}
