// Stand-in for androidx.activity.ComponentActivity (AndroidX AAR): a plain Activity that keeps the
// Compose content set on it, for the host (the device stand-in) to render, and the content's saved
// state, which a recreated activity gets back.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateRegistry

open class ComponentActivity : Activity() {
    /** The content given to setContent, read by whatever renders this activity's window. */
    var composeContent: (@Composable () -> Unit)? = null

    /** What the content keeps with rememberSaveable; restored from the instance this one replaces. */
    val saveableStateRegistry: SaveableStateRegistry by lazy {
        @Suppress("UNCHECKED_CAST")
        SaveableStateRegistry(lastNonConfigurationInstance as? Map<String, List<Any?>>) { true }
    }

    /**
     * State survives only recreation in the same process; AndroidX saves it to the Bundle, which
     * outlives process death.
     */
    override fun onRetainNonConfigurationInstance(): Any? = saveableStateRegistry.performSave()
}
