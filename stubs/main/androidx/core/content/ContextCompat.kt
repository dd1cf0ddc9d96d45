// Stand-in for androidx.core.content.ContextCompat (AndroidX AAR), handing on to the platform Context.
package androidx.core.content

import android.content.Context

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
