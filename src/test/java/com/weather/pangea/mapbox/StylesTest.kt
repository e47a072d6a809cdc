/*
 * Checks how styles, palettes and step lists become Mapbox zoom expressions and how those
 * expressions are read back into calculated values. It also checks the validation of style
 * options, equality rules for palettes, scaling of literal expressions, and writing and reading
 * the standard basemap configuration on a Style. unwrap turns each Mapbox Value back into its
 * contents so that the readers can walk plain lists.
 */
package com.weather.pangea.mapbox

import com.mapbox.bindgen.Value
import com.mapbox.maps.Style
import com.weather.pangea.mapbox.internal.toLiteral
import com.weather.pangea.mapbox.internal.toMapbox
import com.weather.pangea.visual.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StylesTest {
    /**
     * Anything that is not a Value unwraps to null.
     */
    private val unwrap: (Any?) -> Any? = { (it as? Value)?.contents }
    private fun fails(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block)

    @Test
    fun stylesAndPalettesBecomeMapboxExpressionsAndBack() {
        // Building a fill style through options gives a style equal to the direct constructor.
        assertEquals(FillStyle(RED, 0.25, null), FillStyle(FillStyleOptions().withColor(RED).withOpacity(0.25)))
        val palette = Palette(listOf(ColorStep(8.0, RED), ColorStep(3.0, BLUE)))
        // A palette keeps its color steps sorted by value.
        assertEquals(listOf(3.0, 8.0), palette.colors.map { it.value })
        val colors = palette.toZoomExpression(TRANSPARENT).contents as List<*>
        // The step at value 3 appears at zoom 2.0, one below its value, followed by BLUE in Mapbox
        // form.
        assertEquals(listOf(Value(2.0), Value(BLUE.toMapbox())), colors.subList(3, 5))
        // Reading the expression back gives the same steps, with both flags of the rebuilt palette
        // false.
        assertEquals(Palette(palette.colors, false, false), fromZoomValueToCalculatedColor(colors, unwrap))
    }

    @Test
    fun paletteAndStyleOptionChecks() {
        fails { Palette(emptyList()) }
        // Two steps with the same value are rejected.
        fails { Palette(listOf(ColorStep(1.0, RED), ColorStep(1.0, BLUE))) }
        val a = Palette(listOf(ColorStep(1.0, RED), ColorStep(2.0, BLUE)))
        val b = Palette(listOf(ColorStep(2.0, BLUE), ColorStep(1.0, RED)))
        // Equality and hash ignore step order, but a different precision makes palettes unequal.
        assertTrue(a == b && a.hashCode() == b.hashCode() && a != Palette(a.colors, precision = 2))
        fails { FillStyleOptions().withOpacity(1.5) }
        fails { StrokeStyleOptions().withWidth(-1.0) }
        fails { LineStyleOptions().opacity = -0.1 }
        fails { ImageStyleOptions().withScale(-2.0) }
        fails { TextStyleOptions().size = -1.0 }
        fails { requireValidDashArray(listOf(4, -2)) }
    }

    @Test
    fun calculatedValueExpressionRules() {
        // A palette with one step collapses to a plain color literal instead of a zoom expression.
        assertEquals(RED.toMapbox(), Palette(listOf(ColorStep(5.0, RED))).toZoomExpression(BLACK).contents)
        val bounded = Palette(listOf(ColorStep(5.0, RED), ColorStep(9.0, BLUE)), false, false).toZoomExpression(BLACK)
        // With both flags false, reading back adds the BLACK default at both ends: BLACK, RED,
        // BLUE, BLACK.
        assertEquals(listOf(BLACK, RED, BLUE, BLACK), (fromZoomValueToCalculatedColor(bounded.contents, unwrap) as Palette).colors.map { it.color })
        assertEquals(DoubleLiteral(0.3), fromZoomValueToCalculatedDouble(DoubleLiteral(0.3).toZoomExpression(1.0).contents, unwrap))
        // A STEP interpolation with a single step is rejected.
        fails { DoubleStepList(listOf(DoubleStep(1.0, 1.0)), interpolation = StepListInterpolation.STEP).toZoomExpression(0.0) }
        // An expression that cannot be parsed reads back as null.
        assertNull(fromZoomValueToCalculatedColor(listOf(Value("rgba"), Value("x")), unwrap))
        val width = toLiteral(2.0)
        // Scaling by a literal 1.0 returns the same expression object.
        assertSame(width, width.zoomScale(DoubleLiteral(1.0)))
        // Scaling by 3.0 wraps the value in a "*" expression with the factor first.
        assertEquals(listOf(Value("*"), toLiteral(3.0), width), width.zoomScale(DoubleLiteral(3.0)).contents)
    }

    @Test
    fun standardBasemapStyleExtension() {
        fails { PointsOfInterest(density = 0) }
        val style = Style("mapbox://styles/mapbox/standard", null)
        val defaults = mapOf("lightPreset" to "night", "densityPointOfInterestLabels" to "9", "showPlaceLabels" to "true",
            "fuelingStationModePointOfInterestLabels" to "none", "colorWater" to "#112233")
        val read = style.readStandardBasemap("src", defaults)
        // Worked defaults: "night" becomes NIGHT, density "9" reads as 5, "none" gives no fueling
        // modes, "true" gives true, and "#112233" becomes 0xFF112233 with full alpha.
        assertEquals(listOf<Any?>(LightPreset.NIGHT, 5, emptySet<FuelingStationMode>(), true, 0xFF112233.toInt()), listOf(read.lightPreset,
            read.pointsOfInterest.density, read.pointsOfInterest.fuelingStationModes, read.placeLabels.show, read.naturalFeatures.colorWater))
        val basemap = MapboxBasemapStandard(theme = "monochrome", pointsOfInterest = PointsOfInterest(fuelingStationModes = setOf(FuelingStationMode.FUEL)))
        style.configureStandard(basemap, defaults)
        // After configuring, the basemap reads back as written except for natural features, which
        // keep the values read from the defaults; the font is ignored.
        assertEquals(basemap.copy(naturalFeatures = read.naturalFeatures), style.readStandardBasemap(basemap.source, emptyMap()).copy(font = null))
    }
}
