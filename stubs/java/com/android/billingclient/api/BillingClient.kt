/*
 * Stand-in for Google Play's billing client library and its Kotlin extensions (not served): the
 * Play Store on this device, answering unpaid. It sells the products that a test lists with
 * PlayStore.addProduct; a billing flow takes no payment and ends cancelled. Only a test's own call
 * (PlayStore.addPurchase) gives the account a purchase, which the app then acknowledges or consumes.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object PlayStore {
    internal val products = LinkedHashMap<String, ProductDetails>()
    internal val purchases = ArrayList<Purchase>()

    /** The product of the last billing flow started, null before any. */
    @JvmStatic
    var lastFlowProductId: String? = null
        internal set

    @JvmStatic
    fun addProduct(productId: String, formattedPrice: String, priceAmountMicros: Long, priceCurrencyCode: String) {
        products[productId] = ProductDetails(productId,
            ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, priceCurrencyCode))
    }

    @JvmStatic
    fun addPurchase(productId: String) {
        purchases.add(Purchase(listOf(productId), "token-$productId-${purchases.size}", ""))
    }

    @JvmStatic
    fun isAcknowledged(productId: String) = purchases.any { productId in it.products && it.acknowledged }

    @JvmStatic
    fun clear() {
        products.clear()
        purchases.clear()
        lastFlowProductId = null
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String) {
    override fun toString() = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    var isReady = false
        private set

    /**
     * The setup listener gets OK before startConnection returns, and no Play service is bound. The
     * library answers only once the service is connected. Here onBillingServiceDisconnected is
     * never called.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        stateListener.onBillingSetupFinished(ok())
    }

    fun endConnection() {
        isReady = false
    }

    /** The store's purchase screen: an owned product is refused, any other one is left unpaid. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // No purchase screen opens and the activity goes unused. Only the first entry of the
        // params list is read. The answer posted to the listener always carries null purchases,
        // unlike the library, which hands over the new purchase after a payment.
        val productId = params.productDetailsParamsList[0].productDetails.productId
        PlayStore.lastFlowProductId = productId
        val owned = PlayStore.purchases.any { productId in it.products }
        val result = if (owned) BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned")
                     else BillingResult(BillingResponseCode.USER_CANCELED, "No payment was made")
        Handler(Looper.getMainLooper()).post { listener?.onPurchasesUpdated(result, null) }
        return ok()
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * enablePendingPurchases has no effect in this stub.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    companion object {
        /**
         * The context is unused in this stub.
         */
        fun newBuilder(context: Context) = Builder()
    }
}

internal fun ok() = BillingResult(BillingClient.BillingResponseCode.OK, "")

class ProductDetails(val productId: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)

    override fun toString() = "ProductDetails($productId)"
}

class Purchase(val products: List<String>, val purchaseToken: String, val developerPayload: String) {
    internal var acknowledged = false
    val purchaseState = PurchaseState.PURCHASED

    object PurchaseState {
        const val PURCHASED = 1
    }

    override fun toString() = "Purchase($products, $purchaseToken)"
}

class QueryProductDetailsParams(val productList: List<Product>) {
    class Product(val productId: String) {
        class Builder {
            private var productId = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = this
            fun build() = Product(productId)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = emptyList<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams {
    class Builder {
        fun setProductType(productType: String) = this
        fun build() = QueryPurchasesParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams(val productDetails: ProductDetails) {
        class Builder {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = emptyList<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?) {
    override fun toString() = "ConsumeResult($billingResult, $purchaseToken)"
}

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) =
    ProductDetailsResult(ok(), params.productList.mapNotNull { PlayStore.products[it.productId] })

/**
 * The product type set on the params is ignored, so every purchase PlayStore holds comes back. The
 * library returns only purchases of the requested type.
 */
suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) = PurchasesResult(ok(), PlayStore.purchases.toList())

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    val purchase = PlayStore.purchases.find { it.purchaseToken == params.purchaseToken }
        ?: return BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase")
    purchase.acknowledged = true
    return ok()
}

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult {
    val removed = PlayStore.purchases.removeAll { it.purchaseToken == params.purchaseToken }
    return ConsumeResult(if (removed) ok() else BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase"),
        params.purchaseToken)
}
