/*
 * Uses double-checked locking on a volatile field, so creator runs once. The arguments of any
 * later call are ignored.
 */
package com.weather.mapsdk.utils

/**
 * Holds one instance per process, made from the first argument given.
 */
open class SingletonHolder<T, A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator(arg).also { instance = it }
    }
}
