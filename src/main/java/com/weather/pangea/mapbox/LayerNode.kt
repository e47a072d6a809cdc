/*
 * Keeps Mapbox style layers in the style in the order of a tree of nodes. Each group knows its
 * parent, the style it was added to and an optional top id. A child added to a group that is
 * already in a style goes straight into it, below the lowest layer above it: found first in later
 * siblings, then at the top id, then through the parent. Adding a whole group to a style works
 * from the top down, placing each child below the bottom layer of the child before it. Moving or
 * removing a child first clears it from the style, then adds it again where it now belongs.
 */
package com.weather.pangea.mapbox

import com.mapbox.maps.Style
import com.weather.pangea.layer.LayerAdapter
import com.weather.pangea.mapbox.internal.LOCATION_INDICATOR_LAYER
import com.weather.pangea.mapbox.internal.MapboxLocationPlugin
import com.weather.pangea.mapbox.internal.StyleLayer
import com.weather.pangea.mapbox.internal.moveIndicatorLayer

/**
 * An adapter whose Mapbox layers sit in one [LayerNode] of the viewport's layer tree.
 */
public interface MapboxAdapter : LayerAdapter {
    /**
     * The style the adapter draws into, null while no style is loaded.
     */
    public var mapboxStyle: Style?

    /**
     * The Mapbox slot of the adapter's layers, null for the top.
     */
    public var layerSlot: String?

    public val layerNode: LayerNode
}

/**
 * A node of the layer tree. The tree keeps the Mapbox layers in the style in the order of its nodes,
 * the first child lowest.
 */
public abstract class LayerNode internal constructor() {
    /**
     * Set by addChild and cleared on removal. belowIdOf climbs it to find the layers above a
     * group.
     */
    internal var parent: LayerGroup? = null

    /**
     * The id of the lowest Mapbox layer this node holds in the style, null when it holds none.
     */
    internal abstract val bottomId: String?

    /**
     * Adds the node's layers to [style] below the layer [belowId] (on top when null).
     */
    internal abstract fun addToStyle(style: Style, belowId: String?)

    /**
     * Takes the node's layers out of the style it was added to.
     */
    internal abstract fun clearStyle()

    /**
     * Writes changed layer properties into the style.
     */
    internal open fun updateStyle() {}
}

/**
 * A node holding other nodes, in order from the bottom up.
 */
public class LayerGroup : LayerNode() {
    /**
     * Index 0 is the lowest child.
     */
    private val children = mutableListOf<LayerNode>()
    /**
     * Set only between addToStyle and clearStyle. addChild inserts into Mapbox only while it is
     * set.
     */
    private var style: Style? = null
    /**
     * belowIdOf uses this when no later sibling holds a layer, before it asks the parent.
     */
    private var topId: String? = null

    /**
     * Every Mapbox layer in this group and the groups below it.
     */
    internal val layers: List<StyleLayer>
        get() = children.flatMap { if (it is LayerGroup) it.layers else listOfNotNull(it as? StyleLayer) }

    /**
     * The first child from the bottom that holds a layer, searched through nested groups. With the
     * children [empty group, layer a in the style], it is a.
     */
    override val bottomId: String?
        get() = children.firstNotNullOfOrNull { it.bottomId }

    /**
     * Sets the id of the Mapbox layer this group stays below, null for none.
     */
    internal fun setTopId(id: String?) {
        topId = id
    }

    /**
     * The default index appends the child on top. The child goes into the list and gets its parent
     * before belowIdOf runs, because that lookup uses its position and climbs the parents.
     */
    internal fun addChild(child: LayerNode, index: Int = children.size) {
        children.add(index, child)
        child.parent = this
        style?.let { child.addToStyle(it, belowIdOf(child)) }
    }

    internal fun addLayer(layer: StyleLayer) = addChild(layer)

    /**
     * The new index counts positions after the removal. The child leaves the style and is added
     * again, so its layers take their new place.
     */
    internal fun arrangeChild(oldIndex: Int, newIndex: Int) {
        val child = children.removeAt(oldIndex)
        child.clearStyle()
        addChild(child, newIndex)
    }

    /**
     * The child's layers leave the style and the child is detached.
     */
    internal fun removeChildAt(index: Int) {
        children.removeAt(index).apply {
            clearStyle()
            parent = null
        }
    }

    /**
     * Moves the child at [oldIndex] into [group] at [newIndex].
     */
    internal fun transferChild(oldIndex: Int, group: LayerGroup, newIndex: Int) {
        // The child goes back into a style only if the target group is in one.
        val child = children.removeAt(oldIndex)
        child.clearStyle()
        group.addChild(child, newIndex)
    }

    /**
     * The group keeps its own style, so children added later still go into it.
     */
    internal fun clear() {
        children.forEach {
            it.clearStyle()
            it.parent = null
        }
        children.clear()
    }

    /**
     * Children are added from the top down. With the children [A, B, C] and belowId X, C goes
     * below X, B goes below C's bottom layer, and A goes below B's. A child that placed nothing
     * leaves the position unchanged.
     */
    override fun addToStyle(style: Style, belowId: String?) {
        this.style = style
        var below = belowId
        for (child in children.asReversed()) {
            child.addToStyle(style, below)
            below = child.bottomId ?: below
        }
    }

    /**
     * The style is dropped first, then every child leaves it.
     */
    override fun clearStyle() {
        style = null
        children.forEach { it.clearStyle() }
    }

    override fun updateStyle() {
        children.forEach { it.updateStyle() }
    }

    /**
     * The lowest layer above [child]: in a later sibling, else this group's top id, else above this group.
     */
    private fun belowIdOf(child: LayerNode): String? =
        children.subList(children.indexOf(child) + 1, children.size).firstNotNullOfOrNull { it.bottomId }
            ?: topId ?: parent?.belowIdOf(this)
}

/**
 * Places the location plugin's indicator layer in the tree.
 */
internal class LocationLayerNode(private val plugin: MapboxLocationPlugin) : LayerNode() {
    /**
     * The style this node was last added to.
     */
    private var style: Style? = null

    /**
     * True while the indicator layer is not yet in the style, so it could not be placed.
     */
    var needsToMove = true
        private set

    /**
     * Null while the node is not in a style or not yet placed, so belowIdOf and the parent's
     * bottomId look past it.
     */
    override val bottomId: String?
        get() = LOCATION_INDICATOR_LAYER.takeIf { style != null && !needsToMove }

    override fun addToStyle(style: Style, belowId: String?) {
        this.style = style
        // needsToMove stays true when moveIndicatorLayer returns false.
        needsToMove = !plugin.moveIndicatorLayer(style, belowId)
    }

    /**
     * After this, the node needs placing again on the next addToStyle.
     */
    override fun clearStyle() {
        style = null
        needsToMove = true
    }
}
