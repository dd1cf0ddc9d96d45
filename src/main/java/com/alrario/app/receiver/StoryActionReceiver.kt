/*
 * Forwards the monitor notification's manual-story broadcast to the story orchestrator, which it
 * reaches through the application object, and logs the request first.
 */
package com.alrario.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alrario.app.AlraRioApp
import com.alrario.app.util.StoryLog

/** The monitor notification's "tell a story" action. */
class StoryActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so a stray intent never starts a story.
        if (intent.action != ACTION_MANUAL_STORY) return
        StoryLog.i("Notification action: manual story")
        (context.applicationContext as AlraRioApp).storyOrchestrator.requestManualStory()
    }

    companion object {
        const val ACTION_MANUAL_STORY = "com.alrario.app.ACTION_MANUAL_STORY"
    }
}
