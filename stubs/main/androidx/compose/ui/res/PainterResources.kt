// Stand-in for the Android painterResource(Int) of androidx.compose.ui:ui (Android AAR): decodes the
// drawable's PNG from the app's resources with Skia and paints it as a bitmap.
package androidx.compose.ui.res

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext
import org.jetbrains.skia.Image

@Composable
fun painterResource(@DrawableRes id: Int): Painter {
    val resources = LocalContext.current.resources
    return remember(id) {
        // Only encoded bitmaps decode here; the real function also loads vector drawables.
        val bytes = resources.openRawResource(id).use { it.readBytes() }
        BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }
}
