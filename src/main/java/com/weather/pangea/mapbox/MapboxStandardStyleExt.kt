/*
 * Maps a MapboxBasemapStandard model to and from the import properties of the style import named
 * "basemap". configureStandard writes each group of settings through setImportProperty, and
 * readStandardBasemap rebuilds a model from the style's current import properties. When reading,
 * each value comes first from the style, then from configDefaults under the same key, then from a
 * hard-coded fallback. Colors are Int values in the model and strings in the style: toMapbox
 * converts them on write and colorOfCssString parses them on read. Theme and fueling-station modes
 * need special encodings, and the read side reverses each one.
 */
package com.weather.pangea.mapbox

import com.mapbox.maps.Style
import com.weather.pangea.mapbox.internal.getImportProperty
import com.weather.pangea.mapbox.internal.setImportProperty
import com.weather.pangea.mapbox.internal.toMapbox
import com.weather.pangea.visual.Font
import com.weather.pangea.visual.colorOfCssString

/**
 * These theme names are written to "theme" as they are; setStandardTheme treats any other string
 * as custom theme data.
 */
private val KNOWN_STANDARD_THEMES = setOf("default", "faded", "monochrome")

/**
 * "faded" sets theme="faded" only. Any other string sets theme="custom" and stores the string
 * itself under "theme-data". readStandardBasemap reverses this by returning theme-data whenever
 * theme reads "custom".
 */
private fun Style.setStandardTheme(theme: String) =
    if (theme in KNOWN_STANDARD_THEMES) {
        this.setImportProperty("basemap", "theme", theme)
    } else {
        this.setImportProperty("basemap", "theme", "custom")
        this.setImportProperty("basemap", "theme-data", theme)
    }

/**
 * Writes every setting group from the model. Booleans and enum values are always written, while
 * colors may be skipped (see setImportColorOrDefault). configDefaults gives values for keys the
 * model leaves null.
 */
internal fun Style.configureStandard(
    basemap: MapboxBasemapStandard,
    configDefaults: Map<String, String>
) {
    setStandardTheme(basemap.theme)
    // The enum's styleValue is written. On read, a value that matches no entry becomes
    // LightPreset.CUSTOM.
    setImportProperty("basemap", "lightPreset", basemap.lightPreset.styleValue)
    // The font is chosen in this order: the model's font family, then configDefaults["font"], then
    // "Open Sans". readStandardBasemap uses the same chain.
    setImportProperty("basemap", "font", basemap.font?.family ?: configDefaults["font"] ?: "Open Sans")
    configurePlaceLabels(basemap.placeLabels, configDefaults)
    configurePointsOfInterest(basemap.pointsOfInterest, configDefaults)
    configureRoads(basemap.roads, configDefaults)
    // Transit and landmarks get no configDefaults because they write only booleans, and those are
    // always written.
    configureTransit(basemap.transit)
    configureLandmarks(basemap.landmarks)
    configureAdminBoundaries(basemap.adminBoundaries, configDefaults)
    configureThreeDimensional(basemap.threeDimensional, configDefaults)
    configureNaturalFeatures(basemap.naturalFeatures, configDefaults)
    configureZoneColors(basemap.zoneColors, configDefaults)
}

/**
 * The show flag is always written. Each color is written only if the model or the defaults supply
 * one.
 */
private fun Style.configurePlaceLabels(labels: PlaceLabels, configDefaults: Map<String, String>) {
    setImportProperty("basemap", "showPlaceLabels", labels.show)
    setImportColorOrDefault("colorPlaceLabels", labels.color, configDefaults)
    setImportColorOrDefault("colorPlaceLabelHighlight", labels.highlightColor, configDefaults)
    setImportColorOrDefault("colorPlaceLabelSelect", labels.selectColor, configDefaults)
}

