package com.weather.pangea.layer

import com.weather.pangea.core.Disposable

/**
 * Shows a [Layer] through a map's rendering engine.
 */
interface LayerAdapter : Disposable
