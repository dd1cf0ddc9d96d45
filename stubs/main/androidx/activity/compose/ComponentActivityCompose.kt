// Stand-in for androidx.activity.compose.setContent (AndroidX AAR): keeps the content on the activity and
// wraps it in the Android composition locals (context, view, configuration, saved state) of that activity; the view
// is a plain view set as the activity's content, standing for the ComposeView.
package androidx.activity.compose

import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

/**
 * parent is ignored here; in AndroidX it becomes the parent CompositionContext of the new
 * composition.
 */
@Suppress("UNUSED_PARAMETER")
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val activity = this
    // As the real setContent, the content sits in a view of the activity's own content area.
    val view = View(activity).also { setContentView(it) }
    val saved = saveableStateRegistry
    composeContent = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalView provides view,
            LocalConfiguration provides activity.resources.configuration,
            LocalSaveableStateRegistry provides saved,
            content = content,
        )
    }
}
