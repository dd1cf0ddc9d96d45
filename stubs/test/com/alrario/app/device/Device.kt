// Device stand-in: plays the phone for the app under Robolectric. It starts the backend stand-in on a
// free loopback port and points the app's backend-URL setting at it, boots the app through its
// manifest Application, launches the launcher activity, renders the activity's Compose content with
// ImageComposeScene and runs commands (see README): taps, typing, back, waiting, screenshots, granting
// access, other apps' media sessions, the app's notifications and the services the app starts.
package com.alrario.app.device

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.UserHandle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import com.alrario.app.AlraRioApp
import com.alrario.app.backend.BackendStandIn
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventDispatcherOwner
import androidx.navigationevent.NavigationEventInput
import androidx.navigationevent.OnBackCompletedFallback
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.EncodedImageFormat
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

class Device(private val out: (String) -> Unit = ::println) : AutoCloseable {
    val backend = BackendStandIn()
    val app = RuntimeEnvironment.getApplication() as AlraRioApp
    private val pkg = app.packageName
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private val sessions = app.getSystemService(MediaSessionManager::class.java)
    private val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    private val players = HashMap<String, Pair<MediaSession, MediaController>>()
    private var listener: NotificationListenerService? = null
    private var nanos = 0L
    private val controller: ActivityController<out Activity>
    private val activity = mutableStateOf<Activity?>(null)
    // The system back: Compose back handlers first; with none, the fallback is the activity's own back.
    private var backFellThrough = false
    private val backDispatcher = NavigationEventDispatcher(OnBackCompletedFallback { backFellThrough = true })
    private val backInput = BackKey().also { backDispatcher.addInput(it) }
    private val backOwner = object : NavigationEventDispatcherOwner {
        override val navigationEventDispatcher = backDispatcher
    }
    val scene: ImageComposeScene

