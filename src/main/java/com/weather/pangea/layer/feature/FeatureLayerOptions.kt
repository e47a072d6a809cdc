/*
 * Holds the settings for a feature layer: mostly fixed defaults, plus four mutable properties for
 * the styler, filterer, id and animate flag. Each of those four setters ORs its own bit into the
 * private setMask. The mask therefore records which of them were assigned, even when one is
 * assigned null or its default again. The with* methods go through those setters and return the
 * same instance, so calls can be chained.
 */
package com.weather.pangea.layer.feature

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.geography.Declutterer
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.visual.CircleScale
import com.weather.pangea.visual.ImageScale
import com.weather.pangea.visual.LineScale
import com.weather.pangea.visual.PolygonScale
import com.weather.pangea.visual.TextScale
import kotlin.coroutines.CoroutineContext
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers

class FeatureLayerOptions {
    var featureStyler: FeatureStyler? = null
        set(value) {
            field = value
            // Bit 0, so setting the styler on a fresh instance makes setMask equal 1.
            setMask = setMask or (1 shl FEATURE_STYLER_INDEX)
        }

    var featureFilterer: FeatureFilterer? = null
        set(value) {
            field = value
            setMask = setMask or (1 shl FEATURE_FILTERER_INDEX)
        }

    var id: String? = null
        set(value) {
            field = value
            // ID_INDEX is 4, so this adds 16, and after withFeatureStyler and withId the mask is
            // 17.
            setMask = setMask or (1 shl ID_INDEX)
        }
    /**
     * Sorts by descending zIndex, so a feature with zIndex 3 comes before one with zIndex 1.
     */
    val featureComparator: Comparator<PangeaFeature> = compareByDescending { it.zIndex }
    /**
     * The getter returns null on every read, so no declutterer is offered from here.
     */
    val featureDeclutterer: Declutterer?
        get() = null
    val coroutineContext: CoroutineContext = Dispatchers.Main
    val backgroundContext: CoroutineContext? = null
    val clusterEnabled: Boolean = false
    val clusterSpread: Double = 50.0
    val clusterMinimumPoints: Int = 2
    val clusterMaximumZoomLevel: Int = 25
    val clusterStyler: ClusterStyler? = null
    val dedupingEnabled: Boolean = true
    val blendingEnabled: Boolean = true
    val opacity: Double = 1.0
    val zoomRange: DoubleRange = Layer.DEFAULT_ZOOM_RANGE
    val slot: LayerSlot = LayerSlot.TOP
    val fadeIn: DoubleRange? = null
    val fadeOut: DoubleRange? = null
    val timeRange: ComparableRange<Instant> = Layer.DEFAULT_TIME_RANGE
    val slidingEnabled: Boolean = true
    val downSampleFactor: Int = 0

    var isAnimate: Boolean = true
        set(value) {
            field = value
            // Bit 22 adds 4194304 to the mask.
            setMask = setMask or (1 shl IS_ANIMATE_INDEX)
        }

    val circleScale: CircleScale = CircleScale.DEFAULT
    val lineScale: LineScale = LineScale.DEFAULT
    val imageScale: ImageScale = ImageScale.DEFAULT
    val textScale: TextScale = TextScale.DEFAULT
    val polygonScale: PolygonScale = PolygonScale.DEFAULT

    /**
     * Bits are only ever set here, never cleared.
     */
    private var setMask: Int = 0

    fun withFeatureStyler(styler: FeatureStyler?): FeatureLayerOptions {
        featureStyler = styler
        return this
    }

    fun withFeatureFilterer(filterer: FeatureFilterer?): FeatureLayerOptions {
        featureFilterer = filterer
        return this
    }

    fun withId(id: String?): FeatureLayerOptions {
        this.id = id
        return this
    }

    fun withIsAnimate(animate: Boolean): FeatureLayerOptions {
        isAnimate = animate
        return this
    }

    /**
     * The indices are bit positions in setMask and are not consecutive, so positions 2, 3 and 5
     * through 21 are not used by this class.
     */
    companion object {
        private const val FEATURE_STYLER_INDEX: Int = 0
        private const val FEATURE_FILTERER_INDEX: Int = 1
        private const val ID_INDEX: Int = 4
        private const val IS_ANIMATE_INDEX: Int = 22
    }
}
