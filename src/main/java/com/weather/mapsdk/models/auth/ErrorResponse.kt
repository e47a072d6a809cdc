package com.weather.mapsdk.models.auth

import com.google.gson.annotations.SerializedName

/**
 * Error body of the features configuration service.
 */
data class ErrorResponse(
    @SerializedName("error")
    val error: String? = null
)
