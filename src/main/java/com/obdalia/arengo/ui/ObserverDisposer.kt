package com.obdalia.arengo.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Removes the lifecycle observer when the effect leaves composition.
internal class ObserverDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Must receive the same owner and observer instance that were registered, or the observer
     * stays attached.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
