// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.maps.extension.style.utils

import com.mapbox.bindgen.Value
import com.mapbox.maps.StylePropertyValue

/**
 * Only Double gets a numeric conversion here; every other type is a bare cast, unlike the SDK's
 * fuller conversion.
 */
inline fun <reified T> Value.unwrapToTyped(): T =
    (if (T::class == Double::class) (contents as Number).toDouble() else contents) as T

inline fun <reified T> StylePropertyValue.unwrap(): T = value.unwrapToTyped()
