// Stand-in for the Mapbox renderer: only the members the project calls.
package com.mapbox.common

import com.mapbox.bindgen.Value

object MapboxOptions {
    var accessToken: String? = null
}

enum class SettingsServiceStorageType { PERSISTENT, NON_PERSISTENT }

/**
 * PERSISTENT values live only in memory here, unlike the library, which keeps them across runs.
 */
class SettingsService internal constructor() {
    private val values = HashMap<String, Value>()

    fun set(key: String, value: Value) {
        values[key] = value
    }

    fun get(key: String): Value? = values[key]
}

object SettingsServiceFactory {
    private val services = HashMap<SettingsServiceStorageType, SettingsService>()

    fun getInstance(storageType: SettingsServiceStorageType) = services.getOrPut(storageType, ::SettingsService)
}
