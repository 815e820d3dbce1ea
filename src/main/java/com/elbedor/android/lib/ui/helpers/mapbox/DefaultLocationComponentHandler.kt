/*
 * Drives the map's user-location marker and a three-state camera lock, and keeps both in step with
 * the location engine and the guide map's coverage. setup activates the location component when
 * any location permission is granted, then registers the engine callback, the stale listener and
 * the camera tracking listener; teardown removes the tracking listener and the engine updates. The
 * locationLockMode setter is the hub: user toggles, engine fixes and SDK tracking changes all pass
 * through it, and it reports results through actions. A fix outside the guide map forces the lock
 * off and is reported as out of bounds.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener
import com.mapbox.mapboxsdk.location.engine.LocationEngineCallback
import com.mapbox.mapboxsdk.location.engine.LocationEngineResult
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.elbedor.android.lib.R
import com.elbedor.android.lib.ElbedorBuildConfig
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper
import com.elbedor.android.lib.maps.MapManager
import com.elbedor.android.lib.poi.GeoPoint
import com.elbedor.android.lib.ui.helpers.doIAmOnLocationRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
class DefaultLocationComponentHandler(
    private val context: Context,
    private val mapboxMap: MapboxMap,
    private val actions: LocationComponentHandler.LocationActions
) : LocationComponentHandler {

    private val mapManager = MapManager.getInstance()
    private var locationTrackingChangedListener: OnCameraTrackingChangedListener? = null
    private var style: Style? = null
    /**
     * Makes the doIAmOnLocationRequest call run at most once per handler, on the first successful
     * fix.
     */
    private var iAmOnLocationCallDone: Boolean = false

    private val locationCallback = object : LocationEngineCallback<LocationEngineResult> {

        // Runs on the main looper passed in setup, so it can touch the lock mode and the camera
        // directly.
        override fun onSuccess(result: LocationEngineResult?) {
            result?.lastLocation?.let { location ->
                if (locationLockMode != LocationLockMode.LOCATION_LOCK_OFF && !checkLocationAllowed(
                        location
                    )
                ) {
                    locationLockMode = LocationLockMode.LOCATION_LOCK_OFF
                }

                // The flag is set before launching, so fixes that arrive while the request is
                // running on Dispatchers.Default do not start a second one.
                if (!ElbedorBuildConfig.isGuideApp() && !iAmOnLocationCallDone) {
                    iAmOnLocationCallDone = true
                    CoroutineScope(Dispatchers.Default).launch {
                        doIAmOnLocationRequest(context, location)
                    }
                }

                // Writes only on a change, because the setter notifies actions on every
                // assignment.
                if (this@DefaultLocationComponentHandler.locationStale) {
                    this@DefaultLocationComponentHandler.locationStale = false
                }
            }
        }

        override fun onFailure(exception: Exception) {
            if (!locationStale) {
                locationStale = true
            }
        }

    }

    /**
     * With no guide map, every location is allowed; otherwise an uncovered location turns the lock
     * off and calls actions.locationOutOfBounds before returning false.
     */
    private fun checkLocationAllowed(location: Location): Boolean {
        val guideMap = mapManager.guideMap
        if (guideMap != null && !guideMap.covers(GeoPoint(location))) {
            locationLockMode = LocationLockMode.LOCATION_LOCK_OFF
            actions.locationOutOfBounds(location)

            return false
        }

        return true
    }

    /**
     * Starts as true until setup sees a last known location; the private setter forwards every
     * write to actions, even a repeated value.
     */
    override var locationStale: Boolean = true
        private set(value) {
            field = value
            this.actions.locationStale(value)
        }

    override var locationLockMode: LocationLockMode = LocationLockMode.LOCATION_LOCK_OFF
        set(value) {
            // This early return also ends the re-entrant OFF assignments made from
            // checkLocationAllowed and the tracking listener.
            if (field == value) {
                return
            }

            val locationComponent = mapboxMap.locationComponent
            // Before activation no mode change is stored, so toggling has no effect until setup
            // succeeds.
            if (!locationComponent.isLocationComponentActivated) {
                return

            }

            //check if we can be near the current location
            val lastLocation = locationComponent.lastKnownLocation
            val lastLocationLatLng = lastLocation?.let { LatLng(it) }
            // Turning a lock on while the last fix is outside the guide map sets the mode to OFF
            // instead.
            if (lastLocation != null &&
                value != LocationLockMode.LOCATION_LOCK_OFF &&
                !checkLocationAllowed(lastLocation)
            ) {
                locationLockMode = LocationLockMode.LOCATION_LOCK_OFF
                return
            }

            //calculate animation time based on distance to current location
            val distance = lastLocationLatLng?.distanceTo(
                mapboxMap.projection.visibleRegion.latLngBounds.center
            ) ?: 0.0
            // Duration in ms is 2000·(1−e^(−d/10000)) for distance d in metres, approaching 2 s: 1
            // km gives about 190 ms and 10 km about 1264 ms; below about 513 m it is 100 or less,
            // and the mode is applied without a fly-to.
            val animationDuration = (2.0 * 1000 * (1 - Math.exp(-distance / 10.0 / 1000))).toInt()

            // field is left unchanged here; onFinish sets the mode again after the flight, and
            // because the camera is then near the fix, that call takes the else branch.
            if (lastLocationLatLng != null
                && value != LocationLockMode.LOCATION_LOCK_OFF
                && animationDuration > 100
            ) {
                var cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    lastLocationLatLng,
                    16.0
                )
                // Wraps the update so the camera also ends facing north, which matches the bearing
                // reset in the else branch.
                if (field == LocationLockMode.LOCATION_LOCK_ROTATION) {
                    //reset the bearing to north while moving to the location
                    val targetUpdate = cameraUpdate
                    cameraUpdate = CameraUpdate { map ->
                        CameraPosition.Builder(targetUpdate.getCameraPosition(map))
                            .bearing(0.0)
                            .build()
                    }
                }
                mapboxMap.animateCamera(cameraUpdate, animationDuration,
                    object : MapboxMap.CancelableCallback {

                        // Set by a cancel, so a cancelled flight never applies the mode, and
                        // onFinish applies it at most once.
                        private var finished = false

                        override fun onFinish() {
                            if (!finished) {
                                locationLockMode = value
                                finished = true
                            }
                        }

                        override fun onCancel() {
                            finished = true
                        }

                    })

            } else {
                if (field == LocationLockMode.LOCATION_LOCK_ROTATION) {
                    mapboxMap.animateCamera(CameraUpdateFactory.bearingTo(0.0))
                }
                // field is set before cameraMode, so if changing the camera mode fires the
                // tracking listener, the mapped mode equals field and the setter returns early.
                field = value
                val cameraMode = when (value) {
                    LocationLockMode.LOCATION_LOCK_OFF -> CameraMode.NONE
                    LocationLockMode.LOCATION_LOCK_LOCATION -> CameraMode.TRACKING
                    LocationLockMode.LOCATION_LOCK_ROTATION -> CameraMode.TRACKING_COMPASS
                }
                locationComponent.cameraMode = cameraMode
                actions.locationLockModeChanged(value)
            }
        }

    /**
     * Cycles OFF → LOCATION → ROTATION → OFF and returns the mode from before the toggle. If setup
     * ran earlier without permission, it retries activation with the stored style. After a long
     * fly-to, the new mode is applied only when the flight finishes.
     */
    override fun toggleLocationLock(): LocationLockMode {
        style?.let { if (!mapboxMap.locationComponent.isLocationComponentActivated) {
            setup(it)
        }}
        val mode = locationLockMode
        if (mapboxMap.locationComponent.isLocationComponentActivated) {
            locationLockMode = when (locationLockMode) {
                LocationLockMode.LOCATION_LOCK_OFF -> LocationLockMode.LOCATION_LOCK_LOCATION
                LocationLockMode.LOCATION_LOCK_LOCATION -> LocationLockMode.LOCATION_LOCK_ROTATION
                LocationLockMode.LOCATION_LOCK_ROTATION -> LocationLockMode.LOCATION_LOCK_OFF
            }
        }
        return mode
    }

    override fun setup(style: Style) {
        // Kept so toggleLocationLock can activate the component later, once permission has been
        // granted.
        this.style = style
        if (RuntimePermissionHelper.anyLocationPermissionGranted(context)) {
            val locationComponent = mapboxMap.locationComponent
            val options = LocationComponentActivationOptions.builder(context, style)
                .locationComponentOptions(
                    LocationComponentOptions.builder(context)
                        .foregroundTintColor(context.getColor(R.color.elbedor_turquoise))
                        .bearingTintColor(context.getColor(R.color.elbedor_turquoise))
                        .accuracyColor(context.getColor(R.color.elbedor_light_turquoise))
                        .build()
                )
                .build()
            locationComponent.activateLocationComponent(options)

            // Stale until a fix exists.
            locationStale = locationComponent.lastKnownLocation == null
            @Suppress("DEPRECATION")
            locationComponent.locationEngine?.requestLocationUpdates(
                locationComponent.locationEngineRequest, locationCallback, Looper.getMainLooper()
            )
            // The component's own stale detection also feeds locationStale and, through it,
            // actions.
            locationComponent.addOnLocationStaleListener { newStaleState -> locationStale = newStaleState }

            locationComponent.isLocationComponentEnabled = true
            locationComponent.renderMode = RenderMode.COMPASS

            val trackingChangedListener = object : OnCameraTrackingChangedListener {

                override fun onCameraTrackingChanged(currentMode: Int) {
                    // Carries SDK-side tracking changes, such as tracking dismissed by a map
                    // gesture, into the lock mode; unknown modes map to OFF.
                    locationLockMode = when (currentMode) {
                        CameraMode.NONE -> LocationLockMode.LOCATION_LOCK_OFF
                        CameraMode.TRACKING -> LocationLockMode.LOCATION_LOCK_LOCATION
                        CameraMode.TRACKING_COMPASS -> LocationLockMode.LOCATION_LOCK_ROTATION
                        else -> LocationLockMode.LOCATION_LOCK_OFF
                    }

                }

                override fun onCameraTrackingDismissed() {
                    //nothing to do here
                }

            }
            locationComponent.addOnCameraTrackingChangedListener(trackingChangedListener)
            locationTrackingChangedListener = trackingChangedListener

        } else {
            // Without permission the component stays inactive, so the lock mode cannot change from
            // OFF.
            locationStale = true
        }

    }

    override fun teardown() {
        if (RuntimePermissionHelper.anyLocationPermissionGranted(context)) {
            val locationComponent = mapboxMap.locationComponent
            locationTrackingChangedListener?.let { locationComponent.removeOnCameraTrackingChangedListener(it) }
            if (locationComponent.isLocationComponentActivated) {
                locationComponent.locationEngine?.removeLocationUpdates(locationCallback)
            }
        }
    }

}
