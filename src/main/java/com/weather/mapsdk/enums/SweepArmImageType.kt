/*
 * Each constant carries the drawable resource id of its arm image, exposed as resourceId for code
 * that loads the image.
 */
package com.weather.mapsdk.enums

import com.weather.mapsdk.R

/**
 * Images of the local radar sweeping arm.
 */
enum class SweepArmImageType(val resourceId: Int) {
    WHITE(R.drawable.local_radar_sweep_arm_white),
    BLUE(R.drawable.local_radar_sweep_arm_blue),
    PINK(R.drawable.local_radar_sweep_arm_pink)
}
