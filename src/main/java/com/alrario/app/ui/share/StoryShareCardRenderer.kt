/*
 * Paints a square share image in one pass: first a diagonal gradient whose last colour depends on
 * variant, then the narrator avatar in the top-left, then text blocks stacked downward by a shared
 * y cursor. Each call returns a new ARGB bitmap, and nothing is kept between calls. The voice
 * gender comes from the settings store through runBlocking, so the calling thread waits on that
 * read.
 */
package com.alrario.app.ui.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.compose.ui.graphics.toArgb
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.domain.StoryNarrator
import com.alrario.app.ui.PersonaAvatars
import com.alrario.app.ui.theme.accentCyan
import com.alrario.app.ui.theme.accentPink
import com.alrario.app.ui.theme.accentViolet
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.deepVoid
import com.alrario.app.ui.theme.goldBright
import com.alrario.app.ui.theme.mutedLavender
import com.alrario.app.ui.theme.nightPlum
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Draws the local share card: the narrator's picture (in the voice's gender), the track, the story
 * text and the app name on a gradient picked by [variant]. Called off the main thread.
 */
object StoryShareCardRenderer {
    private const val SIZE = 1080
    private val accents = listOf(accentViolet, accentPink, accentCyan)

    fun render(
        context: Context,
        artist: String,
        title: String,
        voicedText: String,
        narratorId: String?,
        variant: Int,
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // floorMod keeps every variant in range. Variant 4 gives index 1 (pink) and variant -1
        // gives index 2 (cyan), where plain % would give -1.
        val accent = accents[Math.floorMod(variant, accents.size)].toArgb()
        canvas.drawPaint(Paint().apply {
            // With null positions the three colours are spread evenly from the top-left corner to
            // the bottom-right corner.
            shader = LinearGradient(0f, 0f, SIZE.toFloat(), SIZE.toFloat(), intArrayOf(deepVoid.toArgb(), nightPlum.toArgb(), accent), null, Shader.TileMode.CLAMP)
        })
        val pad = 80f
        // Text width is 1080 minus both 80 px margins, which is 920 px.
        val width = SIZE - 2 * pad.toInt()
        val gender = runBlocking { AlraRioApp.get().settingsDataStore.ttsGender.first() }
        context.getDrawable(PersonaAvatars.drawableRes(StoryNarrator.fromId(narratorId), gender))?.run {
            setBounds(pad.toInt(), pad.toInt(), pad.toInt() + 200, pad.toInt() + 200)
            draw(canvas)
        }
        // The first text block starts at 316 px, which is 36 px below the avatar's bottom edge at
        // 280 px.
        var y = pad + 236f
        fun block(text: String, size: Float, color: Int, maxLines: Int) {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; this.color = color }
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setMaxLines(maxLines).build()
            // save and restore keep this block's translate from shifting the blocks drawn after
            // it.
            canvas.save()
            canvas.translate(pad, y)
            layout.draw(canvas)
            canvas.restore()
            // Advancing by the laid-out height plus a 36 px gap keeps blocks from overlapping, so
            // the call order below sets their top-to-bottom order.
            y += layout.height + 36f
        }
        block(artist, 56f, goldBright.toArgb(), 2)
        block(title, 48f, creamText.toArgb(), 2)
        block(voicedText, 38f, mutedLavender.toArgb(), 14)
        val brand = context.getString(R.string.brand_title_prefix) + context.getString(R.string.brand_title_accent)
        block(brand, 40f, creamText.toArgb(), 1)
        return bitmap
    }
}
