// Stand-in for androidx.activity.ComponentActivity (AndroidX AAR): a plain Activity that keeps the
// Compose content set on it, for the host (the device stand-in) to render.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    /** The content given to setContent, read by whatever renders this activity's window. */
    var composeContent: (@Composable () -> Unit)? = null
}
