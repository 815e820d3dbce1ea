/*
 * Collects app usage events and user properties and forwards them to analytics sinks and to
 * Firebase Analytics and Crashlytics. Callers tag events through a singleton; each call is wrapped
 * in a Runnable and handed to defer, which holds it in a queue until trackingInitialized has run,
 * then sends it to a single-thread executor. On that thread the event gets default attributes, a
 * stringified copy is built, and the event goes to each sink whose flag bit is set in the caller's
 * mask. User properties such as app type, cohort, saves, maps and user id are set once in init and
 * refreshed by local broadcasts and content observers. Whether tracking is enabled comes from a
 * stored opt-out user property and gates both deferred calls and the run of each event.
 */
package com.elbedor.android.lib.common.tracking

import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.util.Pair
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.elbedor.android.lib.CityMaps2GoApplication
import com.elbedor.android.lib.Logger
import com.elbedor.android.lib.ElbedorBuildConfig
import com.elbedor.android.lib.ElbedorRuntimeHelper
import com.elbedor.android.lib.common.helpers.DeviceHelper
import com.elbedor.android.lib.common.helpers.PreferenceHelper
import com.elbedor.android.lib.common.helpers.TrackingHelper
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory
import com.elbedor.android.lib.common.iap.ElbedorProduct
import com.elbedor.android.lib.common.userproperties.UserPropertyManager
import com.elbedor.android.lib.hub.ElbedorHub
import com.elbedor.android.lib.hub.database.HubContract
import com.elbedor.android.lib.hub.entities.HubList
import com.elbedor.android.lib.hub.entities.HubUser
import com.elbedor.android.lib.hub.entities.HubUserProperty
import com.elbedor.android.lib.maps.MapManager
import com.elbedor.android.lib.poi.entities.PlaceFactory
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Queue
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so the only instance comes from the lazy instance property in the
 * companion object. The sinks are created there, but nothing is tracked until trackingInitialized
 * sets up the content resolver and the executor.
 */
class TrackingManager private constructor() {
    /**
     * Read on the tracking thread when each event runs and under the lock in defer, so flipping it
     * also affects events that are already queued but have not run yet.
     */
    private var isEnabled = false
    /**
     * Set to true only inside the drain task submitted by trackingInitialized, under the instance
     * lock, so defer can tell whether to queue a call or submit it.
     */
    private var isInitialized: Boolean = false

    /**
     * Single worker thread created in trackingInitialized; it stays null before that, which is why
     * defer only submits once isInitialized is true.
     */
    private var trackingExecutor: ExecutorService? = null
    /**
     * Holds calls made before initialization; it is read and cleared only while holding the
     * instance lock.
     */
    private val runnableQueue: Queue<Runnable> = LinkedList()

    /**
     * Filled once in init and merged into every event by addDefaultAttributes, where attributes
     * passed by the caller take precedence.
     */
    private val defaultEventAttributes = mutableMapOf<String, Any?>()

    /**
     * Each pair holds a flag bit and a sink; an event reaches a sink only when the caller's mask
     * has that bit set. The set is a HashSet, so sinks are visited in no fixed order.
     */
    private val sinks = HashSet<Pair<Int, EventSink>>()
    /**
     * Set at the start of trackingInitialized; init and the attribute queries dereference it, so
     * they must not run before it is assigned.
     */
    private var contentResolver: ContentResolver? = null

    init {
        val app = CityMaps2GoApplication.get()

        // Flag values 1, 2 and 4 are distinct single bits, so one mask can select any combination
        // of the three sinks.
        sinks.add(Pair(FLAG_SINK_HUB, HubEventSink(app)))
        sinks.add(Pair(FLAG_SINK_FIREBASE, FirebaseEventSink()))
        sinks.add(Pair(FLAG_SING_FACEBOOK, FacebookEventSink()))
    }

    /**
     * Reports the cached flag, not the stored property; isUsageTrackingEnabled reads the property
     * itself.
     */
    fun isEnabled(): Boolean {
        return isEnabled
    }

