/*
 * Models the JSON reply of a share-preparation call, which Gson decodes into nullable fields.
 */
package com.alrario.app.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so callers must null-check each one, including ok and promoted.
 */
data class SharePrepareResponse(
    val ok: Boolean? = null,
    @SerializedName("landingUrl") val landingUrl: String? = null,
    @SerializedName("shareImageUrl") val shareImageUrl: String? = null,
    @SerializedName("shareVideoUrl") val shareVideoUrl: String? = null,
    @SerializedName("publicFactId") val publicFactId: String? = null,
    val promoted: Boolean? = null,
    val error: String? = null,
)