private fun Style.configurePointsOfInterest(poi: PointsOfInterest, configDefaults: Map<String, String>) {
    setImportProperty("basemap", "showPointOfInterestLabels", poi.show)
    setImportProperty("basemap", "colorModePointOfInterestLabels", poi.colorMode.styleValue)
    setImportProperty("basemap", "backgroundPointOfInterestLabels", poi.background.styleValue)
    // Density is written as a Double. readPointsOfInterest turns it back into an Int and clamps it
    // to 1..5.
    setImportProperty("basemap", "densityPointOfInterestLabels", poi.density.toDouble())
    // A set of modes is encoded as one string. An empty set becomes "none", the full set of
    // entries becomes "default", and a one-entry set becomes that entry's styleValue. Any other
    // subset fails the check with IllegalStateException. Properties this call wrote earlier (show,
    // color mode, background, density) stay applied.
    val fuelingStationValue = when (poi.fuelingStationModes) {
        emptySet<FuelingStationMode>() -> "none"
        FuelingStationMode.entries.toSet() -> "default"
        else -> {
            check(poi.fuelingStationModes.size == 1) { "Unsupported fuelingStationModes combination: ${poi.fuelingStationModes}" }
            poi.fuelingStationModes.first().styleValue
        }
    }
    setImportProperty("basemap", "fuelingStationModePointOfInterestLabels", fuelingStationValue)
    setImportColorOrDefault("colorPointOfInterestLabels", poi.color, configDefaults)
}

private fun Style.configureRoads(roads: Roads, configDefaults: Map<String, String>) {
    setImportProperty("basemap", "showRoadLabels", roads.showLabels)
    setImportColorOrDefault("colorRoadLabels", roads.color, configDefaults)
    setImportProperty("basemap", "showPedestrianRoads", roads.showPedestrianRoads)
    setImportColorOrDefault("colorMotorways", roads.colorMotorways, configDefaults)
    setImportColorOrDefault("colorTrunks", roads.colorTrunks, configDefaults)
    setImportColorOrDefault("colorRoads", roads.colorRoads, configDefaults)
}

private fun Style.configureTransit(transit: Transit) {
    setImportProperty("basemap", "showTransitLabels", transit.showLabels)
    setImportProperty("basemap", "showRoadsAndTransit", transit.showRoadsAndTransit)
}

private fun Style.configureLandmarks(landmarks: Landmarks) {
    setImportProperty("basemap", "showLandmarkIcons", landmarks.showIcons)
    setImportProperty("basemap", "showLandmarkIconLabels", landmarks.showIconLabels)
}

private fun Style.configureAdminBoundaries(boundaries: AdminBoundaries, configDefaults: Map<String, String>) {
    setImportProperty("basemap", "showAdminBoundaries", boundaries.show)
    setImportColorOrDefault("colorAdminBoundaries", boundaries.color, configDefaults)
}

private fun Style.configureThreeDimensional(threeDimensional: ThreeDimensional, configDefaults: Map<String, String>) {
    setImportProperty("basemap", "show3dObjects", threeDimensional.show)
    setImportProperty("basemap", "show3dBuildings", threeDimensional.showBuildings)
    setImportProperty("basemap", "show3dTrees", threeDimensional.showTrees)
    setImportProperty("basemap", "show3dLandmarks", threeDimensional.showLandmarks)
    setImportProperty("basemap", "show3dFacades", threeDimensional.showFacades)
    setImportColorOrDefault("colorBuildings", threeDimensional.colorBuildings, configDefaults)
    setImportColorOrDefault("colorBuildingHighlight", threeDimensional.colorBuildingHighlight, configDefaults)
    setImportColorOrDefault("colorBuildingSelect", threeDimensional.colorBuildingSelect, configDefaults)
}

private fun Style.configureNaturalFeatures(naturalFeatures: NaturalFeatures, configDefaults: Map<String, String>) {
    setImportColorOrDefault("colorWater", naturalFeatures.colorWater, configDefaults)
    setImportColorOrDefault("colorLand", naturalFeatures.colorLand, configDefaults)
    setImportColorOrDefault("colorGreenspace", naturalFeatures.colorGreenspace, configDefaults)
}

private fun Style.configureZoneColors(zones: ZoneColors, configDefaults: Map<String, String>) {
    setImportColorOrDefault("colorCommercial", zones.colorCommercial, configDefaults)
    setImportColorOrDefault("colorEducation", zones.colorEducation, configDefaults)
    setImportColorOrDefault("colorMedical", zones.colorMedical, configDefaults)
    setImportColorOrDefault("colorIndustrial", zones.colorIndustrial, configDefaults)
}

/**
 * A color in the model wins and is converted with toMapbox. Otherwise the configDefaults string
 * for the same key is written unchanged. If both are null, nothing is written and the style keeps
 * its current value for that key.
 */
private fun Style.setImportColorOrDefault(key: String, color: Int?, configDefaults: Map<String, String>) {
    (color?.toMapbox() ?: configDefaults[key])?.let { setImportProperty("basemap", key, it) }
}

/**
 * source is passed straight into the model and is not read from the style. Every other field is
 * resolved from the style first, then configDefaults, then a fallback.
 */
