/*
 * Sends tracking events to the Facebook app events logger. Each attribute is copied into a Bundle
 * under a setter chosen by its runtime type.
 */
package com.elbedor.android.lib.common.tracking

import android.os.Bundle

import com.facebook.appevents.AppEventsLogger
import com.elbedor.android.lib.CityMaps2GoApplication

class FacebookEventSink: EventSink {
    /**
     * Created on first use, so the application instance is read only when the first event is
     * tracked.
     */
    private val logger by lazy { AppEventsLogger.newLogger(CityMaps2GoApplication.get()) }

    override fun trackEvent(eventName: String, ltv: Long, attributes: Map<String, Any>, stringAttributes: Map<String, String>) {
        logger.logEvent(eventName, Bundle().also {
            // Values of any other type are stored as the same-named entry of stringAttributes,
            // which is null when that map lacks the name.
            attributes.forEach { (name, value) ->
                when(value) {
                    is String -> it.putString(name, value)
                    is Long -> it.putLong(name, value)
                    is Int -> it.putInt(name, value)
                    is Short -> it.putShort(name, value)
                    is Byte -> it.putByte(name, value)
                    is Double -> it.putDouble(name, value)
                    is Float -> it.putFloat(name, value)
                    else -> it.putString(name, stringAttributes[name])
                }
            }
        })
    }
}
