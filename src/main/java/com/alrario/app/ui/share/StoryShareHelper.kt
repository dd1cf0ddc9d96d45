/*
 * Shares a played story through the Android share chooser, attaching the best media it can get.
 * shareStory shows a toast, then on an IO coroutine asks the backend to prepare share assets,
 * picks a landing URL, resolves media and builds the share text, and finally starts the chooser on
 * the main thread. Media is tried in order: server video, server image, then a locally rendered
 * PNG card. All files go into the cache "share" folder and reach other apps through a FileProvider
 * authority built from the package name.
 */
package com.alrario.app.ui.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast
import androidx.core.content.FileProvider
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.data.remote.SharePrepareResponse
import com.alrario.app.domain.StoryShareText
import com.alrario.app.util.StoryLog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shares a story: the server may prepare a video or an image; otherwise a card is rendered
 * locally. The landing page URL is the clickable link in the share text.
 */
object StoryShareHelper {

    /**
     * The mime string becomes the intent's type, so it must match the file's actual format.
     */
    data class ShareMedia(val file: File, val mime: String)

    fun shareStory(
        context: Context,
        artist: String,
        title: String,
        voicedText: String,
        narratorId: String?,
        trackKey: String,
        playedAt: Long,
        script: String? = null,
        audioFile: String? = null,
        voiceId: String? = null,
    ) {
        /**
         * The application context is used throughout because the coroutine keeps running after
         * shareStory returns and starts the activity without a visible caller.
         */
        val appCtx = context.applicationContext
        Toast.makeText(appCtx, R.string.action_share_story, Toast.LENGTH_SHORT).show()

        CoroutineScope(Dispatchers.IO).launch {
            // Any exception from the backend call is logged and turned into null, so a failed
            // request takes the same local fallback path as an unconfigured backend.
            val prepared = runCatching {
                prepareOnServer(artist, title, voicedText, script, narratorId, audioFile, voiceId)
            }.onFailure { e ->
                StoryLog.w("share-prepare failed: ${e.message}")
            }.getOrNull()

            // A blank landing URL from the server counts as missing, so the locally built fact URL
            // is used instead.
            val landingUrl = prepared?.landingUrl?.takeIf { it.isNotBlank() }
                ?: StoryShareText.factLandingUrl(artist, title)

            val media = resolveShareMedia(
                context = appCtx,
                prepared = prepared,
                artist = artist,
                title = title,
                voicedText = voicedText,
                narratorId = narratorId,
                trackKey = trackKey,
                playedAt = playedAt,
            )
            val text = StoryShareText.plainShareMessage(
                artist, title, voicedText, landingUrl,
            )

            // The chooser is started on the main dispatcher after all file and network work has
            // finished on IO.
            withContext(Dispatchers.Main) {
                launchShareIntent(appCtx, media, text)
            }
        }
    }

    private suspend fun prepareOnServer(
        artist: String,
        title: String,
        voicedText: String,
        script: String?,
        narratorId: String?,
        audioFile: String?,
        voiceId: String?,
    ): SharePrepareResponse? {
        val app = AlraRioApp.get()
        // first() reads the stored backend URL once rather than observing later changes.
        val baseUrl = app.settingsDataStore.getBackendUrl().first().trim()
        // With no backend configured the network call is skipped and every caller sees null.
        if (baseUrl.isBlank()) return null
        return app.apiClient.prepareStoryShare(
            baseUrl = baseUrl,
            artist = artist,
            title = title,
            storyText = voicedText,
            script = script,
            narratorId = narratorId,
            audioFile = audioFile,
            voiceId = voiceId,
        )
    }

    private fun resolveShareMedia(
        context: Context,
        prepared: SharePrepareResponse?,
        artist: String,
        title: String,
        voicedText: String,
        narratorId: String?,
        trackKey: String,
        playedAt: Long,
    ): ShareMedia {
        // mkdirs is called on every share. Its result is ignored, and it returns false when the
        // folder already exists.
        val outDir = File(context.cacheDir, "share").also { it.mkdirs() }

        val shortsUrl = prepared?.shareVideoUrl?.takeIf { it.isNotBlank() }
        if (shortsUrl != null) {
            // Timestamped names keep each share in its own file instead of overwriting one a
            // receiving app may still be reading.
            val mp4 = File(outDir, "story-share-${System.currentTimeMillis()}.mp4")
            // If the video download fails, the code falls through to the server image and then to
            // the local card.
            if (downloadToFile(shortsUrl, mp4)) {
                return ShareMedia(file = mp4, mime = "video/mp4")
            }
        }

        val serverImageUrl = prepared?.shareImageUrl?.takeIf { it.isNotBlank() }
        if (serverImageUrl != null) {
            val jpg = File(outDir, "story-share-${System.currentTimeMillis()}.jpg")
            if (downloadToFile(serverImageUrl, jpg)) {
                return ShareMedia(file = jpg, mime = "image/jpeg")
            }
        }

        val variant = StoryShareText.cardVariantSeed(trackKey, playedAt)
        val bitmap = StoryShareCardRenderer.render(
            context = context,
            artist = artist,
            title = title,
            voicedText = voicedText,
            narratorId = narratorId,
            variant = variant,
        )
        val png = File(outDir, "story-share-${System.currentTimeMillis()}.png")
        // PNG is lossless, so the quality value 95 has no effect on the output.
        png.outputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 95, out)
        }
        // The bitmap is recycled only after it has been written to disk. It must not be used after
        // this line.
        bitmap.recycle()
        return ShareMedia(file = png, mime = "image/png")
    }

    private fun downloadToFile(url: String, dest: File): Boolean {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            // Connecting may take up to 12 seconds, and each read may wait up to 45 seconds.
            connection.connectTimeout = 12_000
            connection.readTimeout = 45_000
            connection.instanceFollowRedirects = true
            // HttpURLConnection throws here for HTTP error statuses, which lands in the catch
            // block.
            connection.inputStream.use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
            // A download counts only if the file exceeds 1024 bytes. A smaller body (an error
            // page) is deleted and returns false, so the caller falls through to the next source.
            (dest.length() > 1024L).also { if (!it) dest.delete() }
        } catch (e: Exception) {
            StoryLog.w("share media download failed: ${e.message}")
            // A partial file is deleted so that no truncated file is left in the cache folder.
            dest.delete()
            false
        }
    }

    private fun launchShareIntent(context: Context, media: ShareMedia, text: String) {
        // getUriForFile throws if the file lies outside the paths configured for this authority.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            media.file,
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = media.mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            // The read grant lets the receiving app open the content URI without file access of
            // its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val chooser = Intent.createChooser(
            intent,
            context.getString(R.string.action_share_story),
        ).apply {
            // NEW_TASK is needed because the chooser is started from the application context
            // rather than from an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}
