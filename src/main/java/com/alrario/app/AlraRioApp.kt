/*
 * Builds the app's components once per process in onCreate, in dependency order. The settings
 * store comes first, then backend auth and the API client, then the account managers. One
 * HistoryDatabase is shared by the story and scrobble repositories, and the orchestrator and
 * monitor lifecycle are built last because they consume the rest. Long-running work runs in
 * appScope on the main dispatcher under a SupervisorJob, so one failed child coroutine does not
 * cancel its siblings. The companion's get() hands the instance to code without a Context. The
 * sync entry points run the account settings sync before saving a sync code, and the sign-in path
 * also merges story history.
 */
package com.alrario.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.alrario.app.data.local.SettingsDataStore
import com.alrario.app.data.remote.AccountAuthManager
import com.alrario.app.data.remote.AccountSyncManager
import com.alrario.app.data.remote.ApiClient
import com.alrario.app.data.remote.BackendAuthManager
import com.alrario.app.data.remote.MetadataCache
import com.alrario.app.data.remote.MetadataEnricher
import com.alrario.app.data.repository.HistoryDatabase
import com.alrario.app.data.repository.OfflinePackRepository
import com.alrario.app.data.repository.ScrobbleRepository
import com.alrario.app.data.repository.StoryRepository
import com.alrario.app.data.repository.saveSyncCodeAfterHistorySync
import com.alrario.app.data.repository.saveSyncCodeAfterSettingsSync
import com.alrario.app.domain.MonitorLifecycle
import com.alrario.app.domain.StoryOrchestrator
import com.alrario.app.domain.StoryShareText
import com.alrario.app.domain.TriggerEngine
import com.alrario.app.media.MediaControllerManager
import com.alrario.app.media.StoryPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The application: creates and holds the app's components, and starts music monitoring (which
 * runs unless the power mode is OFF).
 */
class AlraRioApp : Application() {
    /** Lives as long as the process; runs on the main thread. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Each lateinit field is assigned only in onCreate. Reading one before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var settingsDataStore: SettingsDataStore
        private set
    lateinit var apiClient: ApiClient
        private set
    lateinit var backendAuthManager: BackendAuthManager
        private set
    lateinit var accountAuthManager: AccountAuthManager
        private set
    lateinit var accountSyncManager: AccountSyncManager
        private set
    lateinit var storyRepository: StoryRepository
        private set
    lateinit var scrobbleRepository: ScrobbleRepository
        private set
    lateinit var offlinePackRepository: OfflinePackRepository
        private set
    lateinit var mediaControllerManager: MediaControllerManager
        private set
    lateinit var storyOrchestrator: StoryOrchestrator
        private set
    lateinit var monitorLifecycle: MonitorLifecycle
        private set

    override fun onCreate() {
        super.onCreate()
        // Set before any component is built, so get() already returns this instance during the
        // rest of onCreate and never throws after it.
        instance = this
        createNotificationChannels()
        settingsDataStore = SettingsDataStore(this)
        backendAuthManager = BackendAuthManager(settingsDataStore)
        // The client takes the auth manager, so BackendAuthManager has to exist first.
        apiClient = ApiClient(settingsDataStore, backendAuthManager)
        accountAuthManager = AccountAuthManager(apiClient, backendAuthManager)
        accountSyncManager = AccountSyncManager(settingsDataStore, apiClient)
        // A single database instance backs both repositories built below, so story history and
        // scrobbles go through the same object.
        val db = HistoryDatabase(this)
        storyRepository = StoryRepository(this, settingsDataStore, apiClient, db)
        scrobbleRepository = ScrobbleRepository(db)
        offlinePackRepository = OfflinePackRepository(settingsDataStore, storyRepository, appScope)
        mediaControllerManager = MediaControllerManager(this)
        // The player, trigger engine and metadata cache are built inline and no reference is kept
        // here, so the orchestrator is their only holder.
        storyOrchestrator = StoryOrchestrator(
            this, appScope, settingsDataStore, storyRepository, mediaControllerManager, StoryPlayer(this), TriggerEngine(),
            MetadataCache(MetadataEnricher(settingsDataStore, apiClient)),
        )
        monitorLifecycle = MonitorLifecycle(
            this, appScope, settingsDataStore, mediaControllerManager, storyOrchestrator, scrobbleRepository,
        )
        // Dispatchers.Main dispatches rather than running at once, so this body starts after
        // onCreate returns, after both start() calls below. The two reloads run one after the
        // other, story history first.
        appScope.launch {
            storyRepository.reloadHistory()
            scrobbleRepository.reload()
        }
        // Collects for the whole process lifetime and never completes, copying every backendUrl
        // emission into StoryShareText.
        appScope.launch { settingsDataStore.backendUrl.collect { StoryShareText.backendBaseUrl = it } }
        storyOrchestrator.start()
        monitorLifecycle.start()
    }

    suspend fun syncSettingsWithServer() {
        // Reads the backend URL once with first() instead of following later changes.
        accountSyncManager.syncSettings(settingsDataStore.backendUrl.first())
        storyRepository.saveSyncCodeAfterSettingsSync(accountId())
    }

    /**
     * Takes one snapshot of the raw preferences and reads the account id key from it directly.
     */
    private suspend fun accountId() = settingsDataStore.dataStore.data.first()[SettingsDataStore.KEY_ACCOUNT_ID].orEmpty()

    /** After a sign-in: the account's settings, then its story history merged both ways. */
    suspend fun syncAccountDataWithServer(backendUrl: String) {
        // Settings go first; the history sync then sends the local history as it stands at this
        // moment.
        accountSyncManager.syncSettings(backendUrl)
        // The server's reply to the history sync is merged into the repository, and only after
        // that is the sync code saved.
        storyRepository.mergeServerHistory(accountSyncManager.syncHistory(backendUrl, storyRepository.history.value))
        storyRepository.saveSyncCodeAfterHistorySync(accountId())
    }

    /** The backend URL setting changed its meaning (a new language): calls probe the backend anew. */
    suspend fun applyDefaultForegroundBackendBaseUrl() {
        // Clears the client's cache before updating the share text. The value set here is read
        // once with first() and does not wait for the collector started in onCreate.
        apiClient.invalidateCache()
        StoryShareText.backendBaseUrl = settingsDataStore.backendUrl.first()
    }

    /**
     * The "monitor" channel uses low importance. Calling createNotificationChannel again for an
     * existing id only updates its name and description, so this is harmless on every launch.
     */
    private fun createNotificationChannels() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel("monitor", getString(R.string.channel_monitor_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.channel_monitor_description) },
        )
    }

    companion object {
        @Volatile
        private var instance: AlraRioApp? = null

        /**
         * Throws IllegalStateException if called before onCreate has stored the instance.
         */
        fun get(): AlraRioApp = checkNotNull(instance)
    }
}
