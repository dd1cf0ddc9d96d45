// Starts the device stand-in (Device) under Robolectric and feeds it the script named by the system
// property device.script (a file, or "-" for stdin), one command a line; see README.
package com.alrario.app.device

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import kotlin.system.exitProcess

/**
 * The screen is fixed at 411×891 dp at xhdpi, whatever the device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class DeviceStandIn {
    @Test
    fun run() {
        val script = System.getProperty("device.script") ?: "-"
        val lines = if (script == "-") System.`in`.bufferedReader().lineSequence() else File(script).readLines().asSequence()
        Device().use { device -> lines.forEach(device::run) }
    }
}

fun main() {
    exitProcess(if (JUnitCore.runClasses(DeviceStandIn::class.java).wasSuccessful()) 0 else 1)
}
