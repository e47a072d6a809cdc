package com.weather.pangea.source.raster

import com.weather.pangea.data.DataTime

/**
 * Chooses which times of a sequence a source offers.
 */
typealias SequenceFilter = (List<DataTime>) -> List<DataTime>