internal fun Style.readStandardBasemap(source: String, configDefaults: Map<String, String>): MapboxBasemapStandard {
    // Example: the style has theme "custom" and theme-data "X", so the result is "X". If theme is
    // "custom" but theme-data is missing from both the style and the defaults, the result is
    // "default". Any non-custom theme is returned unchanged.
    val theme = (getImportProperty("basemap", "theme") ?: configDefaults["theme"] ?: "default")
        .let { overrideTheme ->
            if (overrideTheme == "custom") getImportProperty("basemap", "theme-data") ?: configDefaults["theme-data"] ?: "default"
            else overrideTheme
        }
    // A missing or unrecognized preset falls through firstOrNull to LightPreset.CUSTOM.
    val lightPreset = getImportProperty("basemap", "lightPreset") ?: configDefaults["lightPreset"] ?: ""
    return MapboxBasemapStandard(
        source = source,
        theme = theme,
        lightPreset = LightPreset.entries.firstOrNull { it.styleValue == lightPreset } ?: LightPreset.CUSTOM,
        font = (getImportProperty("basemap", "font") ?: configDefaults["font"] ?: "Open Sans").let(::Font),
        placeLabels = readPlaceLabels(configDefaults),
        pointsOfInterest = readPointsOfInterest(configDefaults),
        roads = readRoads(configDefaults),
        transit = readTransit(configDefaults),
        landmarks = readLandmarks(configDefaults),
        adminBoundaries = readAdminBoundaries(configDefaults),
        threeDimensional = readThreeDimensional(configDefaults),
        naturalFeatures = readNaturalFeatures(configDefaults),
        zoneColors = readZoneColors(configDefaults)
    )
}

/**
 * For each boolean, the configDefaults string is turned into the fallback with String?.toBoolean.
 * That gives true only for "true" (case ignored), so a missing or other value falls back to false.
 */
private fun Style.readPlaceLabels(configDefaults: Map<String, String>) = PlaceLabels(
    show = getImportProperty("basemap", "showPlaceLabels", configDefaults["showPlaceLabels"].toBoolean()),
    color = readImportColor("colorPlaceLabels", configDefaults),
    highlightColor = readImportColor("colorPlaceLabelHighlight", configDefaults),
    selectColor = readImportColor("colorPlaceLabelSelect", configDefaults)
)

/**
 * The color mode and background are matched by styleValue. A value that is missing or unmatched
 * falls back to DEFAULT and CIRCLE.
 */
private fun Style.readPointsOfInterest(configDefaults: Map<String, String>): PointsOfInterest {
    val colorModeKey = getImportProperty("basemap", "colorModePointOfInterestLabels") ?: configDefaults["colorModePointOfInterestLabels"]
    val colorMode = PointOfInterestLabelColorMode.entries.firstOrNull { it.styleValue == colorModeKey } ?: PointOfInterestLabelColorMode.DEFAULT
    val backgroundKey = getImportProperty("basemap", "backgroundPointOfInterestLabels") ?: configDefaults["backgroundPointOfInterestLabels"]
    val background = PointOfInterestLabelBackground.entries.firstOrNull { it.styleValue == backgroundKey } ?: PointOfInterestLabelBackground.CIRCLE
    // Density defaults to 3.0 when configDefaults has no parseable number. toInt truncates the
    // value before clamping: 4.7 gives 4, 0.5 gives 0 and then 1, and 9.0 gives 5.
    val density = getImportProperty("basemap", "densityPointOfInterestLabels", configDefaults["densityPointOfInterestLabels"]?.toDoubleOrNull() ?: 3.0).toInt().coerceIn(1, 5)
    // When decoding fueling modes, a string that matches no entry's styleValue gives an empty set,
    // the same result as "none".
    return PointsOfInterest(
        show = getImportProperty("basemap", "showPointOfInterestLabels", configDefaults["showPointOfInterestLabels"].toBoolean()),
        colorMode = colorMode,
        background = background,
        density = density,
        fuelingStationModes = (getImportProperty("basemap", "fuelingStationModePointOfInterestLabels")
            ?: configDefaults["fuelingStationModePointOfInterestLabels"]
            ?: "default")
            .let { str ->
                // inverse of the mapping written in configurePointsOfInterest
                when (str) {
                    "none" -> setOf()
                    "default" -> FuelingStationMode.entries.toSet()
                    else -> FuelingStationMode.entries.filter { it.styleValue == str }.toSet()
                }
            },
        color = readImportColor("colorPointOfInterestLabels", configDefaults)
    )
}

