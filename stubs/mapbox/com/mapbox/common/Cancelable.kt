// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.common

fun interface Cancelable {
    fun cancel()
}
