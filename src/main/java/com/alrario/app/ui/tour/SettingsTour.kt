/*
 * Draws a guided tour overlay for a list of settings steps: a dark scrim with a cut-out around the
 * current target, a gold frame over that target, and a tooltip card with the step text plus Skip
 * and Next/Done buttons. The caller passes the target rectangle in pixels. The overlay pads and
 * caps that rectangle, hands it to TourDimmingScrim for the cut-out, and passes it to
 * computeTooltipTop, which uses overlapsHighlight to place the card above or below the target. The
 * card measures itself after layout and writes its height back into state, so placement starts
 * from a fallback height and is recomputed once the real height is known. Its top and bottom
 * bounds are reported to the caller through the two callbacks.
 */
package com.alrario.app.ui.tour

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.alrario.app.ui.components.PrimaryStoryButton
import com.alrario.app.ui.components.TextStoryButton
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.deepVoid
import com.alrario.app.ui.theme.goldBright
import com.alrario.app.ui.theme.mutedLavender
import kotlin.math.roundToInt

@Composable
fun SettingsTourSpotlightOverlay(
    highlightRect: Rect?,
    stepIndex: Int,
    steps: List<com.alrario.app.ui.tour.SettingsTourStep>,
    onNext: () -> Unit,
    onSkip: () -> Unit,
    onControlsBottomChanged: (Float) -> Unit,
    onControlsTopChanged: (Float) -> Unit = {},
    visible: Boolean = true,
    centerTooltipWhenNoHighlight: Boolean = false,
    pinTooltipToBottom: Boolean = false,
    maxHighlightHeight: Dp = 132.dp,
    welcomeLogoResId: Int? = null,
    welcomeCeremonial: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn for an out-of-range index, which includes an empty step list, or when
    // hidden. This guard is also what makes steps[stepIndex] below safe.
    if (stepIndex !in steps.indices || !visible) return
    val step = steps[stepIndex]
    val isLast = stepIndex == steps.lastIndex
    val density = LocalDensity.current
    val config = LocalConfiguration.current
    val screenHeightPx = with(density) { config.screenHeightDp.dp.toPx() }
    val edgeMarginPx = with(density) { 16.dp.toPx() }
    val tooltipGapPx = with(density) { 12.dp.toPx() }
    // Отступ выделения от края элемента (в пикселях экрана)
    val highlightPadPx = with(density) { 10.dp.toPx() }
    // Ограничиваем высоту выделения
    val maxHighlightHeightPx = with(density) { maxHighlightHeight.toPx() }
    // This estimate stands in for the card height until the card has been measured for the current
    // step; at density 3 it is 534 px.
    val fallbackTooltipHeightPx = with(density) { 178.dp.toPx() }
    // Keyed on stepIndex, so each new step starts unmeasured at 0 and uses the fallback until
    // onGloballyPositioned writes the real height.
    val tooltipHeightPx = remember(stepIndex) { mutableFloatStateOf(0f) }
    val measuredTooltipHeightPx = tooltipHeightPx.floatValue.takeIf { it > 0f } ?: fallbackTooltipHeightPx

    // Расширяем rect с учётом зазора и ограничиваем высоту выделения
    val highlight = highlightRect
        ?.takeIf { it.height >= 4f && it.width >= 4f }
        ?.let { rect ->
            val padded = Rect(
                left = (rect.left - highlightPadPx).coerceAtLeast(0f),
                top = (rect.top - highlightPadPx).coerceAtLeast(0f),
                right = rect.right + highlightPadPx,
                bottom = rect.bottom + highlightPadPx,
            )
            // Rects under 4 px in either dimension count as no target. Padding grows every side,
            // but only left and top are clamped at 0. When the padded rect is too tall, only its
            // bottom is cut, so the top of the target stays framed: with 132 dp at density 3 (396
            // px), a padded rect spanning 200 to 900 becomes 200 to 596.
            if (padded.height > maxHighlightHeightPx) {
                Rect(
                    left = padded.left,
                    top = padded.top,
                    right = padded.right,
                    bottom = padded.top + maxHighlightHeightPx,
                )
            } else {
                padded
            }
        }

    // Координаты кэшируем по шагу.
    var lockedTooltipTopPx by remember(stepIndex) { mutableStateOf<Float?>(null) }
    // The effect re-runs when the step, target, visibility, measured height or pin flag changes.
    // Because the measured height is a key, the stored top follows the real card height as soon as
    // it is reported.
    LaunchedEffect(stepIndex, highlight, visible, measuredTooltipHeightPx, pinTooltipToBottom) {
        if (!visible) {
            lockedTooltipTopPx = null
            return@LaunchedEffect
        }
        lockedTooltipTopPx = computeTooltipTop(
            screenHeightPx = screenHeightPx,
            measuredTooltipHeightPx = measuredTooltipHeightPx,
            edgeMarginPx = edgeMarginPx,
            centerTooltipWhenNoHighlight = centerTooltipWhenNoHighlight,
            paddedHighlight = highlight,
            tooltipGapPx = tooltipGapPx,
            pinTooltipToBottom = pinTooltipToBottom,
        )
    }

    // On the first frame of a step the effect has not stored a value yet, so the same placement is
    // computed inline and the card already has a position.
    val tooltipTopPx = lockedTooltipTopPx ?: computeTooltipTop(
        screenHeightPx = screenHeightPx,
        measuredTooltipHeightPx = measuredTooltipHeightPx,
        edgeMarginPx = edgeMarginPx,
        centerTooltipWhenNoHighlight = centerTooltipWhenNoHighlight,
        paddedHighlight = highlight,
        tooltipGapPx = tooltipGapPx,
        pinTooltipToBottom = pinTooltipToBottom,
    )

    Box(
        modifier = modifier.fillMaxSize(),
    ) {
        // Затемнение с «вырезом» вокруг highlight
        TourDimmingScrim(highlightRect = highlight)

        // The frame is drawn above the scrim through zIndex. It uses the same pixel coordinates as
        // the highlight, converted to dp for its size.
        if (highlight != null) {
            Box(
                modifier = Modifier
                    .zIndex(1f)
                    .offset {
                        IntOffset(
                            x = highlight.left.roundToInt(),
                            y = highlight.top.roundToInt(),
                        )
                    }
                    .width(with(density) { highlight.width.toDp() })
                    .height(with(density) { highlight.height.toDp() })
                    .border(
                        width = 2.5.dp,
                        color = goldBright,
                        shape = RoundedCornerShape(16.dp),
                    ),
            )
        }

        // The ceremonial welcome layout is used only when centering is also requested. It is
        // centered by alignment and does not read tooltipTopPx at all.
        if (welcomeCeremonial && centerTooltipWhenNoHighlight) {
            Column(
                modifier = Modifier
                    .zIndex(2f)
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .onGloballyPositioned { coords ->
                        val bounds = coords.boundsInRoot()
                        // Writing the height changes measuredTooltipHeightPx, which restarts the
                        // placement effect. The cycle settles once the reported height stops
                        // changing.
                        tooltipHeightPx.floatValue = bounds.height
                        onControlsTopChanged(bounds.top)
                        onControlsBottomChanged(bounds.bottom)
                    },
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The logo is optional and decorative, so it carries no content description.
                if (welcomeLogoResId != null) {
                    Image(
                        painter = painterResource(welcomeLogoResId),
                        contentDescription = null,
                        modifier = Modifier
                            .size(128.dp)
                            .clip(RoundedCornerShape(24.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(22.dp))
                        .background(deepVoid.copy(alpha = 0.98f))
                        .border(
                            width = 1.5.dp,
                            color = goldBright.copy(alpha = 0.55f),
                            shape = RoundedCornerShape(22.dp),
                        )
                        .padding(horizontal = 24.dp, vertical = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = step.title,
                        color = creamText,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        text = step.body,
                        color = mutedLavender,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextStoryButton(
                        text = "Пропустить",
                        onClick = onSkip,
                        modifier = Modifier.weight(1f),
                    )
                    // The last step shows a finishing label, but both labels call the same onNext;
                    // the caller decides what happens after the final step.
                    PrimaryStoryButton(
                        text = if (isLast) "Готово" else "Далее",
                        onClick = onNext,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        } else {
            // The regular card is anchored at the top of the overlay and shifted down by
            // tooltipTopPx, so its vertical position comes entirely from computeTooltipTop. When
            // the card is pinned to the bottom, navigation bar insets are added as padding.
            Column(
                modifier = Modifier
                    .zIndex(2f)
                    .align(Alignment.TopCenter)
                    .offset { IntOffset(0, tooltipTopPx.roundToInt()) }
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp)
                    .then(if (pinTooltipToBottom) Modifier.navigationBarsPadding() else Modifier)
                    .onGloballyPositioned { coords ->
                        val bounds = coords.boundsInRoot()
                        // This is the same height feedback as in the ceremonial branch. The bounds
                        // are root coordinates, so the caller can compare them with other rects
                        // measured against the root.
                        tooltipHeightPx.floatValue = bounds.height
                        onControlsTopChanged(bounds.top)
                        onControlsBottomChanged(bounds.bottom)
                    },
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The counter is 1-based, so index 0 of 5 steps reads as step 1 of 5.
                Text(
                    text = "Шаг ${stepIndex + 1} из ${steps.size}",
                    color = goldBright,
                    style = MaterialTheme.typography.labelMedium,
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(deepVoid.copy(alpha = 0.98f))
                        .border(
                            width = 1.dp,
                            color = goldBright.copy(alpha = 0.5f),
                            shape = RoundedCornerShape(18.dp),
                        )
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The line limits keep the card height bounded, which keeps the fallback
                    // estimate and the measured height close: 2 lines for the title and 8 for the
                    // body.
                    Text(
                        text = step.title,
                        color = creamText,
                        style = MaterialTheme.typography.titleMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    Text(
                        text = step.body,
                        color = mutedLavender,
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 8,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextStoryButton(
                        text = "Пропустить",
                        onClick = onSkip,
                        modifier = Modifier.weight(1f),
                    )
                    PrimaryStoryButton(
                        text = if (isLast) "Готово" else "Далее",
                        onClick = onNext,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Dims the whole screen except a rectangular hole around [highlightRect].
 */
@Composable
private fun TourDimmingScrim(
    highlightRect: Rect?,
) {
    val dim = Color.Black.copy(alpha = 0.78f)
    val density = LocalDensity.current

    // Only height is checked here, because the overlay already drops rects narrower than 4 px.
    if (highlightRect == null || highlightRect.height < 4f) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(dim),
        )
        return
    }

    // The hole is a further 6 dp larger than the rect it receives, on top of the overlay's 10 dp,
    // so the gold frame sits inside the bright area with a small margin.
    val pad = with(density) { 6.dp.toPx() }
    val hole = Rect(
        left = (highlightRect.left - pad).coerceAtLeast(0f),
        top = (highlightRect.top - pad).coerceAtLeast(0f),
        right = highlightRect.right + pad,
        bottom = highlightRect.bottom + pad,
    )
    val holeTop = with(density) { hole.top.toDp() }

    // Four dim strips cover everything outside the hole: full-width bands above and below it, and
    // two side strips that span exactly the hole's height, shifted down by holeTop. All positions
    // are measured from this Box's top-left corner.
    Box(modifier = Modifier.fillMaxSize()) {
        // Выше выделения
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(with(density) { hole.top.toDp() })
                .align(Alignment.TopCenter)
                .background(dim),
        )
        // Ниже выделения
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = with(density) { hole.bottom.toDp() })
                .fillMaxHeight()
                .align(Alignment.TopCenter)
                .background(dim),
        )
        // Полоса слева от выделения
        Box(
            modifier = Modifier
                .width(with(density) { hole.left.toDp() })
                .height(with(density) { (hole.bottom - hole.top).toDp() })
                .offset(y = holeTop)
                .align(Alignment.TopStart)
                .background(dim),
        )
        // Полоса справа от выделения
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = with(density) { hole.right.toDp() })
                .height(with(density) { (hole.bottom - hole.top).toDp() })
                .offset(y = holeTop)
                .align(Alignment.TopStart)
                .background(dim),
        )
    }
}

fun Modifier.settingsTourHighlight(active: Boolean): Modifier = this

/**
 * Checks vertical overlap only and treats the gap as a margin on both sides. Take a target
 * spanning 500 to 600, a gap of 12 and a height of 178. A card with top 300 ends at 478, and 478 +
 * 12 = 490 does not pass 500, so the result is false. A card with top 610 starts inside 600 + 12 =
 * 612, so the result is true.
 */
private fun overlapsHighlight(
    paddedHighlight: Rect?,
    measuredTooltipHeightPx: Float,
    tooltipGapPx: Float,
    tooltipTop: Float,
): Boolean {
    if (paddedHighlight == null) return false
    val tooltipBottom = tooltipTop + measuredTooltipHeightPx
    return tooltipBottom + tooltipGapPx > paddedHighlight.top &&
        tooltipTop < paddedHighlight.bottom + tooltipGapPx
}

/**
 * Returns the card's top in pixels. When there is no target, it centers the card or pins it to the
 * bottom. Otherwise it picks the side of the target with room, then corrects the choice if the
 * clamped result still overlaps.
 */
private fun computeTooltipTop(
    screenHeightPx: Float,
    measuredTooltipHeightPx: Float,
    edgeMarginPx: Float,
    centerTooltipWhenNoHighlight: Boolean,
    paddedHighlight: Rect?,
    tooltipGapPx: Float,
    pinTooltipToBottom: Boolean,
): Float {
    // Because bottomPinned is at least edgeMarginPx, every coerceIn range below is non-empty. On a
    // screen shorter than the card plus both margins, both ends collapse to edgeMarginPx.
    val bottomPinned = (screenHeightPx - measuredTooltipHeightPx - edgeMarginPx)
        .coerceAtLeast(edgeMarginPx)
    // With no target, a 2000 px screen and a 178 px card give a centered top of 911.
    if (centerTooltipWhenNoHighlight && paddedHighlight == null) {
        return ((screenHeightPx - measuredTooltipHeightPx) / 2f).coerceAtLeast(edgeMarginPx)
    }
    if (paddedHighlight == null) return bottomPinned

    // Worked case: screen 2000, card 178, margin 16, gap 12, target spanning 500 to 632. Then
    // belowTop is 644 and aboveTop is 310, and both sides fit. Space below is 1368 and space above
    // is 500, so 644 is chosen. It stays 644 after clamping and does not overlap the target.
    val belowTop = paddedHighlight.bottom + tooltipGapPx
    val aboveTop = paddedHighlight.top - measuredTooltipHeightPx - tooltipGapPx
    val belowFits = belowTop + measuredTooltipHeightPx <= screenHeightPx - edgeMarginPx
    val aboveFits = aboveTop >= edgeMarginPx

    val desiredTop = when {
        // When pinning is requested and the bottom spot clears the target, the bottom spot wins
        // outright. In the case above, 1806 is not above 644, so 1806 is returned.
        pinTooltipToBottom &&
            !overlapsHighlight(paddedHighlight, measuredTooltipHeightPx, tooltipGapPx, bottomPinned) ->
            bottomPinned
        else -> when {
        belowFits && aboveFits -> {
            val spaceBelow = screenHeightPx - paddedHighlight.bottom
            val spaceAbove = paddedHighlight.top
            when {
                // Ties go to the below side, and pinning also prefers below when both sides fit.
                spaceBelow >= spaceAbove -> belowTop
                pinTooltipToBottom -> belowTop
                else -> aboveTop
            }
        }
        belowFits -> belowTop
        // If neither side fits, the above position is squeezed into the allowed range. That can
        // cover the target, so the checks after clamping then try to move the card.
        aboveFits -> aboveTop
        else -> (paddedHighlight.top - measuredTooltipHeightPx - tooltipGapPx)
            .coerceIn(edgeMarginPx, bottomPinned)
        }
    }

    // Clamping can push the chosen top back onto the target. The cases below first try above, then
    // below, each within the allowed range.
    val clamped = desiredTop.coerceIn(edgeMarginPx, bottomPinned)
    return when {
        overlapsHighlight(paddedHighlight, measuredTooltipHeightPx, tooltipGapPx, clamped) &&
            aboveFits ->
            aboveTop.coerceAtLeast(edgeMarginPx)
        overlapsHighlight(paddedHighlight, measuredTooltipHeightPx, tooltipGapPx, clamped) &&
            belowFits ->
            belowTop.coerceAtMost(bottomPinned)
        // When neither side has room, the card is put at the top margin.
        overlapsHighlight(paddedHighlight, measuredTooltipHeightPx, tooltipGapPx, clamped) ->
            aboveTop.coerceAtLeast(edgeMarginPx)
        else -> clamped
    }
}
