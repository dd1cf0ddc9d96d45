/*
 * Billing actions for the account screen: reading the current tier, starting a web payment and
 * buying through Google Play. Each one reports through the state holders or callbacks it is given
 * instead of returning a value, so the caller owns the loading, error and status state. The Play
 * path turns the billing library's callbacks into awaited values, one CompletableDeferred each. It
 * hands the purchase token to the backend for verification before calling onPaid.
 */
package com.alrario.app.ui.screens

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.util.StoryLog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.CompletableDeferred

/**
 * Reads the tier from the backend; a failed call leaves the shown status as it was.
 */
internal suspend fun refreshBilling(
    app: AlraRioApp,
    backendUrl: MutableState<String>,
    premiumActive: MutableState<Boolean>,
    premiumUntil: MutableState<Long?>,
    autoRenew: MutableState<Boolean>,
    cardSaved: MutableState<Boolean>,
) {
    val status = try {
        app.apiClient.fetchBillingStatus(backendUrl.value)
    } catch (e: Exception) {
        StoryLog.e("Billing status failed", e)
        return
    }
    val entitlement = status.entitlement
    // A null or false premium both read as false; premiumUntil becomes null when no entitlement
    // came back.
    premiumActive.value = status.premium == true
    premiumUntil.value = entitlement?.premiumUntil
    // == true turns a missing entitlement or a missing field into false.
    autoRenew.value = entitlement?.autoRenew == true
    cardSaved.value = entitlement?.cardSaved == true
}

/**
 * Asks the backend for a web payment of planId; onPaymentUrl gets the page where the user pays.
 */
internal suspend fun pay(
    app: AlraRioApp,
    backendUrl: String,
    email: String,
    planId: String,
    autoRenew: Boolean,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    onPaymentUrl: (String) -> Unit,
) {
    // Checked before loading starts, so this return leaves the loading state untouched; a
    // whitespace-only email counts as blank.
    if (email.isBlank()) {
        setError(app.getString(R.string.billing_email_required))
        return
    }
    setLoading(true)
    // Clearing the old error before the call keeps a stale message from showing during a retry.
    setError(null)
    try {
        // The email is trimmed here, after the blank check.
        val r = app.apiClient.createPayment(backendUrl, email.trim(), planId, autoRenew)
        val url = r.paymentUrl
        // Success needs a non-blank URL; otherwise the server's error text is shown, or the
        // generic failure text if there is none.
        if (url.isNullOrBlank()) {
            setError(r.error ?: app.getString(R.string.billing_payment_failed))
        } else {
            onPaymentUrl(url)
        }
    } catch (e: Exception) {
        setError(e.message ?: app.getString(R.string.billing_payment_failed))
    } finally {
        // finally resets loading after success, a server error and an exception alike.
        setLoading(false)
    }
}

/**
 * Buys planId through Play; only a purchase Play reports paid goes to the backend, whose check
 * alone grants the plan (onPaid then refreshes the status).
 */
internal suspend fun payWithGooglePlay(
    app: AlraRioApp,
    activity: Activity?,
    backendUrl: String,
    planId: String,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    onPaid: () -> Unit,
) {
    // Play's purchase flow needs an Activity; without one, nothing is started and loading is never
    // set.
    if (activity == null) {
        setError(app.getString(R.string.billing_play_activity_required))
        return
    }
    setLoading(true)
    setError(null)
    val failed = app.getString(R.string.billing_payment_failed)
    // Each of these three deferreds bridges one library listener to this suspend function; each
    // completes once, and any later result is ignored.
    val connected = CompletableDeferred<BillingResult>()
    val details = CompletableDeferred<List<ProductDetails>>()
    val purchases = CompletableDeferred<List<Purchase>?>()
    // The purchase listener is set when the client is built, before any flow starts; a null list
    // from Play completes the deferred with null.
    val client = BillingClient.newBuilder(activity).setListener { _, list -> purchases.complete(list) }.build()
    try {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                connected.complete(result)
            }

            override fun onBillingServiceDisconnected() {
                // A disconnect before setup ends the wait with a result that is not OK; after
                // setup it has no effect, since the deferred is already complete.
                connected.complete(BillingResult(-1))
            }
        })
        if (connected.await().responseCode != BillingClient.BillingResponseCode.OK) {
            setError(failed)
            return
        }
        // planId doubles as the Play product id and is queried as a subscription.
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(planId)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build(),
        ) { _, list -> details.complete(list) }
        // Only the first returned product is used; an empty list ends with the failure text.
        val found = details.await().firstOrNull()
        if (found == null) {
            setError(failed)
            return
        }
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(found).build()),
            )
            .build()
        // The flow's return value is not checked; the outcome arrives through the purchase
        // listener.
        client.launchBillingFlow(activity, flowParams)
        // Only a PURCHASED entry counts, so a null list or a list holding only pending purchases
        // ends in an error.
        val token = purchases.await()
            ?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            ?.purchaseToken
        if (token == null) {
            setError(failed)
            return
        }
        val r = app.apiClient.verifyPlayPurchase(backendUrl, planId, token)
        // The error text falls back from the server's error, to its hint, to the generic failure
        // text.
        if (r.ok == true) onPaid() else setError(r.error ?: r.hint ?: failed)
    } catch (e: Exception) {
        setError(e.message ?: failed)
    } finally {
        // The early returns above also pass through here, so the client is always closed and
        // loading always reset.
        client.endConnection()
        setLoading(false)
    }
}
