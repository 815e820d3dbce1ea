@file:JvmName("MapClickConfigurationKt")

package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.Context
import android.net.Uri

import com.google.gson.Gson
import com.elbedor.android.lib.FileHelper

import java.io.File
import java.io.FileReader
import java.io.InputStreamReader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val JSON_CONFIG_FILENAME = "tappable_layers.json"

/**
 * True if the config in the app's internal file folder was updated at least once.
 */
private var configUpdated = false
private var configUpdateRunning = false
private val configUpdateLock = Object()

/**
 * This loads whatever is currently available, either in filesDir or the packaged JSON file. The
 * file in filesDir is then replaced in the background by a downloaded one.
 */
fun loadMapClickConfiguration(context: Context): MapClickConfiguration {
    val configFile = File(context.filesDir, JSON_CONFIG_FILENAME)
    val jsonReader = if (configFile.exists()) {
        FileReader(configFile)
    } else {
        InputStreamReader(context.assets.open(JSON_CONFIG_FILENAME))
    }
    // Stays false after a failed download, so the next call retries; once a download succeeds,
    // later calls in this process only read the local file.
    val startUpdate = synchronized(configUpdateLock) {
        if (configUpdated || configUpdateRunning) false else { configUpdateRunning = true; true }
    }
    if (startUpdate) {
        CoroutineScope(Dispatchers.Default).launch {
            // Downloading into a separate temp file keeps a partial download from replacing the
            // readable config.
            val tmpFile = File(context.filesDir, "$JSON_CONFIG_FILENAME.tmp")
            try {
                FileHelper.downloadFile(
                    Uri.parse("https://download2.mapdata.example/$JSON_CONFIG_FILENAME"),
                    tmpFile,
                    null
                )

                // Delete and rename happen under the same lock as parsing, so a reader never sees
                // the file mid-swap.
                synchronized(configUpdateLock) {
                    configFile.delete()
                    tmpFile.renameTo(configFile)
                    configUpdated = true
                }
            } catch (ignored: Throwable) {
                // If the download fails, the local material is considered good enough.
            } finally {
                synchronized(configUpdateLock) { configUpdateRunning = false }
            }
        }
    }
    return synchronized(configUpdateLock) {  // Only required to prevent reading the file while it's overwritten.
        Gson().fromJson(jsonReader, MapClickConfiguration::class.java)
    }
}

/**
 * With no layer settings or unset values, the radius factor defaults to 1.0, exact name matching
 * to true, and categories stay null.
 */
val LayerSpecificSettings?.radiusFactor: Double
    get() = this?.radiusFactor ?: 1.0

val LayerSpecificSettings?.exactNameMatch: Boolean
    get() = this?.exactNameMatch ?: true

val LayerSpecificSettings?.categoryIds: List<String>?
    get() = this?.categoryIds
