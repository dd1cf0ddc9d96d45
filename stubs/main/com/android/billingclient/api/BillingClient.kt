// Stand-in for Google Play Billing (com.android.billingclient:billing, an AAR Maven Central lacks): only the
// members the app calls. No store stands behind it: the products asked for are offered, and every purchase
// flow ends with the user having paid nothing (USER_CANCELED, no purchase).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class Purchase(val purchaseToken: String, val purchaseState: Int) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

/**
 * Carries only the id; the library's ProductDetails also holds name, title and offer details.
 */
class ProductDetails(val productId: String)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, details: List<ProductDetails>)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

class QueryProductDetailsParams(val productIds: List<String>) {
    class Product(val productId: String) {
        class Builder {
            private var id = ""
            fun setProductId(productId: String) = apply { id = productId }
            /**
             * The type is dropped, so products of any type are answered alike.
             */
            fun setProductType(type: String) = this
            fun build() = Product(id)
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var products = emptyList<Product>()
        fun setProductList(list: List<Product>) = apply { products = list }
        fun build() = QueryProductDetailsParams(products.map { it.productId })
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val details: List<ProductDetailsParams>) {
    class ProductDetailsParams(val productDetails: ProductDetails) {
        class Builder {
            private var details: ProductDetails? = null
            fun setProductDetails(d: ProductDetails) = apply { details = d }
            fun build() = ProductDetailsParams(checkNotNull(details))
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var details = emptyList<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { details = list }
        fun build() = BillingFlowParams(details)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val main = Handler(Looper.getMainLooper())

    object ProductType {
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(l: PurchasesUpdatedListener) = apply { listener = l }
        /**
         * Needs only a listener; the library's build also throws unless enablePendingPurchases was
         * called.
         */
        fun build() = BillingClient(checkNotNull(listener))
    }

    fun startConnection(l: BillingClientStateListener) {
        // Setup always succeeds, and onBillingServiceDisconnected is never called.
        main.post { l.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, l: ProductDetailsResponseListener) {
        main.post { l.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), params.productIds.map(::ProductDetails)) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Does nothing; the library releases its service connection here.
     */
    fun endConnection() {}

    companion object {
        @JvmStatic fun newBuilder(context: Context) = Builder()
    }
}
