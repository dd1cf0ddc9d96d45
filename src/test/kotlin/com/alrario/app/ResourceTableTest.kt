/*
 * Checks the packaged resource table against R by reflection. Every R field whose name resolves
 * must map back to the same id and type, and one string must differ between English and Russian.
 * Both tests only read resources.
 */
package com.alrario.app

import android.content.res.Configuration
import android.content.Context
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// The resource table alone: no app start needed.
@Config(application = android.app.Application::class)
class ResourceTableTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun everyShippedIdOfRJavaResolvesToItsOwnTypeAndName() {
        val res = context.resources
        var shipped = 0
        // Each nested class of R is one resource type, and its simpleName is the type name
        // getIdentifier expects.
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // R's fields are static, so getInt(null) reads each id without an instance.
                val id = field.getInt(null)
                // aapt writes dotted style names with dots; R.java holds them with underscores.
                val named = res.getIdentifier(field.name, type.simpleName, context.packageName)
                    .takeIf { it != 0 }
                    ?: res.getIdentifier(field.name.replace('_', '.'), type.simpleName, context.packageName)
                // Names that resolve under neither spelling are skipped and not counted.
                if (named == 0) continue
                shipped++
                assertEquals("${type.simpleName}.${field.name}", id, named)
                assertEquals(type.simpleName, res.getResourceTypeName(id))
            }
        }
        // Makes sure the loop did not pass with nothing checked.
        assertTrue("no R.java resource ships", shipped > 0)
        assertEquals("com.alrario.app:drawable/ic_notification", res.getResourceName(R.drawable.ic_notification))
    }

    @Test
    fun stringsResolveInEnglishAndRussian() {
        fun stringIn(locale: Locale, id: Int): String {
            // A copied configuration with only the locale changed gives a context whose getString
            // picks that language's values.
            val config = Configuration(context.resources.configuration).apply { setLocale(locale) }
            return context.createConfigurationContext(config).getString(id)
        }
        val english = stringIn(Locale.ENGLISH, R.string.status_monitoring)
        val russian = stringIn(Locale("ru"), R.string.status_monitoring)
        assertTrue(english.isNotBlank() && russian.isNotBlank())
        // Different texts show that the Russian value comes from its own translation, not from the
        // same fallback text.
        assertNotEquals(english, russian)
    }
}