    /**
     * Keeps the local flag and Firebase Analytics collection in step, so disabling tracking also
     * stops Firebase collecting on its own.
     */
    private fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
        FirebaseHelper.setAnalyticsCollectionEnabled(isEnabled)
    }

    /**
     * Called from init, so these values are taken once at startup and are not refreshed when the
     * preferences change later.
     */
    private fun initDefaultEventAttributes(preferenceHelper: PreferenceHelper) {
        defaultEventAttributes["app_name"] = ElbedorBuildConfig.getApplicationId()
        defaultEventAttributes["num_of_app_starts"] = preferenceHelper.numAppstarts
        defaultEventAttributes["Google_ad_id"] = preferenceHelper.googleAdId
        defaultEventAttributes["build_number"] = ElbedorBuildConfig.getVersionCode()
    }

    /**
     * Turns the first app start timestamp into a month bucket, so users who first started the app
     * in the same month share a cohort value.
     */
    private fun initCustomDimensionCohort(preferenceHelper: PreferenceHelper) {
        val sdf = SimpleDateFormat("yyyy-MM", Locale.US)

        // Date takes epoch milliseconds, and SimpleDateFormat uses the device's default time zone;
        // a first start in the third month of a year formats as the four-digit year followed by
        // "-03".
        val firstAppLaunchDate = sdf.format(Date(preferenceHelper.firstAppstart))

        FirebaseHelper.setUserProperty("Cohort", firstAppLaunchDate)
    }

    /**
     * Sets three user properties from the build type and the unlocked products; PREMIUM is checked
     * before PRO, so a premium user always reports has_pro as YES as well.
     */
    private fun initCustomDimensionAppType(userPropertyManager: UserPropertyManager) {
        val firebaseDimensionValueAppType: String?
        val hasPro: String?
        val hasPremium: String

        // A guide build reports NO for both flags whatever products are unlocked.
        if (ElbedorBuildConfig.isGuideApp()) {
            hasPro = "NO"
            hasPremium = "NO"
            firebaseDimensionValueAppType = "Guide"
        } else {
            if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                hasPro = "YES"
                hasPremium = "YES"
                firebaseDimensionValueAppType = "CMTG_premium"
            } else if (ElbedorProduct.PRO.isUnlocked(userPropertyManager)) {
                hasPro = "YES"
                hasPremium = "NO"
                firebaseDimensionValueAppType = "CMTG_unlocked"
            } else {
                hasPro = "NO"
                hasPremium = "NO"
                firebaseDimensionValueAppType = "CMTG_locked"
            }
        }

        FirebaseHelper.setUserProperty("App_Type", firebaseDimensionValueAppType)
        FirebaseHelper.setUserProperty("has_pro", hasPro)
        FirebaseHelper.setUserProperty("has_premium", hasPremium)
    }

    /**
     * Builds a finer app type from the review store, the build's factory product and the unlocked
     * products. For example, a play build whose factory product is BASE and where only PRO is
     * unlocked yields "CMTG_Play_Lite_unlocked".
     */
    private fun initCustomDimensionDetailedAppType(userPropertyManager: UserPropertyManager) {
        // Only the four store names matched below produce a value; any other store leads to null
        // and the property is not written.
        val reviewStore = ElbedorBuildConfig.getReviewStore()
        val appTypeDetailed: String?

        appTypeDetailed = when (reviewStore) {
            "amazon" -> {
                // detailed app type for amazon factories
                if (ElbedorBuildConfig.isGuideApp()) {
                    "CMTG_Amazon_Guide"
                } else {
                    // Within BASE builds the premium check runs first, so a user with both
                    // products unlocked is reported as premium rather than unlocked.
                    when (ElbedorBuildConfig.getFactoryProduct()) {
                        ElbedorProduct.BASE -> {
                            if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Amazon_Lite_premium"
                            } else if (ElbedorProduct.PRO.isUnlocked(userPropertyManager)) {
                                "CMTG_Amazon_Lite_unlocked"
                            } else {
                                "CMTG_Amazon_Lite_stock"
                            }
                        }
                        ElbedorProduct.PRO -> {
                            if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Amazon_Pro_premium"
                            } else {
                                "CMTG_Amazon_Pro"
                            }
                        }
                        ElbedorProduct.PREMIUM -> "CMTG_Amazon_ProjectX"
                    }
                }
            }

            "play" -> {
                // detailed app type for google factories
                if (ElbedorBuildConfig.isGuideApp()) {
                    "CMTG_Play_Guide"
                } else {
                    when (ElbedorBuildConfig.getFactoryProduct()) {
                        ElbedorProduct.BASE -> {
                            if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Play_Lite_premium"
                            } else if (ElbedorProduct.PRO.isUnlocked(userPropertyManager)) {
                                "CMTG_Play_Lite_unlocked"
                            } else {
                                "CMTG_Play_Lite_stock"
                            }
                        }
                        ElbedorProduct.PRO -> {
                            if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Play_Pro_premium"
                            } else {
                                "CMTG_Play_Pro"
                            }
                        }

                        ElbedorProduct.PREMIUM -> "CMTG_Play_Premium"
                    }
                }
            }

            "huawei" -> {
                // detailed app type for huawei factories
                if (ElbedorBuildConfig.isGuideApp()) {
                    "CMTG_Huawei_Guide"
                } else {
                    when (ElbedorBuildConfig.getFactoryProduct()) {
                        ElbedorProduct.BASE -> {
                            if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Huawei_Lite_premium"
                            } else if (ElbedorProduct.PRO.isUnlocked(userPropertyManager)) {
                                "CMTG_Huawei_Lite_unlocked"
                            } else {
                                "CMTG_Huawei_Lite_stock"
                            }
                        }

                        ElbedorProduct.PRO -> {
                            if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Huawei_Pro_premium"
                            } else {
                                "CMTG_Huawei_Pro"
                            }
                        }

                        ElbedorProduct.PREMIUM -> "CMTG_Huawei_Premium"
                    }
                }
            }

            "samsung" -> {
                // detailed app type for samsung factories
                if (ElbedorBuildConfig.isGuideApp()) {
                    "CMTG_Samsung_Guide"
                } else {
                    when (ElbedorBuildConfig.getFactoryProduct()) {
                        ElbedorProduct.BASE -> {
                            if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Samsung_Lite_premium"
                            } else if (ElbedorProduct.PRO.isUnlocked(userPropertyManager)) {
                                "CMTG_Samsung_Lite_unlocked"
                            } else {
                                "CMTG_Samsung_Lite_stock"
                            }
                        }
                        ElbedorProduct.PRO -> {
                            if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Samsung_Pro_premium"
                            } else {
                                "CMTG_Samsung_Pro"
                            }
                        }
                        ElbedorProduct.PREMIUM -> "CMTG_Samsung_Premium"
                    }
                }
            }

            else -> null
        }

        // set user property
        if (appTypeDetailed != null) {
            // When the store is not recognised, nothing is written here, so a value set earlier
            // remains in Firebase.
            FirebaseHelper.setUserProperty("App_Type_Detailed", appTypeDetailed)
        }

    }

    /**
     * Called at start and again each time the observed list places content changes, so the
     * property follows the number of saved places.
     */
    private fun initCustomDimensionNumberOfSaves() {
        FirebaseHelper.setUserProperty(
            "Number_Of_Saves",
            TrackingHelper.getGlobalSaveCountString(this.contentResolver)
        )
    }

    /**
     * Reports the downloaded maps as one comma-joined string of map ids and as a count in
     * Crashlytics; it is refreshed on the uiDisplayableMapsChanged broadcast.
     */
    private fun initUserProfileUIDisplayableMaps() {
        val mapManager = MapManager.getInstance()
        val uiDisplayableMaps = mapManager.uiDisplayableDownloadedMaps

        val builder = StringBuilder()
        for (map in uiDisplayableMaps) {
            // The comma goes before every id except the first, so maps with ids A and B give "A,B"
            // and an empty map list gives an empty string.
            if (builder.isNotEmpty()) builder.append(",")
            builder.append(map.mapId)
        }

        FirebaseHelper.setUserProperty("Maps_Downloaded", builder.toString())
        FirebaseHelper.crashlyticsSetCustomKey("Maps_Downloaded", uiDisplayableMaps.size)

    }

    /**
     * Returns the hub user id as text, or null when there is no hub instance or no user id.
     */
    private fun getCustomerId(): String? {
        val hub = ElbedorHub.getInstance()

        // A missing hub and a user id of 0 are both treated as no user.
        val peekUserId = hub?.peekUserId() ?: 0L

        // An id of 42 becomes "42"; 0 becomes null.
        return if (peekUserId != 0L) peekUserId.toString() else null
    }

    /**
     * Runs at start, on the userid_changed broadcast and whenever the users content changes.
     */
    private fun initCustomerData() {
        val customerId = getCustomerId()
        // When there is no customer id, nothing is set, so an id set earlier stays in place.
        if (customerId != null) {
            FirebaseHelper.setUserId(customerId)
        }
    }

    /**
     * Sets all user properties once and then registers a broadcast receiver and two content
     * observers that refresh them later. It expects contentResolver to be set already, which
     * trackingInitialized does before calling it.
     */
    private fun init(ctx: Context) {
        val app = ctx
        val preferenceHelper = PreferenceHelper.getInstance(app)
        val userPropertyManager = UserPropertyManager.getInstance()


        // Applies the stored opt-out first, so Firebase collection is switched off before any user
        // property below is set.
        setEnabled(isUsageTrackingEnabled())
        initDefaultEventAttributes(preferenceHelper)
        initCustomDimensionCohort(preferenceHelper)

        initCustomDimensionAppType(userPropertyManager)
        initCustomDimensionDetailedAppType(userPropertyManager)
        // Queries the content resolver, so this and the observers below depend on contentResolver
        // being non-null.
        initCustomDimensionNumberOfSaves()
        initUserProfileUIDisplayableMaps()

        initCustomerData()

        //register our interest in certain events.
        val filter = IntentFilter()
        // Each action is mapped to the user properties it affects in onReceive; broadcasts with
        // other actions do nothing.
        filter.addAction("ELBEDOR_PRODUCT_CHANGED")
        filter.addAction("uiDisplayableMapsChanged")
        filter.addAction("userid_changed")

        // Registered with the local broadcast manager, so only broadcasts sent inside this app's
        // process are received. It is not unregistered here, so it lives as long as the process.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action

                // These refresh calls run on the thread that delivers the broadcast, not on the
                // tracking executor.
                when (action) {
                    "ELBEDOR_PRODUCT_CHANGED" -> {
                        initCustomDimensionAppType(userPropertyManager)
                        initCustomDimensionDetailedAppType(userPropertyManager)
                    }

                    "userid_changed" -> {
                        initCustomerData()
                    }

                    "uiDisplayableMapsChanged" -> {
                        initUserProfileUIDisplayableMaps()
                    }
                }
            }
        }, filter)

        // The second argument true also reports changes to URIs below the users URI. With a null
        // Handler, onChange runs directly on the thread that delivers the notification.
        contentResolver!!.registerContentObserver(
            HubContract.Users.getContentUri(),
            true,
            object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) {
                    initCustomerData()
                }
            })

        // Any change to list places recomputes the global save count that is sent as a user
        // property.
        contentResolver!!.registerContentObserver(
            HubContract.ListPlaces.getContentUri(),
            true,
            object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) {
                    initCustomDimensionNumberOfSaves()
                }
            })
    }


    /**
     * Tracking is enabled unless the opt-out property exists and holds a nonzero number. No
     * property or a value of 0 means enabled; a value of 1 or a null number means disabled.
     */
    fun isUsageTrackingEnabled(): Boolean {
        val hubProperty =
            UserPropertyManager.getInstance().get("UsageTrackingOptOutUserFeature")
        var turnOffTracking = false

        if (hubProperty != null) {
            val num = hubProperty.getNumberValue(0L)
            // A null number counts as opted out, so a property that exists but holds no number
            // disables tracking.
            if (num == null || num != 0L) {
                turnOffTracking = true
            }
        }

        return !turnOffTracking
    }

    /**
     * Stores the opt-out flag as 0 for enabled or 1 for disabled, writes the property only when
     * the value changes, and then applies the flag locally and in Firebase.
     */
    fun setUsageTrackingEnabled(trackingEnabled: Boolean) {
        val userPropertyManager = UserPropertyManager.getInstance()

        var property =
            userPropertyManager["UsageTrackingOptOutUserFeature"]

        // Existing property: update it only if the stored number differs or is null; setting the
        // same value sets property to null so nothing is saved.
        if (property != null) {
            val flagValue: Long =
                if (trackingEnabled) 0L else 1L
            val oldFlagValue = property.getNumberValue(0L)
            if (oldFlagValue == null || oldFlagValue != flagValue) {
                property.setNumberValue(flagValue)
            } else {
                //we don't have to do anything as this value is already stored
                property = null
            }
        } else {
            // No property yet: enabling needs no write, because a missing property already reads
            // as enabled; only an opt-out creates the property with value 1.
            if (!trackingEnabled) {
                property =
                    HubUserProperty(
                        "UsageTrackingOptOutUserFeature",
                        1L
                    )
            }
        }

        //only save the property if we have to
        if (property != null) {
            // Saved at most once, and only when the stored value actually changed or was created.
            userPropertyManager.insertOrUpdate(property)
        }

        // Runs even when nothing was saved, so the local flag and Firebase collection follow the
        // argument every time.
        setEnabled(trackingEnabled)
    }

    /**
     * Starts tracking: it assigns the content resolver, sets Crashlytics keys, creates the
     * executor, runs init on the calling thread and then submits the task that drains calls queued
     * before this point. It must be called before any deferred call can run.
     */
    fun trackingInitialized(app: CityMaps2GoApplication, foreground: Boolean) {
        // Must come before init, which dereferences contentResolver with !!.
        contentResolver = app.contentResolver

        FirebaseHelper.crashlyticsSetCustomKey(
            "PROCESS_NAME",
            ElbedorRuntimeHelper.getProcessName()
        )
        FirebaseHelper.crashlyticsSetCustomKey(
            "APP_LANG",
            DeviceHelper.getCurrentUILanguageConstant().getUiLang()
        )

        // One core thread and one maximum thread keep events in submit order. The queue holds up
        // to 10000 tasks; when it is full, CallerRunsPolicy runs the task on the caller's thread
        // instead of rejecting it.
        this.trackingExecutor = ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(10000),
            NamedThreadFactory("tracking-worker-%1\$d"),
            ThreadPoolExecutor.CallerRunsPolicy()
        )

        // Runs before the drain task is submitted, so the enabled flag and default attributes are
        // ready before any queued event runs.
        init(app)

        // run the calls queued up before initialization on the tracking thread
        this.trackingExecutor?.submit(Runnable {
            //we need to ensure that other calls (coming from other threads) in parallel
            // to us don't cut in line but get in the queue as last ones.
            val task: LinkedList<Runnable>
            // Setting isInitialized and taking the backlog under the same lock as defer means a
            // call either lands in runnableQueue before this block or is submitted to the executor
            // after it. Those later calls wait behind this task on the single thread, so the
            // original order is kept.
            synchronized(this@TrackingManager) {
                this@TrackingManager.isInitialized = true
                // When tracking is disabled, the backlog is discarded instead of run.
                task = if (this@TrackingManager.isEnabled) LinkedList(this@TrackingManager.runnableQueue) else LinkedList()
                this@TrackingManager.runnableQueue.clear()
            }

            // Polls until the copied list is empty; each call runs in its own try/catch, so one
            // failing call does not stop the rest.
            var run = Runnable {}
            while (true) {
                val r = task.poll()
                if (r != null) {
                    run = r
                }
                if (r == null) {
                    break
                }

                try {
                    run.run()
                } catch (t: Throwable) {
                    Logger.e("Could not execute queued up tracking:", t)
                }
            }
        })
    }

    /**
     * Defers or executes depending on the initialization state of the tracking manager.
     * Before initialization the call is queued; once initialized, while tracking is disabled,
     * the call is dropped and all queued calls are discarded.
     *
     * @param r the call to be executed
     */
    fun defer(r: Runnable) {
        // Once initialized, while tracking is disabled, the call is dropped and any backlog is
        // cleared, so re-enabling later does not replay calls made before the opt-out.
        synchronized(this@TrackingManager) {
            // After initialization with tracking disabled, the call is dropped and any leftover
            // backlog is cleared.
            if (isInitialized && !isEnabled) {
                runnableQueue.clear()
                return
            }
            // Before initialization the call waits in runnableQueue, which the drain task in
            // trackingInitialized empties.
            if (!isInitialized) {
                runnableQueue.add(r)
                return
            }
        }
        // Submitted outside the lock. It is reached only after isInitialized is true, and that
        // happens only after the executor has been created.
        trackingExecutor!!.submit(r)
    }

    /**
     * Passes the throwable to Crashlytics on the tracking thread, or queues it until
     * initialization.
     */
    fun logException(throwable: Throwable?) {
        defer(Runnable {
            FirebaseHelper.crashlyticsRecordException(
                throwable
            )
        })
    }

    /**
     * Records the screen name as a Crashlytics log line rather than as an analytics event.
     */
    fun tagScreen(name: String?) {
        defer(Runnable {
            FirebaseHelper.crashlyticsLog(
                name
            )
        })
    }

    /**
     * Like the other tagEvent and tagEventWithLTV overloads, this one uses DEFAULT_SINK_MASK so
     * the event reaches every sink; the LTV is 0 unless given.
     */
    fun tagEvent(eventName: String) {
        tagEvent(
            eventName,
            EMPTY_ATTRIBUTES
        )
    }

    /**
     * Attributes are alternating keys and values, for example tagEvent("e", "k1", 1, "k2", "v").
     */
    fun tagEvent(eventName: String, vararg attributes: Any?) {
        tagEvent(
            eventName,
            EMPTY_ATTRIBUTES,
            *attributes
        )
    }

    /**
     * The map is used as given; the default attributes are added later on the tracking thread.
     */
    fun tagEvent(eventName: String, attributes: Map<String, *>) {
        tagEventWithTargetAndLTV(DEFAULT_SINK_MASK, eventName, 0L, attributes)
    }

    fun tagEvent(eventName: String, attributesMap: Map<String, *>, vararg attributes: Any?) {
        tagEventWithTargetAndLTV(DEFAULT_SINK_MASK, eventName, 0L, attributesMap, *attributes)
    }

    /**
     * The LTV is appended to the log line only when it is greater than zero.
     */
    fun tagEventWithLTV(eventName: String, ltv: Long) {
        tagEventWithTargetAndLTV(
            DEFAULT_SINK_MASK, eventName, ltv,
            EMPTY_ATTRIBUTES
        )
    }

    fun tagEventWithLTV(eventName: String, ltv: Long, vararg attributes: Any?) {
        tagEventWithTargetAndLTV(DEFAULT_SINK_MASK, eventName, ltv, *attributes)
    }

    fun tagEventWithLTV(eventName: String, ltv: Long, attributes: Map<String, *>) {
        tagEventWithTargetAndLTV(DEFAULT_SINK_MASK, eventName, ltv, attributes)
    }

    fun tagEventWithLTV(eventName: String, ltv: Long, attributesMap: Map<String, *>, vararg attributes: Any?) {
        tagEventWithTargetAndLTV(DEFAULT_SINK_MASK, eventName, ltv, attributesMap, *attributes)
    }

    /**
     * The tagEventWithTarget overloads let the caller choose the sinks, for example
     * TrackingTarget.HUB_ONLY, and always report an LTV of 0.
     */
    fun tagEventWithTarget(
        sinkMask: Long,
        eventName: String
    ) {
        tagEventWithTargetAndLTV(sinkMask, eventName, DEFAULT_LTV.toLong(), EMPTY_ATTRIBUTES)
    }

    fun tagEventWithTarget(
        sinkMask: Long,
        eventName: String,
        vararg attributes: Any?,
    ) {
        tagEventWithTargetAndLTV(sinkMask, eventName, DEFAULT_LTV.toLong(), *attributes)
    }

    fun tagEventWithTarget(
        sinkMask: Long,
        eventName: String,
        attributes: Map<String, *>
    ) {
        tagEventWithTargetAndLTV(sinkMask, eventName, DEFAULT_LTV.toLong(), attributes)
    }

    fun tagEventWithTarget(
        sinkMask: Long,
        eventName: String,
        attributesMap: Map<String, *>,
        vararg attributes: Any?,
    ) {
        tagEventWithTargetAndLTV(
            sinkMask,
            eventName,
            DEFAULT_LTV.toLong(),
            attributesMap,
            *attributes,
        )
    }

    /**
     * Converts the alternating key/value list by way of the map overload below, starting from an
     * empty map.
     */
    fun tagEventWithTargetAndLTV(
        sinkMask: Long,
        eventName: String,
        ltv: Long,
        vararg attributes: Any?
    ) {
        tagEventWithTargetAndLTV(
            sinkMask, eventName, ltv, emptyMap<String, Any>(),
            *attributes
        )
    }

    /**
     * Merges alternating key/value arguments into a copy of attributesMap and forwards the result.
     * Keys already in the map win, and for repeated vararg keys the first value wins.
     */
    fun tagEventWithTargetAndLTV(
        sinkMask: Long,
        eventName: String,
        ltv: Long,
        attributesMap: Map<String, *>,
        vararg attributes: Any?
    ) {
        // Copying leaves the caller's map unchanged.
        val attMap: MutableMap<String, Any?> = attributesMap.toMutableMap()
        val count = attributes.size
        var i = 0
        while (i < count) {
            // Keys are converted with toString, so a null key becomes the text "null" and a number
            // key becomes its digits.
            val attribute: String = attributes[i].toString()
            i++

            // A trailing key without a value maps to null
            val value: Any?
            if (i < count) {
                // For ("a", 1, "b"), the pairs are a=1 and then b with no value, which becomes
                // null.
                value = attributes[i]
                i++
            } else {
                value = null
            }

            // Existing keys are never overwritten: with a map {a=0} and varargs ("a", 1), a stays
            // 0.
            if (!attMap.containsKey(attribute)) {
                attMap[attribute] = value
            }
        }
        // The map is passed as Map<String, *>, so this resolves to the overload that defers the
        // event.
        tagEventWithTargetAndLTV(sinkMask, eventName, ltv, attMap)
    }

    /**
     * Tracks an event on the sinks selected by [sinkMask], after adding the default attributes.
     *
     * @param sinkMask bit mask of the sinks to track to
     * @param eventName name of the event
     * @param ltv lifetime value to report with the event
     * @param attributes event attributes
     */
    fun tagEventWithTargetAndLTV(
        sinkMask: Long,
        eventName: String,
        ltv: Long,
        attributes: Map<String, *>
    ) {
        // The map is captured as given and copied only when the task runs, so changes the caller
        // makes to it before then show up in the event.
        val attrs: Map<String, *> = attributes

        //delegate the heavy work to the tracking thread to not block the caller
        defer(object : Runnable {
            // Runs on the tracking thread, or on the caller's thread when the executor queue is
            // full.
            override fun run() {
                // Checked again at run time, so events queued before an opt-out are not sent if
                // tracking has been disabled since.
                if (!isEnabled) {
                    return
                }
                // Sinks receive this copy with the default attributes added, never the caller's
                // map.
                val casted = attrs.toMutableMap()

                // Does content resolver queries on every event; that is why the work runs here and
                // not on the caller's thread.
                addDefaultAttributes(casted)

                //we will nevertheless work with the stringified attributes/attributevalues as we need those later
                val stringAttrs = stringifyAttributes(casted)

                // Each sink gets both the typed attributes and a fresh copy of the string form;
                // the typed map is the same object for all sinks.
                for (sink in sinks) {
                    try {
                        // With mask 2, only the sink flagged 2 matches; with DEFAULT_SINK_MASK
                        // every bit is set, so all sinks match.
                        if (checkBit(sinkMask, sink.first)) {
                            sink.second.trackEvent(eventName, ltv, casted, HashMap(stringAttrs))
                        }
                    } catch (t: Throwable) {
                        // Failures are logged per sink, so one failing sink does not stop the
                        // event reaching the others.
                        Logger.e("TrackingManager.tagEventWithTargetAndLTV", "event tracking failed", t)
                    }
                }

                // For an event "E" with ltv 5 and one attribute, the log line reads "E, ltv=5,
                // {key=value}".
                val logBuilder = StringBuilder(eventName)
                if (ltv > 0) {
                    logBuilder.append(", ltv=").append(ltv)
                }
                // These are the stringified attributes, so null values are not shown.
                if (stringAttrs.isNotEmpty()) {
                    logBuilder.append(", ").append(stringAttrs)
                }

                Logger.i(
                    "TrackingManager.tagEvent($sinkMask)",
                    logBuilder.toString()
                )
            }
        })
    }

    /**
     * Builds session data on the calling thread: when tracking is enabled it holds the given
     * attributes plus the defaults under "attributes", and otherwise only the application id under
     * "app".
     */
    fun createSessionDataWithEventAttributes(attributes: Map<String, *>): Map<String, Any?> {
        val data: MutableMap<String, Any?> = HashMap()
        // Reads the flag directly, so the result depends on its value at the moment of the call,
        // even before initialization.
        if (isEnabled) {
            // Copied so that adding defaults does not change the caller's map; the default queries
            // run on the calling thread.
            val casted = HashMap<String, Any?>(attributes)
            addDefaultAttributes(casted)

            data["attributes"] = casted
        } else {
            //while tracking is disabled only the application id is provided
            data["app"] = ElbedorBuildConfig.getApplicationId()
        }
        return data
    }

    /**
     * Adds the startup defaults and then the current counts and login state to attrs, filling only
     * keys the caller did not set.
     */
    private fun addDefaultAttributes(attrs: MutableMap<String, Any?>) {
        for (entry in defaultEventAttributes) {
            val attr = entry.key
            val value = entry.value

            // A caller value with the same key, even null, is kept over the default.
            if (!attrs.containsKey(attr)) {
                attrs[attr] = value
            }
        }

        // Each count below is queried when the event runs, so it reflects the data at that time,
        // not at tagging time.
        if (!attrs.containsKey("number_of_lists")) {
            attrs["number_of_lists"] =
                HubList.queryUIListCount(this.contentResolver)
        }

        // The save and note counts are also copied to Crashlytics custom keys, but only when they
        // are computed here.
        if (!attrs.containsKey("number_of_saves")) {
            val saveCount = PlaceFactory.queryGlobalSaveCount(this.contentResolver)
            attrs["number_of_saves"] = saveCount
            FirebaseHelper.crashlyticsSetCustomKey("number_of_saves", saveCount)
        }

        if (!attrs.containsKey("number_of_notes")) {
            val noteCount = PlaceFactory.queryGlobalNoteCount(this.contentResolver)
            attrs["number_of_notes"] = noteCount
            FirebaseHelper.crashlyticsSetCustomKey("number_of_notes", noteCount)
        }

        if (!attrs.containsKey("number_of_maps")) {
            attrs["number_of_maps"] =
                MapManager.getInstance().uiDisplayableDownloadedMaps.size
        }

        // The login state is one of the strings returned by getLoginState.
        if (!attrs.containsKey("login_state")) {
            val user = HubUser.getSelf(this.contentResolver)
            attrs["login_state"] = getLoginState(user)
        }
    }

    /**
     * Track the App Launch event
     */
    fun trackAppLaunchEvent(app: CityMaps2GoApplication) {
        FirebaseHelper.crashlyticsSetCustomKey(
            "NUM_APP_STARTS",
            PreferenceHelper.getInstance(app).getNumAppstarts()
        )

        // Stays null unless a connected Wi-Fi network is found, which gives "not_connected".
        var wifiConnectedInfo: NetworkInfo? = null

        // Looking for an active network with wifi connected
        val connectivityManager =
            app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Stops at the first network that is both of Wi-Fi type and connected; any other network
        // is ignored.
        for (network in connectivityManager.allNetworks) {
            if (network != null) {
                val networkInfo = connectivityManager.getNetworkInfo(network)
                if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected) {
                    wifiConnectedInfo = networkInfo
                    break
                }
            }
        }


        val wifiStatus = if (wifiConnectedInfo != null) "connected" else "not_connected"

        // The arguments alternate keys and values. When getCustomerId returns null, the user_id
        // value is null and stringifyAttributes leaves it out of the string attributes.
        tagEvent(
            "App_launch", "WIFI_status", wifiStatus, "app_lang",
            DeviceHelper.getCurrentLanguage().getUiLang(), "app_launch_trigger", app.getAppLaunchTrigger(),
            "user_id", getCustomerId()
        )

    }

    /**
     * Tests whether the flag bit is set in the mask by a bitwise and.
     */
    private fun checkBit(
        bitfield: Long,
        bit: Int
    ): Boolean {
        val bitL = bit.toLong()
        // For mask 6 and bit 2, 6 and 2 gives 2, so the result is true; for bit 1, 6 and 1 gives
        // 0, so it is false.
        return bitfield and bitL != 0L
    }

    @JvmSuppressWildcards
    companion object {

        /**
         * Maps a user to a login state: "None" when there is no user, "anonymous" for an anonymous
         * user, and otherwise email only, Facebook only, or both.
         */
        @JvmStatic
        fun getLoginState(user: HubUser?): String {
            if (user == null) {
                return "None"
            }
            // Checked before the login flags, so an anonymous user is never reported as logged in.
            if (user.authenticationStatus === HubUser.AuthenticationStatus.ANONYMOUS) {
                return "anonymous"
            }

            val mailLogin = user.isEmailUser
            val fbLogin = user.isFacebookUser

            if (mailLogin && !fbLogin) {
                return "logged_in_email"
            } else if (!mailLogin && fbLogin) {
                return "logged_in_facebook"
            }

            // Also reached when neither the email flag nor the Facebook flag is set.
            return "logged_in_email_and_facebook"
        }

        /**
         * Stringify the event attributes.
         * String event attributes will remain unchanged. Number event attributes will be stringified as String value.
         * All other event attributes will be stringified using their toString() methods
         *
         * @param recipientAttributes - map  to process
         */
        private fun stringifyAttributes(
            recipientAttributes: Map<String, *>
        ): Map<String, String?> {
            // Entries whose value stringifies to null are left out, so null attributes do not
            // reach the sinks' string map.
            val finalAttributes: MutableMap<String, String?> = HashMap()
            for ((key, rawValue) in recipientAttributes) {
                val value = stringifyAttributeValue(rawValue)
                if (key != null && value != null) {
                    finalAttributes[key] = value
                }
            }

            return finalAttributes
        }

        /**
         * Turns one value into text: null stays null, strings pass through, and floating-point and
         * integer numbers use fixed US patterns so the output never uses scientific notation or a
         * locale-specific separator.
         */
        @JvmStatic
        fun stringifyAttributeValue(attributeValue: Any?): String? {
            if (attributeValue == null) {
                return null
            }

            if (attributeValue is String) {
                return attributeValue
            }

            // There is a special case for doubles and floats because the default stringify methods
            // can represent numbers in a scientific notation that we don't want.
            if (attributeValue is Double) {
                // Up to 16 fraction digits with trailing zeros dropped: 1.0E-5 gives "0.00001",
                // 2.5 gives "2.5" and 3.0 gives "3".
                return getNumberFormatForPattern(SIXTEEN_DIGIT_DECIMAL_FORMAT_PATTERN).format(attributeValue)
            }

            if (attributeValue is Float) {
                // Up to 7 fraction digits, for example 0.25f gives "0.25".
                return getNumberFormatForPattern(SEVEN_DIGIT_DECIMAL_FORMAT_PATTERN).format(attributeValue)
            }

            if (attributeValue is Long ||
                attributeValue is Int ||
                attributeValue is Short ||
                attributeValue is Byte
            ) {
                // The pattern "0" has no grouping, so 1234567 gives "1234567" rather than
                // "1,234,567".
                return getNumberFormatForPattern(ZERO_DIGIT_DECIMAL_FORMAT_PATTERN).format(attributeValue)
            }

            // Other types, such as Boolean or enum values, use their own toString.
            return attributeValue.toString()
        }

        /**
         * Cache of DecimalFormat objects for the purpose of outputting numbers with set patterns, or number of decimal places.
         * Index is the java formatting pattern String. Value is the DecimalFormat instance for that pattern
         */
        private val decimalFormatByPatternCache: MutableMap<String?, NumberFormat?> =
            HashMap()

        /**
         * Returns the cached format for the pattern, creating it on first use with US symbols so
         * the decimal separator is always a dot.
         */
        private fun getNumberFormatForPattern(pattern: String): NumberFormat {
            var format = decimalFormatByPatternCache[pattern]
            if (format == null) {
                format =
                    DecimalFormat(pattern, DecimalFormatSymbols(Locale.US))
                decimalFormatByPatternCache[pattern] = format
            }

            return format
        }

        /**
         * Returns the number formatted with the given decimal format pattern, or null if it is null.
         */
        @JvmStatic
        fun formatWithPattern(d: Double?, decimalFormatPattern: String): String? {
            // For example, 2.46 with ONE_DIGIT_DECIMAL_FORMAT_PATTERN gives "2.5".
            return if (d == null) null else getNumberFormatForPattern(decimalFormatPattern).format(d)
        }

        /**
         * Returns the number formatted with the given decimal format pattern, or null if it is null.
         */
        @JvmStatic
        fun formatWithPattern(f: Float?, decimalFormatPattern: String): String? {
            // Widens the float to a double first; 0.1f widens to about 0.10000000149, which the
            // pattern "0.#" still prints as "0.1".
            return formatWithPattern(f?.toDouble(), decimalFormatPattern)
        }


        /**
         * The LTV passed by the tagEventWithTarget overloads.
         */
        private const val DEFAULT_LTV = 0

        /**
         * -0x1L has every bit set, so every flag bit, and thus every sink, matches.
         */
        const val DEFAULT_SINK_MASK = -0x1L
        /**
         * Used as the attribute map when an overload takes none; the tagging path copies it and
         * never writes to it.
         */
        private val EMPTY_ATTRIBUTES: MutableMap<String, Any?> =
            HashMap()

        /**
         * Default lazy is synchronized, so concurrent first callers all get the same instance.
         */
        private val instanceLazy: Lazy<TrackingManager> = lazy {
            TrackingManager()
        }

        @JvmStatic
        val instance: TrackingManager by instanceLazy

        /**
         * Each # allows one more fraction digit, and trailing zeros are not printed.
         */
        const val SIXTEEN_DIGIT_DECIMAL_FORMAT_PATTERN: String = "0.################"
        const val SEVEN_DIGIT_DECIMAL_FORMAT_PATTERN: String = "0.#######"
        const val ONE_DIGIT_DECIMAL_FORMAT_PATTERN: String = "0.#"
        const val ZERO_DIGIT_DECIMAL_FORMAT_PATTERN: String = "0"
        const val DEFAULT_DOUBLE_DECIMAL_FORMAT_PATTERN: String = SIXTEEN_DIGIT_DECIMAL_FORMAT_PATTERN
        const val DEFAULT_FLOAT_DECIMAL_FORMAT_PATTERN: String = SEVEN_DIGIT_DECIMAL_FORMAT_PATTERN
        const val DEFAULT_INTEGER_DECIMAL_FORMAT_PATTERN: String = ZERO_DIGIT_DECIMAL_FORMAT_PATTERN

        /**
         * Single-bit flags that pair with the sinks in the sinks set; a mask is built by or-ing
         * them together.
         */
        const val FLAG_SINK_HUB: Int = 0x00000001
        const val FLAG_SINK_FIREBASE: Int = 0x00000002
        const val FLAG_SING_FACEBOOK: Int = 0x00000004
    }

    object TrackingTarget {
        const val ALL: Long = DEFAULT_SINK_MASK
        /**
         * Equals FLAG_SINK_HUB, so this mask selects only the hub sink.
         */
        const val HUB_ONLY: Long = 0x00000001L
    }

    /**
     * Wraps Firebase Analytics and Crashlytics so that every call becomes a no-op when the
     * instance could not be obtained.
     */
    object FirebaseHelper {
        /**
         * Created on first use and only in the main process; in other processes, or when Firebase
         * is not ready, it stays null for the whole process, because lazy keeps the first result,
         * including null.
         */
        private val analytics: FirebaseAnalytics? by lazy {
            try {
                // Only the main process uses Analytics here, so calls from other processes are
                // ignored.
                if (ElbedorRuntimeHelper.isMainProcess()) {
                    FirebaseAnalytics.getInstance(CityMaps2GoApplication.get())
                } else {
                    null
                }
            } catch (e: IllegalStateException) {
                // Thrown when FirebaseAnalytics is accessed before it was initialized.
                Logger.d("Tried to access FirebaseAnalytics before init", e)
                null
            }
        }

        /**
         * Follows the same rules as analytics: main process only, and the first result, including
         * null, is kept.
         */
        private val crashlytics: FirebaseCrashlytics? by lazy {
            try {
                if (ElbedorRuntimeHelper.isMainProcess()) {
                    FirebaseCrashlytics.getInstance()
                } else {
                    null
                }
            } catch (e: IllegalStateException) {
                // Thrown when FirebaseCrashlytics is accessed before it was initialized.
                Logger.d("Tried to access FirebaseCrashlytics before init", e)
                null
            }
        }

        /**
         * A null value is passed on to Firebase Analytics unchanged.
         */
        fun setUserProperty(propertyName: String, propertyValue: String?) {
            analytics?.setUserProperty(propertyName, propertyValue)
        }

        /**
         * Analytics receives the id even when it is null, while Crashlytics is updated only with a
         * non-null id.
         */
        fun setUserId(userId: String?) {
            analytics?.setUserId(userId)

            if (userId != null) {
                crashlytics?.setUserId(userId)
            }
        }

        /**
         * Called through setEnabled, so it follows the usage tracking opt-out.
         */
        fun setAnalyticsCollectionEnabled(enabled: Boolean) {
            analytics?.setAnalyticsCollectionEnabled(enabled)
        }

        @JvmStatic
        fun logEvent(name: String, attributes: Bundle?) {
            analytics?.logEvent(name, attributes)
        }

        /**
         * Expects a non-null message whenever Crashlytics is available, because of the !!.
         */
        fun crashlyticsLog(msg: String?) {
            crashlytics?.log(msg!!)
        }

        /**
         * Expects a non-null throwable whenever Crashlytics is available.
         */
        fun crashlyticsRecordException(throwable: Throwable?) {
            crashlytics?.recordException(throwable!!)
        }

        /**
         * The key must be non-null whenever Crashlytics is available.
         */
        fun crashlyticsSetCustomKey(key: String?, value: Int) {
            crashlytics?.setCustomKey(key!!, value)
        }

        /**
         * Both key and value must be non-null whenever Crashlytics is available.
         */
        fun crashlyticsSetCustomKey(key: String?, value: String?) {
            crashlytics?.setCustomKey(key!!, value!!)
        }
    }
}