/**
 * Every flag and color in this group follows the style-then-defaults order. Colors are null when
 * neither source has a value.
 */
private fun Style.readRoads(configDefaults: Map<String, String>) = Roads(
    showLabels = getImportProperty("basemap", "showRoadLabels", configDefaults["showRoadLabels"].toBoolean()),
    color = readImportColor("colorRoadLabels", configDefaults),
    showPedestrianRoads = getImportProperty("basemap", "showPedestrianRoads", configDefaults["showPedestrianRoads"].toBoolean()),
    colorMotorways = readImportColor("colorMotorways", configDefaults),
    colorTrunks = readImportColor("colorTrunks", configDefaults),
    colorRoads = readImportColor("colorRoads", configDefaults)
)

/**
 * Both flags fall back to configDefaults parsed with toBoolean, so a missing default reads as
 * false.
 */
private fun Style.readTransit(configDefaults: Map<String, String>) = Transit(
    showLabels = getImportProperty("basemap", "showTransitLabels", configDefaults["showTransitLabels"].toBoolean()),
    showRoadsAndTransit = getImportProperty("basemap", "showRoadsAndTransit", configDefaults["showRoadsAndTransit"].toBoolean())
)

/**
 * Same fallback as transit: the style value is used first, then the default parsed with toBoolean.
 */
private fun Style.readLandmarks(configDefaults: Map<String, String>) = Landmarks(
    showIcons = getImportProperty("basemap", "showLandmarkIcons", configDefaults["showLandmarkIcons"].toBoolean()),
    showIconLabels = getImportProperty("basemap", "showLandmarkIconLabels", configDefaults["showLandmarkIconLabels"].toBoolean())
)

/**
 * The show flag and the boundary color use the same keys that configureAdminBoundaries writes.
 */
private fun Style.readAdminBoundaries(configDefaults: Map<String, String>) = AdminBoundaries(
    show = getImportProperty("basemap", "showAdminBoundaries", configDefaults["showAdminBoundaries"].toBoolean()),
    color = readImportColor("colorAdminBoundaries", configDefaults)
)

/**
 * The five show flags are read separately, so show3dObjects does not change the building, tree,
 * landmark or facade flags in the model.
 */
private fun Style.readThreeDimensional(configDefaults: Map<String, String>) = ThreeDimensional(
    show = getImportProperty("basemap", "show3dObjects", configDefaults["show3dObjects"].toBoolean()),
    showBuildings = getImportProperty("basemap", "show3dBuildings", configDefaults["show3dBuildings"].toBoolean()),
    showTrees = getImportProperty("basemap", "show3dTrees", configDefaults["show3dTrees"].toBoolean()),
    showLandmarks = getImportProperty("basemap", "show3dLandmarks", configDefaults["show3dLandmarks"].toBoolean()),
    showFacades = getImportProperty("basemap", "show3dFacades", configDefaults["show3dFacades"].toBoolean()),
    colorBuildings = readImportColor("colorBuildings", configDefaults),
    colorBuildingHighlight = readImportColor("colorBuildingHighlight", configDefaults),
    colorBuildingSelect = readImportColor("colorBuildingSelect", configDefaults)
)

/**
 * These colors have no show flag. Each one is null when neither the style nor the defaults set it.
 */
private fun Style.readNaturalFeatures(configDefaults: Map<String, String>) = NaturalFeatures(
    colorWater = readImportColor("colorWater", configDefaults),
    colorLand = readImportColor("colorLand", configDefaults),
    colorGreenspace = readImportColor("colorGreenspace", configDefaults)
)

/**
 * These use the same four keys as configureZoneColors, so a model that was written can be read
 * back key by key.
 */
private fun Style.readZoneColors(configDefaults: Map<String, String>) = ZoneColors(
    colorCommercial = readImportColor("colorCommercial", configDefaults),
    colorEducation = readImportColor("colorEducation", configDefaults),
    colorMedical = readImportColor("colorMedical", configDefaults),
    colorIndustrial = readImportColor("colorIndustrial", configDefaults)
)

/**
 * The style value wins over configDefaults, and null means neither source has one. Reading back a
 * color written by setImportColorOrDefault depends on colorOfCssString accepting the string that
 * toMapbox produced.
 */
private fun Style.readImportColor(key: String, configDefaults: Map<String, String>): Int? =
    (getImportProperty("basemap", key) ?: configDefaults[key])?.let(::colorOfCssString)