    init {
        // The phone's media player: any audio the app plays lasts as long as its WAV header says.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(audioMillis(it), 100) }
        runBlocking { app.settingsDataStore.setBackendUrl(backend.url) }
        // As the launcher does: the activity that answers MAIN/LAUNCHER for this package.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg)
        val name = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, launch.setClassName(pkg, name)).setup()
        activity.value = controller.get()
        val metrics = app.resources.displayMetrics
        scene = ImageComposeScene(metrics.widthPixels, metrics.heightPixels, Density(metrics.density), coroutineContext = Dispatchers.Main) {
            CompositionLocalProvider(LocalNavigationEventDispatcherOwner provides backOwner) {
                (activity.value as? ComponentActivity)?.composeContent?.invoke()
            }
        }
        settle()
    }

    /** Lets [ms] of main-looper and real time pass, one 48 ms frame at a time. */
    fun pass(ms: Long) {
        val startNanos = nanos
        val startReal = System.nanoTime()
        while (nanos - startNanos < ms * 1_000_000) {
            // Time moves forward in 48 ms frames, which is coarser than the roughly 16.7 ms frame
            // of a 60 Hz display, so anything due within a frame happens at the end of that frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(48))
            // A recreated activity (Activity.recreate) is a new instance with a new window: the old
            // content goes, the new one shows.
            if (controller.get() !== activity.value) {
                activity.value = null
                scene.render(nanos)
                activity.value = controller.get()
            }
            nanos += 48_000_000
            scene.render(nanos)
            routeIntents()
            val ahead = (nanos - startNanos) - (System.nanoTime() - startReal)
            if (ahead > 0) Thread.sleep(ahead / 1_000_000)
        }
    }

    fun settle() = pass(900)

    private fun audioMillis(source: DataSource): Int = runCatching {
        val where = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
        val bytes = if (where.startsWith("http")) URL(where).readBytes() else File(where.removePrefix("file://")).readBytes()
        val byteRate = ByteBuffer.wrap(bytes, 28, 4).order(ByteOrder.LITTLE_ENDIAN).int
        ((bytes.size - 44) * 1000L / byteRate).toInt()
    }.getOrDefault(3000)

    // The screen's layers, topmost first: the last semantics owner (dialogs, popups) lies on top.
    private fun layers(): List<List<Pair<String, SemanticsNode>>> =
        scene.semanticsOwners.reversed().map { owner ->
            owner.getAllSemanticsNodes(mergingEnabled = true).mapNotNull { n ->
                val parts = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                    n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                parts.takeIf { it.isNotEmpty() }?.joinToString(" | ")?.let { it to n }
            }
        }

    private fun nodes(): List<Pair<String, SemanticsNode>> = layers().flatten()

    fun texts(): List<String> = nodes().map { it.first }

    // As a phone does, the topmost layer showing the text; in it, the exact text first, then a text
    // containing it; among those, what can be clicked first.
    private fun find(text: String): SemanticsNode {
        val all = nodes()
        val matches = layers().firstNotNullOfOrNull { layer ->
            layer.filter { text in it.first.split(" | ") }.ifEmpty { layer.filter { text in it.first } }.ifEmpty { null }
        }.orEmpty().map { it.second }
        return matches.firstOrNull { SemanticsActions.OnClick in it.config } ?: matches.firstOrNull()
            ?: error("No visible text \"$text\"; visible: ${all.map { it.first }}")
    }

    fun tap(text: String) {
        scrollIntoView(text)
        val c = find(text).boundsInRoot.center
        val t = nanos / 1_000_000
        scene.sendPointerEvent(PointerEventType.Move, c, timeMillis = t)
        scene.sendPointerEvent(PointerEventType.Press, c, timeMillis = t + 1)
        scene.sendPointerEvent(PointerEventType.Release, c, timeMillis = t + 2)
        settle()
    }

    // As a user scrolls: a text off the screen is brought to the middle of its scrolling parent.
    private fun scrollIntoView(text: String) {
        val screen = 0f..app.resources.displayMetrics.heightPixels.toFloat()
        fun middle(n: SemanticsNode) = n.positionInRoot.y + n.size.height / 2f
        val node = find(text)
        if (middle(node) in screen) return
        val parent = generateSequence(node.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return
        parent.config[SemanticsActions.ScrollBy].action?.invoke(0f, middle(node) - parent.boundsInRoot.center.y)
        repeat(40) { if (middle(find(text)) !in screen) pass(48) }
    }

    fun type(label: String, value: String) {
        val node = nodes().firstOrNull { label in it.first && it.second.config.getOrNull(SemanticsActions.SetText) != null }?.second
            ?: error("No text field labelled \"$label\"")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    fun back() {
        backFellThrough = false
        backInput.press()
        if (backFellThrough) @Suppress("DEPRECATION") activity.value?.onBackPressed()
        settle()
    }

    fun screenshot(path: String) {
        val file = File(path).absoluteFile.also { it.parentFile?.mkdirs() }
        file.writeBytes(scene.render(nanos).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        out("saved ${file.path}")
    }

    fun grantNotificationPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        settle()
    }

    /** Notification access: the system records it and binds the app's notification listener. */
    fun grantNotificationAccess() {
        val found = app.packageManager.queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(pkg), 0)
        val component = ComponentName(pkg, found.first().serviceInfo.name)
        shadowOf(notifications).setNotificationListenerAccessGranted(component, true)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(component.className) as Class<NotificationListenerService>
        // The listener is created, bound and told it is connected here, straight after access is
        // granted, rather than being bound later by the system.
        listener = Robolectric.buildService(cls).create().bind().get().also { it.onListenerConnected() }
        out("notification listener bound: ${component.className}")
        settle()
    }

    /** Another app's media session: [playing] null keeps its state, a null [track] keeps its metadata. */
    fun player(packageName: String, playing: Boolean?, track: List<String>?) {
        val (session, ctl) = players.getOrPut(packageName) {
            val session = MediaSession(app, packageName)
            val ctl = MediaController(app, session.sessionToken)
            shadowOf(ctl).setPackageName(packageName)
            shadowOf(ctl).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f).build())
            shadowOf(sessions).addController(ctl)
            session to ctl
        }
        if (track != null) {
            // Every track reports a 180-second duration, and every state change reports position 0
            // at speed 1, whatever a real player app would publish.
            val meta = MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_ARTIST, track[0])
                .putString(MediaMetadata.METADATA_KEY_TITLE, track[1])
                .putString(MediaMetadata.METADATA_KEY_ALBUM, track.getOrNull(2))
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 180_000)
                .build()
            shadowOf(ctl).setMetadata(meta)
            shadowOf(ctl).executeOnMetadataChanged(meta)
        }
        if (playing != null) {
            val state = PlaybackState.Builder()
                .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, 0, 1f, SystemClock.elapsedRealtime())
                .setActions(PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE)
                .build()
            shadowOf(ctl).setPlaybackState(state)
            shadowOf(ctl).executeOnPlaybackStateChanged(state)
        }
        postPlayerNotification(packageName, session, ctl)
        settle()
    }

    // The player's media notification, as the system hands it to a bound notification listener.
    private fun postPlayerNotification(packageName: String, session: MediaSession, ctl: MediaController) {
        val l = listener ?: return
        val meta = ctl.metadata
        val n = Notification.Builder(app, "media")
            .setContentTitle(meta?.getString(MediaMetadata.METADATA_KEY_TITLE))
            .setContentText(meta?.getString(MediaMetadata.METADATA_KEY_ARTIST))
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken))
            .build()
        val sbn = StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0, n, UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis())
        shadowOf(l).addActiveNotification(sbn)
        l.onNotificationPosted(sbn)
    }

    private fun appNotifications() = shadowOf(notifications).allNotifications

    fun printNotifications() {
        val all = appNotifications()
        if (all.isEmpty()) out("no notification")
        for (n in all) {
            out("notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} / ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            out("  actions: ${n.actions.orEmpty().joinToString { it.title }}")
        }
    }

    /** Fires the notification action titled [label], or the notification's own tap for "open". */
    fun fire(label: String) {
        val n = appNotifications()
        val intent = if (label == "open") {
            n.firstNotNullOf { it.contentIntent }
        } else {
            n.flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title.toString() == label }?.actionIntent
                ?: error("No notification action \"$label\"")
        }
        intent.send()
        settle()
    }

    // What the system does with the intents the app sends: services start, our activity gets its
    // new intent, other activities are only reported.
    private fun routeIntents() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className)
            val running = services[cls]
            if (running != null) {
                // Each repeated start passes start id 2, whereas Android gives every start of a
                // service a new, increasing start id.
                running.withIntent(intent).startCommand(0, 2)
            } else {
                @Suppress("UNCHECKED_CAST")
                services[cls] = Robolectric.buildService(cls as Class<Service>, intent).create().startCommand(0, 1)
                out("service started: ${cls.simpleName}")
            }
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(Class.forName(intent.component!!.className))?.destroy()
        }
        services.entries.removeAll { (cls, c) ->
            shadowOf(c.get()).isStoppedBySelf.also { if (it) { c.destroy(); out("service stopped: ${cls.simpleName}") } }
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            if (intent.component?.className == controller.get().javaClass.name) {
                controller.newIntent(intent)
            } else {
                // Activities other than the app's own are only reported and never launched, unlike
                // Android, which would start them.
                out("activity started: ${intent.action ?: intent.component} ${intent.dataString.orEmpty()}".trimEnd())
            }
        }
    }

    /** Runs one script line and reports it on the transcript. */
    fun run(line: String) {
        val cmd = line.trim()
        if (cmd.isEmpty() || cmd.startsWith("#")) return
        out("> $cmd")
        val word = cmd.substringBefore(' ')
        val rest = cmd.substringAfter(' ', "").trim()
        val fields = rest.split('|').map { it.trim() }
        runCatching {
            when (word) {
                "tap" -> tap(rest)
                "type" -> type(rest.substringBefore('=').trim(), rest.substringAfter('=').trim())
                "back" -> back()
                "wait" -> pass(rest.toLong())
                "texts" -> texts().forEach { out("  $it") }
                "screenshot" -> screenshot(rest)
                "grant" -> if (rest == "access") grantNotificationAccess() else grantNotificationPermission()
                "play" -> player(fields[0], true, fields.drop(1).takeIf { it.size >= 2 })
                "pause" -> player(fields[0], false, null)
                "track" -> player(fields[0], null, fields.drop(1))
                "notification" -> printNotifications()
                "fire" -> fire(rest)
                "services" -> services.keys.forEach { out("  running: ${it.simpleName}") }
                else -> error("Unknown command: $word")
            }
        }.onFailure { out("error: ${it.message}") }
    }

    override fun close() {
        scene.close()
        services.values.forEach { runCatching { it.destroy() } }
        backend.close()
    }
}

private class BackKey : NavigationEventInput() {
    fun press() = dispatchOnBackCompleted()
}
