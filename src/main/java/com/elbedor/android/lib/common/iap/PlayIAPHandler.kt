/*
 * Runs in-app purchases through Google Play Billing, with one BillingClient that connects on first
 * use under a mutex. The billing work runs in coroutines that start on the main dispatcher and go
 * through withBillingClient. An inventory query loads product details and prices for all known
 * product IDs, then loads existing purchases, which are acknowledged, unlocked and reported as
 * restores. A purchase stores a trigger and campaign payload before it launches the billing flow.
 * Play later calls onPurchasesUpdated, which acknowledges and unlocks the bought products and
 * reads that payload back. Results go to the optional listener.
 */
package com.elbedor.android.lib.common.iap

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.elbedor.android.lib.CityMaps2GoApplication
import com.elbedor.android.lib.Logger
import com.elbedor.android.lib.R
import com.elbedor.android.lib.ElbedorBuildConfig
import com.elbedor.android.lib.common.iap.play.IapConfigurator
import com.elbedor.android.lib.common.iap.play.LiteConfigurator
import com.elbedor.android.lib.common.iap.play.Payload
import com.elbedor.android.lib.common.iap.play.ProConfigurator
import com.elbedor.android.lib.common.tracking.TrackingManager
import io.gsonfire.GsonFireBuilder
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Registered as the client's PurchasesUpdatedListener, so Play sends the outcome of every billing
 * flow to onPurchasesUpdated.
 */
class PlayIAPHandler(app: CityMaps2GoApplication, private var privateListener: ElbedorIAPListener?) : ElbedorIAPHandler(app), PurchasesUpdatedListener {

    private val billingClient: BillingClient
    private val iapConfigurator: IapConfigurator

    /**
     * Set just before a billing flow is launched and read by getPayload as a fallback. It is
     * cleared after a successful acknowledge or when a purchase fails to start.
     */
    private var lastPurchasePayload : Payload? = null

    /**
     * Keyed by product ID and replaced only by a successful product details query, so a failed
     * query leaves the previous map in place.
     */
    private var productDetails: Map<String, ProductDetails> = emptyMap()
    /**
     * Last list returned by queryPurchasesAsync; suspendingConsumeAllPurchases iterates it after
     * refreshing.
     */
    private var purchases: List<Purchase> = emptyList()

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope,
     * and Dispatchers.Main starts them on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Serialises the readiness check. A second caller waits for a connect already in progress and
     * then finds the client ready, instead of starting another connection.
     */
    private val billingConnectionMutex = Mutex()

    companion object {
        // Reads only fields marked with Expose; used to parse a purchase's developer payload.
        private val GSON = GsonFireBuilder().createGsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
    }

    init {
        // Pending purchases are allowed here, but handlePurchase ignores them until their state
        // becomes PURCHASED.
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build()
        // Flavor "full" and flavor "lite" each get their own configurator; every other flavor gets
        // DummyIAPConfigurator.
        iapConfigurator = when {
            ElbedorBuildConfig.getFlavorVersion() == "full" -> ProConfigurator(this, sharedPreferences)
            ElbedorBuildConfig.getFlavorVersion() == "lite" -> LiteConfigurator(this, sharedPreferences)
            else -> DummyIAPConfigurator()
        }

        iapConfigurator.setupProductIds()
        // Runs after setupProductIds, so the keys that PRODUCT_FOR_ID holds at this point end up
        // in ALL_KNOWN_PRODUCT_IDS, the list the inventory query requests.
        ElbedorIAPHandler.ALL_KNOWN_PRODUCT_IDS.addAll(ElbedorIAPHandler.PRODUCT_FOR_ID.keys)

        // The store check comes last. On a non-play build the listener hears that initialization
        // failed, and then construction throws.
        if (ElbedorBuildConfig.getIapStore() != "play") {
            privateListener?.onInitializationFinished(false)
            throw RuntimeException("Cannot initialize the PlayIAPHandler on a non-play build!")
        }
    }

