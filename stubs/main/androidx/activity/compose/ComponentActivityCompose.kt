// Stand-in for androidx.activity.compose.setContent (AndroidX AAR): keeps the content on the activity and
// wraps it in the Android composition locals (context, view, configuration) of that activity.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

@Suppress("UNUSED_PARAMETER")
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val activity = this
    composeContent = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalView provides activity.window.decorView,
            LocalConfiguration provides activity.resources.configuration,
            content = content,
        )
    }
}
