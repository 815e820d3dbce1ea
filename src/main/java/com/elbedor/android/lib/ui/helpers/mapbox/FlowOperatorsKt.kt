/*
 * Spaces a flow's elements at least 1000/elementsPerSecond ms apart by delaying each one until its
 * slot; elementsPerSecond must be positive.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

suspend inline fun <T> Flow<T>.rateLimit(elementsPerSecond: Long): Flow<T> {
    val iterationMs = 1000L / elementsPerSecond
    var lastCollection = 0L
    return flow {
        this@rateLimit.collect {
            val currentTime = System.currentTimeMillis()
            val timeElapsed = currentTime - lastCollection
            val timeDiff = iterationMs - timeElapsed
            // Records the slot this element is emitted in: at 4 per second (250 ms), an element
            // 100 ms after the last slot waits 150 ms.
            lastCollection = currentTime + timeDiff.coerceAtLeast(0L)
            if (timeDiff > 0L) {
                delay(timeDiff)
            }
            emit(it)
        }
    }
}
