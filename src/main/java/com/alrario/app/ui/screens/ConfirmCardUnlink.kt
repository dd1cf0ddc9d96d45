/*
 * Unlinks the saved card through the backend and mirrors the result into Compose state. A loading
 * flag brackets the call. On success it clears the auto-renew and card flags, closes the confirm
 * dialog and reloads billing. Any failure ends as a message.
 */
package com.alrario.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrario.app.AlraRioApp
import com.alrario.app.R

internal suspend fun confirmCardUnlink(
    app: AlraRioApp,
    context: Context,
    unlinkLoading: MutableState<Boolean>,
    unlinkMessage: MutableState<String?>,
    backendUrl: MutableState<String>,
    autoRenew: MutableState<Boolean>,
    cardSaved: MutableState<Boolean>,
    showUnlinkConfirm: MutableState<Boolean>,
    premiumActive: MutableState<Boolean>,
    premiumUntil: MutableState<Long?>,
) {
    unlinkLoading.value = true
    unlinkMessage.value = null
    try {
        val r = app.apiClient.unlinkCard(backendUrl.value)
        // A null ok counts as failure, the same as false.
        if (r.ok == true) {
            unlinkMessage.value = r.message ?: context.getString(R.string.billing_unlink_card_done)
            autoRenew.value = false
            cardSaved.value = false
            showUnlinkConfirm.value = false
            refreshBilling(app, backendUrl, premiumActive, premiumUntil, autoRenew, cardSaved)
        } else {
            unlinkMessage.value = r.error ?: context.getString(R.string.billing_unlink_card_failed)
        }
    } catch (e: Exception) {
        unlinkMessage.value = e.message ?: context.getString(R.string.billing_unlink_card_failed)
    } finally {
        // Runs after success, error or exception, so the loading flag never stays stuck on.
        unlinkLoading.value = false
    }
}
