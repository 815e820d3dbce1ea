/*
 * Gives MapManager a guideMap property: the available map for the guide's bundled map id in
 * guide-app builds, and null otherwise.
 */
@file:JvmName("GuideMapKt")

package com.elbedor.android.lib.ui.helpers.mapbox

import com.elbedor.android.lib.ElbedorBuildConfig
import com.elbedor.android.lib.maps.MapManager
import com.elbedor.android.lib.maps.model.AvailableMap

val MapManager.guideMap: AvailableMap?
    get() = if (ElbedorBuildConfig.isGuideApp()) {
        getAvailableMap(ElbedorBuildConfig.getGuideBundledMapId())
    } else {
        null
    }
