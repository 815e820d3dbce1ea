/*
 * Reads the Play install referrer and uses it to open or store a deep link into the app.
 * getInstallReferrer returns at once when preferences already mark the referrer as fetched.
 * Otherwise it connects an InstallReferrerClient, and only an OK setup response parses the
 * referrer string. That parsing collects UTM and adjust_reftag values, with a fallback into a
 * nested referrer parameter. A decoded utm_content becomes a VIEW intent limited to this app's
 * package, which is started at once or saved as a deferred deep link.
 */
package com.elbedor.android.lib.common.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.elbedor.android.lib.CityMaps2GoApplication
import com.elbedor.android.lib.Logger
import com.elbedor.android.lib.ElbedorBuildConfig
import com.elbedor.android.lib.common.helpers.PreferenceHelper

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

fun getInstallReferrer(context: Context) {
    val preferenceHelper = PreferenceHelper.getInstance(context)

    // The flag is set only at the end of the OK path, so a failed or unsupported setup leads to
    // another attempt on a later call.
    if (preferenceHelper.isInstallReferrerFetched) {
        return
    }

    // apply makes installReferrer and endConnection inside the listener refer to this client.
    InstallReferrerClient.newBuilder(context).build().apply {
        startConnection(object: InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        Logger.i("getInstallReferrer()", "onInstallReferrerSetupFinished(InstallReferrerResponse.OK)")

                        // Read only after an OK response; the details hold the raw referrer string
                        // and timestamps in seconds.
                        val installReferrerResponse = installReferrer
                        val referrerUrl: String = installReferrerResponse.installReferrer
                        val referrerClickTime: Long = installReferrerResponse.referrerClickTimestampSeconds
                        val appInstallTime: Long = installReferrerResponse.installBeginTimestampSeconds
                        val instantExperienceLaunched: Boolean = installReferrerResponse.googlePlayInstantParam

                        Logger.i("getInstallReferrer()", "onInstallReferrerSetupFinished(InstallReferrerResponse.OK): \n" +
                                "referrerUrl=$referrerUrl, \n" +
                                "referrerClickTime=$referrerClickTime, \n" +
                                "appInstallTime=$appInstallTime, \n" +
                                "instantExperienceLaunched=$instantExperienceLaunched")

                        // Parameters missing from the referrer URL are looked up in its nested
                        // "referrer" parameter, first as is and then URL-decoded.
                        val referrerUrlQuery = Uri.parse("?$referrerUrl").let { referrerUrlQueryPartialUri ->
                            var utmSource = referrerUrlQueryPartialUri.getQueryParameter(UTM_SOURCE)
                            // The referrer is parsed with a leading '?' so Uri treats the bare
                            // string as a query. For example,
                            // "utm_source=play&referrer=utm_medium%3Dcpc" yields utm_source "play"
                            // and an already decoded referrer "utm_medium=cpc".
                            var utmMedium = referrerUrlQueryPartialUri.getQueryParameter(UTM_MEDIUM)
                            var utmTerm = referrerUrlQueryPartialUri.getQueryParameter(UTM_TERM)
                            var utmContent = referrerUrlQueryPartialUri.getQueryParameter(UTM_CONTENT)
                            var utmCampaign = referrerUrlQueryPartialUri.getQueryParameter(UTM_CAMPAIGN)
                            var adjustReftag = referrerUrlQueryPartialUri.getQueryParameter(ADJUST_REFTAG)
                            val referrer = referrerUrlQueryPartialUri.getQueryParameter(REFERRER)

                            // The nested lookup runs only when a referrer parameter exists, and it
                            // fills only values still null after the top level, so top-level
                            // values always win.
                            if (referrer != null) {
                                Uri.parse("?$referrer").let { referrerPartialUri ->
                                    if (utmSource == null) {
                                        utmSource = referrerPartialUri.getQueryParameter(UTM_SOURCE)
                                    }
                                    if (utmMedium == null) {
                                        utmMedium = referrerPartialUri.getQueryParameter(UTM_MEDIUM)
                                    }
                                    if (utmTerm == null) {
                                        utmTerm = referrerPartialUri.getQueryParameter(UTM_TERM)
                                    }
                                    if (utmContent == null) {
                                        utmContent = referrerPartialUri.getQueryParameter(UTM_CONTENT)
                                    }
                                    if (utmCampaign == null) {
                                        utmCampaign = referrerPartialUri.getQueryParameter(UTM_CAMPAIGN)
                                    }
                                    if (adjustReftag == null) {
                                        adjustReftag = referrerPartialUri.getQueryParameter(ADJUST_REFTAG)
                                    }

                                    // A second decode covers a nested referrer that was encoded
                                    // twice. From "referrer=utm_medium%253Dcpc", getQueryParameter
                                    // yields "utm_medium%3Dcpc", which has no utm_medium key until
                                    // URLDecoder turns it into "utm_medium=cpc".
                                    try {
                                        URLDecoder.decode(referrer, "UTF-8").let { referrerDecoded ->
                                            Uri.parse("?$referrerDecoded").let { referrerDecodedPartialUri ->
                                                if (utmSource == null) {
                                                    utmSource = referrerDecodedPartialUri.getQueryParameter(UTM_SOURCE)
                                                }
                                                if (utmMedium == null) {
                                                    utmMedium = referrerDecodedPartialUri.getQueryParameter(UTM_MEDIUM)
                                                }
                                                if (utmTerm == null) {
                                                    utmTerm = referrerDecodedPartialUri.getQueryParameter(UTM_TERM)
                                                }
                                                if (utmContent == null) {
                                                    utmContent = referrerDecodedPartialUri.getQueryParameter(UTM_CONTENT)
                                                }
                                                if (utmCampaign == null) {
                                                    utmCampaign = referrerDecodedPartialUri.getQueryParameter(UTM_CAMPAIGN)
                                                }
                                                if (adjustReftag == null) {
                                                    adjustReftag = referrerDecodedPartialUri.getQueryParameter(ADJUST_REFTAG)
                                                }
                                            }
                                        }
                                    } catch (e: UnsupportedEncodingException) {
                                        Logger.e("getInstallReferrer()", "Could not URLDecode referrer", e)
                                    } catch (e: IllegalArgumentException) {
                                        // A malformed escape, such as a trailing '%', throws here.
                                        // Only the decoded pass is lost; values found by earlier
                                        // passes are kept.
                                        Logger.e("getInstallReferrer()", "Could not URLDecode referrer", e)
                                    }
                                }
                            }

                            // A local anonymous object carries the six results out of the let
                            // block. Its properties stay reachable through the inferred type of
                            // referrerUrlQuery and hold the final values of the vars above.
                            object {
                                val utmSource = utmSource
                                val utmMedium = utmMedium
                                val utmTerm = utmTerm
                                val utmContent = utmContent
                                val utmCampaign = utmCampaign
                                val adjustReftag = adjustReftag
                            }
                        }

                        Logger.i("getInstallReferrer()", "Extracted parameters: " +
                                "utm_source='${referrerUrlQuery.utmSource}', " +
                                "utm_medium='${referrerUrlQuery.utmMedium}', " +
                                "utm_term='${referrerUrlQuery.utmTerm}', " +
                                "utm_content='${referrerUrlQuery.utmContent}', " +
                                "utm_campaign='${referrerUrlQuery.utmCampaign}', " +
                                "adjust_reftag='${referrerUrlQuery.adjustReftag}'")

                        // utm_content carries a deep link into the app
                        referrerUrlQuery.utmContent?.let { utmContent ->
                            try {
                                // utm_content is decoded once more beyond getQueryParameter's own
                                // decoding, so a deep link escaped inside the campaign URL becomes
                                // a parseable URI.
                                URLDecoder.decode(utmContent, "UTF-8").let { utmContentDecoded ->
                                    val deepLinkUri = Uri.parse(utmContentDecoded)

                                    val intent = Intent(Intent.ACTION_VIEW, deepLinkUri)
                                    // With the package set, queryIntentActivities finds only this
                                    // app's activities, so a link that no activity here handles is
                                    // dropped.
                                    intent.setPackage(ElbedorBuildConfig.getApplicationId())
                                    context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).let {
                                        // When no activity matches, the link is neither started
                                        // nor saved, yet the referrer is still marked fetched
                                        // below.
                                        if (it.size > 0) {
                                            // A positive appUsageActivityCount starts the link at
                                            // once from the given context. At zero, the URI is
                                            // stored through setDeferredDeepLinkUri instead.
                                            if (CityMaps2GoApplication.get().appUsageActivityCount > 0) {
                                                context.startActivity(intent)
                                            } else {
                                                preferenceHelper.setDeferredDeepLinkUri(deepLinkUri)
                                            }
                                        }
                                    }
                                }
                            } catch (e: UnsupportedEncodingException) {
                                Logger.e("getInstallReferrer()", "Could not URLDecode utm_content", e)
                            } catch (e: IllegalArgumentException) {
                                Logger.e("getInstallReferrer()", "Could not URLDecode utm_content", e)
                            }
                        }

                        // Reached on every OK response, whether or not a deep link was found, so
                        // the referrer is handled at most once after a successful read.
                        preferenceHelper.setInstallReferrerFetched()
                    }
                    // This response and SERVICE_UNAVAILABLE are only logged; any other code falls
                    // through the when with no action, and none of them sets the fetched flag.
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        Logger.w("getInstallReferrer()", "onInstallReferrerSetupFinished(InstallReferrerResponse.FEATURE_NOT_SUPPORTED)")
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        Logger.w("getInstallReferrer()", "onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE)")
                    }
                }

                // Runs after every setup response, so the connection is closed whether the
                // referrer was read or setup failed.
                endConnection()
            }

            // Only logged: no reconnect is attempted here, and the fetched flag stays unset unless
            // an OK response was already handled.
            override fun onInstallReferrerServiceDisconnected() {
                Logger.i("getInstallReferrer()", "onInstallReferrerServiceDisconnected()")
            }
        })
    }
}

/**
 * Parameter names looked up at the top level of the referrer and again in its nested referrer
 * value.
 */
private const val UTM_SOURCE = "utm_source"
private const val UTM_MEDIUM = "utm_medium"
private const val UTM_TERM = "utm_term"
private const val UTM_CONTENT = "utm_content"
private const val UTM_CAMPAIGN = "utm_campaign"
private const val ADJUST_REFTAG = "adjust_reftag"
/**
 * The parameter whose value is itself parsed as a query string, first as returned and then
 * URL-decoded once more.
 */
private const val REFERRER = "referrer"
