/*
 * Shared Compose building blocks of the app's night look: a full-screen gradient backdrop, the
 * two-colour title, a glass card, three button styles and an animated vinyl disc. Each one wraps a
 * Material or foundation element and fixes its colours, shapes and padding from the theme palette.
 * Screens pass only text, callbacks, content and a modifier.
 */
package com.alrario.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alrario.app.R
import com.alrario.app.ui.theme.accentCyan
import com.alrario.app.ui.theme.accentPink
import com.alrario.app.ui.theme.accentViolet
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.deepVoid
import com.alrario.app.ui.theme.glassBorder
import com.alrario.app.ui.theme.goldBright
import com.alrario.app.ui.theme.mutedLavender
import com.alrario.app.ui.theme.nightPlum
import com.alrario.app.ui.theme.surfaceElevated
import com.alrario.app.ui.theme.surfaceGlass

/** Full-screen night gradient behind every screen. */
@Composable
fun AlraRioBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // The gradient starts and ends on deepVoid, so the plum band sits mid-screen and the top and
    // bottom edges match.
    Box(
        modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(deepVoid, nightPlum, deepVoid))),
        content = content,
    )
}

/** The app name: a cream prefix and a gold accent. */
@Composable
fun BrandTitle(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    Text(
        buildAnnotatedString {
            // Both parts come from string resources and sit in one Text, so they wrap and scale as
            // a single run of type.
            withStyle(SpanStyle(color = creamText)) { append(context.getString(R.string.brand_title_prefix)) }
            withStyle(SpanStyle(color = goldBright)) { append(context.getString(R.string.brand_title_accent)) }
        },
        modifier = modifier,
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
    )
}

/** Translucent rounded card; [elevated] darkens it, [glowCorner] lights its top-left corner. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    elevated: Boolean = false,
    glowCorner: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape serves both clip and border, so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(20.dp)
    // Order matters here. clip comes first, so both backgrounds are clipped. padding comes last,
    // so the 18dp inset moves only the content while the fills and border span the whole card.
    Column(
        modifier
            .clip(shape)
            .background(if (elevated) surfaceElevated else surfaceGlass)
            .then(
                if (glowCorner) {
                    // The glow is a second background drawn over the base, centred at the card's
                    // top-left corner with a 420-pixel radius; the earlier clip keeps it inside
                    // the rounded shape.
                    Modifier.background(
                        Brush.radialGradient(listOf(accentViolet.copy(alpha = 0.35f), Color.Transparent), Offset.Zero, 420f),
                    )
                } else {
                    // The empty Modifier leaves the chain unchanged when no glow is asked for.
                    Modifier
                },
            )
            .border(1.dp, glassBorder, shape)
            .padding(18.dp),
        content = content,
    )
}

/**
 * Filled call-to-action with a fixed 52dp height and a 26dp corner, half the height, so its ends
 * are fully round.
 */
@Composable
fun PrimaryStoryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(26.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accentViolet, contentColor = deepVoid),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Outlined variant with cream text; its height comes from Material defaults, not a fixed value.
 */
@Composable
fun SecondaryStoryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = creamText),
    ) {
        Text(text)
    }
}

/**
 * Lowest-emphasis action: text only, in muted lavender.
 */
@Composable
fun TextStoryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    TextButton(onClick = onClick, modifier = modifier) {
        Text(text, color = mutedLavender)
    }
}

/** A vinyl record; [rotate] spins it slowly. */
@Composable
fun VinylDisc(size: Dp, rotate: Boolean = false, modifier: Modifier = Modifier) {
    // One full turn every 6000 ms. Linear easing with Restart hides the jump from 360 back to 0,
    // since both angles look the same.
    val angle = if (rotate) {
        rememberInfiniteTransition(label = "vinyl").animateFloat(
            0f, 360f, infiniteRepeatable(tween(6000, easing = LinearEasing), RepeatMode.Restart), label = "vinylAngle",
        ).value
    } else {
        // A still disc is drawn at 0 degrees.
        0f
    }
    // rotate turns the drawing about the centre of the sized canvas.
    Canvas(modifier.size(size).rotate(angle)) {
        // this.size is the drawing area, not the size parameter; half its smaller side lets the
        // disc fit a non-square canvas.
        val r = this.size.minDimension / 2
        drawCircle(Color(0xFF111018), r)
        // Draws five grooves from 0.55r to 0.95r in steps of 0.1r; for example, i = 3 gives 0.75r.
        for (i in 1..5) drawCircle(mutedLavender.copy(alpha = 0.12f), r * (0.45f + i * 0.1f), style = Stroke(1f))
        // The label covers 0.32r; pink at both ends of the sweep makes the colours meet without a
        // seam.
        drawCircle(Brush.sweepGradient(listOf(accentPink, accentViolet, accentCyan, accentPink)), r * 0.32f)
        // The centre hole is 0.06r wide, in the background colour.
        drawCircle(deepVoid, r * 0.06f)
    }
}
