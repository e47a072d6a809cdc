package com.weather.pangea.core

/**
 * A simple enableable object.
 */
public class SimpleEnableable(
    initialEnabledState: Boolean = true
) {
    /**
     * One source backs isEnabled, and both the enabled and disabled streams are derived from it on
     * each access.
     */
    private val enabledSource = createEventSource<Boolean>()

    /**
     * The current enabled state.
     */
    public var isEnabled: Boolean by event(enabledSource, initialEnabledState)

    /**
     * Notified when the object becomes enabled.
     */
    public val enabled: EventSource<Unit>
        get() = enabledSource.becameTrue()

    /**
     * Notified when the object becomes disabled.
     */
    public val disabled: EventSource<Unit>
        get() = enabledSource.becameFalse()

    /**
     * Marks that this enableable object will not be enabled or disabled again.
     */
    public fun complete() {
        // Completing the shared source ends both derived streams.
        enabledSource.complete()
    }
}
