package com.weather.mapsdk.props

import com.weather.mapsdk.enums.TWCLogLevel

/**
 * Options an app registers with the SDK.
 */
class MapSdkOptions(val logLevel: TWCLogLevel)
