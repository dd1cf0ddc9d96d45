/*
 * Starts a purchase of the chosen plan either through Google Play billing or through a backend
 * payment link. Loading and error state are set by callbacks handed to payWithGooglePlay or pay.
 * On Play success it closes the confirm dialog and reloads billing. On the link route it closes
 * the dialog, keeps the URL and opens it in a viewer.
 */
package com.alrario.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.alrario.app.AlraRioApp
import com.alrario.app.ui.components.BillingPlanOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun runBillingPurchase(
    usePlayBilling: Boolean,
    app: AlraRioApp,
    context: Context,
    selectedPlan: BillingPlanOption,
    backendUrl: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    showConfirmDialog: MutableState<Boolean>,
    premiumActive: MutableState<Boolean>,
    premiumUntil: MutableState<Long?>,
    autoRenew: MutableState<Boolean>,
    cardSaved: MutableState<Boolean>,
    email: MutableState<String>,
    paymentUrl: MutableState<String?>,
) {
    if (usePlayBilling) {
        // A context that is not an Activity is passed as null rather than failing the cast.
        payWithGooglePlay(
            app,
            context as? Activity,
            backendUrl.value,
            selectedPlan.id,
            { loading.value = it },
            { error.value = it },
        ) {
            showConfirmDialog.value = false
            // The refresh runs as its own coroutine on scope, so the success callback returns
            // without waiting for it.
            scope.launch {
                refreshBilling(
                    app,
                    backendUrl,
                    premiumActive,
                    premiumUntil,
                    autoRenew,
                    cardSaved,
                )
            }
        }
    } else {
        pay(
            app,
            backendUrl.value,
            email.value,
            selectedPlan.id,
            true,
            { loading.value = it },
            { error.value = it },
        ) {
            showConfirmDialog.value = false
            // The payment page opens and its URL stays shown; billing is not refreshed here.
            paymentUrl.value = it
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
        }
    }
}
