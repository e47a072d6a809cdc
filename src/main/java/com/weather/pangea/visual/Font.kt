/*
 * Immutable font description made of an optional family, a weight and a style.
 */
package com.weather.pangea.visual

/**
 * Being a data class, two fonts with equal fields compare equal.
 */
data class Font(val family: String? = null, val weight: FontWeight = FontWeight.NORMAL, val style: FontStyle = FontStyle.NORMAL)
