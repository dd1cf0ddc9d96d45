// Stand-in for the Android-only composition locals of androidx.compose.ui:ui (Android AAR), which the
// desktop Compose jars lack. The stubs' setContent provides them from the hosting activity.
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import android.view.View
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

val LocalView = staticCompositionLocalOf<View> { error("CompositionLocal LocalView not present") }

/**
 * Static here; in Compose UI a compositionLocalOf, recomposing only readers.
 */
val LocalConfiguration = staticCompositionLocalOf<Configuration> {
    error("CompositionLocal LocalConfiguration not present")
}