    /**
     * Never returns null. For example, if the payload parses to nothing, or to a Payload whose
     * campaign and trigger are both null, the pending lastPurchasePayload is used. If that is null
     * as well, EMPTY_PAYLOAD is returned.
     */
    private fun getPayload(purchase: Purchase): Payload {
        var payload = GSON.fromJson(purchase.developerPayload, Payload::class.java)
        if (payload == null || payload.campaign == null && payload.trigger == null) payload = lastPurchasePayload
        if (payload == null) payload = Payload.EMPTY_PAYLOAD
        return payload
    }

    /**
     * Connects only when the client is not ready. After Play disconnects, the next call reconnects
     * here, because onBillingServiceDisconnected does nothing.
     */
    private suspend fun ensureReady(client: BillingClient) {
        billingConnectionMutex.withLock {
            if (!client.isReady) {
                connectOrThrow(client)
            }
        }
    }

    /**
     * Suspends until onBillingSetupFinished. On OK it resumes, and the listener hears true on
     * every successful connect, not only the first. On any other code it ends the connection,
     * tells the listener false and resumes with an exception, which the caller of
     * withBillingClient receives.
     */
    private suspend fun connectOrThrow(client: BillingClient) =
        suspendCoroutine { cont ->
            Logger.v("PlayIAPHandler.connectOrThrow")
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Logger.i("PlayIAPHandler.connectOrThrow", "Connected")
                        privateListener?.onInitializationFinished(true)
                        cont.resume(Unit)
                    } else {
                        Logger.e("PlayIAPHandler.connectOrThrow", "Failure: ${billingResult.debugMessage}")
                        TrackingManager.instance.logException(Exception(billingResult.toString()))
                        billingClient.endConnection()
                        privateListener?.onInitializationFinished(false)
                        cont.resumeWithException(RuntimeException("Billing setup failed: ${billingResult.debugMessage} (code ${billingResult.responseCode})"))
                    }
                }
                override fun onBillingServiceDisconnected() {}
            })
        }

    /**
     * A failed connection throws before the block runs, so the block always gets a client that has
     * just reported ready.
     */
    private suspend fun <T> withBillingClient(
        block: suspend (BillingClient) -> T
    ): T {
        ensureReady(billingClient)
        return block(billingClient)
    }

    override fun initDiscounts(ctx: Context) {
        super.initDiscounts(ctx)
        iapConfigurator.initDiscounts(ctx)
    }

    override fun setListenerPrivate(listener: ElbedorIAPListener?) {
        privateListener = listener
    }

    /**
     * Fire-and-forget; the outcome reaches only the listener through onInventoryQueryFinished.
     */
    override fun queryInventory() {
        scope.launch {
            suspendingQueryInventory()
        }
    }

    /**
     * Loads product details before purchases, so prices are set before any restore is reported.
     * Every failure is caught and reported as onInventoryQueryFinished(false). That includes a
     * failed connection, a non-OK query and a failed acknowledge inside handlePurchase.
     */
    private suspend fun suspendingQueryInventory() {
        try {
            Logger.v("PlayIAPHandler.queryInventory")

            withBillingClient { client ->
                // product details data
                Logger.v("PlayIAPHandler.queryInventory", "launching queryProductDetails")
                val queryParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(ALL_KNOWN_PRODUCT_IDS.map {
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(it)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    })
                    .build()
                val queryProductDetailsResult = client.queryProductDetails(queryParams)
                if (queryProductDetailsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // A null list becomes an empty map. IDs that Play does not return are simply
                    // absent from the map.
                    productDetails = (queryProductDetailsResult.productDetailsList ?: emptyList()).associateBy { it.productId }

                    for ((productId, details) in productDetails) {
                        // Only products with one-time offer details get a price; the others keep
                        // whatever price they had.
                        details.oneTimePurchaseOfferDetails?.let {
                            val priceStr = it.formattedPrice
                            // Converts micros to units; for example, 1990000 micros gives 1.99.
                            val price = (it.priceAmountMicros / 1e6).toFloat()
                            val currencyCode = it.priceCurrencyCode
                            setPriceForProductId(productId, priceStr, price, currencyCode)
                        }
                    }
                } else {
                    throw RuntimeException("Failure in queryProductDetails: ${queryProductDetailsResult.billingResult.debugMessage}")
                }

                // product purchases data
                Logger.v("PlayIAPHandler.queryInventory", "launching queryPurchasesAsync")
                val purchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
                val purchasesResult = client.queryPurchasesAsync(purchasesParams)
                if (purchasesResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val purchasesList = purchasesResult.purchasesList
                    // An exception from any purchase here skips the assignment below, so purchases
                    // keeps its previous list.
                    for (purchase in purchasesList)
                        handlePurchase(client, purchase, isRestore = true)
                    purchases = purchasesList
                } else {
                    throw RuntimeException("Failure in queryPurchasesAsync: ${purchasesResult.billingResult.debugMessage}")
                }
                // Reached only when both queries returned OK and every acknowledge succeeded.
                privateListener?.onInventoryQueryFinished(true)
                Logger.v("PlayIAPHandler.queryInventory", "finished")
            }
        } catch (e: Exception) {
            Logger.e("PlayIAPHandler.queryInventory", e.message)
            TrackingManager.instance.logException(e)
            privateListener?.onInventoryQueryFinished(false)
        }
    }

    /**
     * Handles one Play purchase across all of its product IDs. Unknown IDs are logged and skipped.
     * Products already unlocked locally are skipped without an acknowledge. A failed acknowledge
     * throws, which stops the remaining products and passes up to the caller.
     */
    private suspend fun handlePurchase(
        client: BillingClient,
        purchase: Purchase,
        isRestore: Boolean
    ) {
        // Pending and other states are left for a later update or inventory query.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return

        for (productId in purchase.products) {
            val product = getProductForId(productId)

            if (product == null) {
                Logger.e("PlayIAPHandler.handlePurchase", "Could not redeem purchase with ProductId '${productId}'")
                continue
            }

            if (!product.isUnlocked) {
                val payload = getPayload(purchase)

                Logger.i("PlayIAPHandler.handlePurchase", "Redeeming purchase with ProductId '${productId}' and payload ${payload}")

                val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                val acknowledgeResult = client.acknowledgePurchase(acknowledgeParams)

                if (acknowledgeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    trackPurchase(productId, isRestore, true, null, payload.trigger, payload.campaign)
                    product.unlock(localBroadcastManager)
                    if (isRestore) privateListener?.onPurchaseRestored(product)
                    else privateListener?.onPurchaseCompleted(true, product, productId, payload.trigger)
                    // Cleared so the payload of this flow is not attached to a later purchase that
                    // carries no payload of its own.
                    lastPurchasePayload = null
                } else {
                    throw RuntimeException("Failure in acknowledgePurchase: $acknowledgeResult")
                }
            } else {
                Logger.i("PlayIAPHandler.handlePurchase", "Ignoring already redeemed purchase with ProductId '${productId}'")
            }
        }
    }

    override fun purchase(activity: Activity, productId: String?, trigger: String?, campaign: String?) {
        scope.launch {
            suspendingPurchase(activity, productId, trigger, campaign)
        }
    }

    /**
     * Refreshes inventory first so productDetails holds the requested ID. Because the refresh
     * catches its own errors, a failed refresh leaves the old map, and the lookup below may still
     * succeed with stale details.
     */
    private suspend fun suspendingPurchase(activity: Activity, productId: String?, trigger: String?, campaign: String?) {
        Logger.v("PlayIAPHandler.purchase($productId, $trigger, $campaign)")

        try {
            if (productId == null) throw RuntimeException("Null ProductId")

            suspendingQueryInventory()
            val productDetails = this.productDetails[productId] ?: throw RuntimeException("Unknown ProductId")

            // Stored before the flow starts because the result arrives later in
            // onPurchasesUpdated, where getPayload reads it.
            this.lastPurchasePayload = Payload(trigger, campaign)

            withBillingClient { client ->
                trackVendorIapLaunched(productId, trigger, campaign)

                Logger.v("PlayIAPHandler.purchase", "launching launchBillingFlow($productDetails)")
                val billingResult = client.launchBillingFlow(
                        activity,
                        BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(
                                        listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .build())
                                ).build()
                )
                // OK only means the purchase screen was launched. Whether the user completed the
                // purchase arrives later through onPurchasesUpdated.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK)
                    throw RuntimeException("Failure in launchBillingFlow: ${billingResult.debugMessage}")

                Logger.v("PlayIAPHandler.purchase", "finished")
            }
        } catch (e: Exception) {
            Logger.e("PlayIAPHandler.purchase", e.message)
            // On any failure before or during the launch, the listener gets both calls, and the
            // pending payload is dropped.
            privateListener?.onPurchaseCouldNotBeStarted(R.string.play_iap_initialization_error)
            privateListener?.onPurchaseCompleted(false, getProductForId(productId), productId, trigger)
            lastPurchasePayload = null
        }
    }

    override fun consumeAllPurchases() {
        scope.launch {
            suspendingConsumeAllPurchases()
        }
    }

    /**
     * Refreshes inventory inside the connected block, which can also unlock and report restores,
     * and then consumes every purchase in the refreshed list. A failed consume is only logged, and
     * the loop moves on to the next purchase.
     */
    private suspend fun suspendingConsumeAllPurchases() {
        Logger.v("PlayIAPHandler.consumeAllPurchases()")

        try {
            withBillingClient { client ->
                suspendingQueryInventory()
                for (purchase in purchases) {
                    Logger.v("PlayIAPHandler.consumeAllPurchases", "launching consumePurchase($purchase)")
                    val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    val result = client.consumePurchase(consumeParams)
                    if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                        Logger.w("PlayIAPHandler.consumeAllPurchases", "consumed purchase=$purchase, result=$result")
                    else
                        Logger.e("PlayIAPHandler.consumeAllPurchases", "failed to consume purchase=$purchase, result=$result")
                }

                Logger.v("PlayIAPHandler.consumeAllPurchases", "finished")
            }
        } catch (e: Exception) {
            Logger.e("PlayIAPHandler.consumeAllPurchases", e.message)
        }
    }

    /**
     * Called by Play with the outcome of a billing flow; the handling runs in the coroutine scope.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        Logger.v("PlayIAPHandler.onPurchasesUpdated($billingResult, $purchases)")

        try {
            scope.launch {
                withBillingClient { client ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                        // Handled with isRestore false, so the listener gets onPurchaseCompleted
                        // with the trigger from the payload.
                        for (purchase in purchases) {
                            handlePurchase(client, purchase, isRestore = false)
                        }

                        Logger.v("PlayIAPHandler.onPurchasesUpdated", "finished")
                    } else {
                        // An already owned item is picked up through a fresh inventory query,
                        // which reports it as a restore. Other non-OK codes are only logged here.
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                            queryInventory()
                        Logger.v("PlayIAPHandler.onPurchasesUpdated", "finished")
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.e("PlayIAPHandler.onPurchasesUpdated", e.message)

            // Reports each product of each purchase in the update as failed, using the trigger of
            // the last launched flow.
            purchases?.forEach {
                it.products.forEach { sku ->
                    val product: ElbedorProduct? = getProductForId(sku)
                    privateListener?.onPurchaseCompleted(false, product, sku, this.lastPurchasePayload?.trigger)
                }
            }
        }
    }

    override fun getStoreName() = "play"

    /**
     * Always false, because purchase results arrive through onPurchasesUpdated and not through
     * activity results.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false

}
