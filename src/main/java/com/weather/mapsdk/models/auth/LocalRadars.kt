package com.weather.mapsdk.models.auth

/**
 * An entry of local_radars in the Gen2 settings; nothing reads its fields.
 */
class LocalRadars
