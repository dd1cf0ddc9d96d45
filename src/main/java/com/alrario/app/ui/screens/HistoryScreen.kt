/*
 * Lists the stored story history from the app's storyRepository as cards in a lazy list, with a
 * back button and title as the first item and an empty-state line when nothing is stored. Each
 * card starts collapsed and shows only artist and title. Tapping the card opens it to the voiced
 * text, the vote state or like and dislike buttons, a share action and a collapse button. Votes
 * are written through storyRepository.voteStory in a coroutine scoped to the card, and the card
 * shows whatever vote the history flow carries for that entry.
 */
package com.alrario.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alrario.app.AlraRioApp
import com.alrario.app.R
import com.alrario.app.data.local.StoryHistoryEntry
import com.alrario.app.ui.components.AlraRioBackground
import com.alrario.app.ui.components.GlassCard
import com.alrario.app.ui.components.SecondaryStoryButton
import com.alrario.app.ui.components.TextStoryButton
import com.alrario.app.ui.share.StoryShareHelper
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.goldBright
import com.alrario.app.ui.theme.mutedLavender
import kotlinx.coroutines.launch

/** The stored stories, newest first; each opens to its text, share and vote. */
@Composable
fun HistoryScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The cast requires the application class to be AlraRioApp; any other application object
    // throws ClassCastException here.
    val app = context.applicationContext as AlraRioApp
    // Starts from an empty list until the history flow first emits, so the empty-state line can
    // appear briefly before real entries arrive.
    val entries by app.storyRepository.history.collectAsState(emptyList())
    AlraRioBackground(modifier) {
        LazyColumn(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The back button and title share one list item, so they scroll away together with the
            // entries.
            item {
                TextStoryButton(context.getString(R.string.action_back), onBack)
                Text(context.getString(R.string.history_title), style = MaterialTheme.typography.headlineSmall, color = creamText)
            }
            // The empty-state line is its own item and is added only while entries is empty.
            if (entries.isEmpty()) item { Text(context.getString(R.string.history_empty), color = mutedLavender) }
            // Keying items by id keeps each card's remembered expanded flag with its entry when
            // entries are inserted or reordered.
            items(entries, key = { it.id }) { HistoryEntryCard(app, it) }
        }
    }
}

@Composable
private fun HistoryEntryCard(app: AlraRioApp, entry: StoryHistoryEntry) {
    val context = LocalContext.current
    // The scope belongs to this card's place in composition, so a vote still in flight is
    // cancelled if the card leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on entry.id, so the flag goes back to collapsed if this slot ever shows a different
    // entry.
    var expanded by remember(entry.id) { mutableStateOf(false) }
    GlassCard(Modifier.fillMaxWidth().clickable { expanded = !expanded }) {
        Text("${entry.artist} — ${entry.title}", style = MaterialTheme.typography.titleMedium, color = creamText)
        if (!expanded) {
            Text(context.getString(R.string.history_tap_to_expand), color = mutedLavender)
            // Returning early from the card's content lambda skips the body, vote and buttons, so
            // a collapsed card shows only its heading and the hint.
            return@GlassCard
        }
        Text(entry.displayVoicedText, color = mutedLavender)
        // A vote from the feedback prompt carries its reasons after a colon.
        when (entry.vote?.substringBefore(':')) {
            "like" -> Text(context.getString(R.string.history_voted_like), color = goldBright)
            "dislike" -> Text(context.getString(R.string.history_voted_dislike), color = goldBright)
            else -> {
                // Any vote whose prefix is neither like nor dislike lands here, and so does a null
                // vote; both show the rating buttons. For example, "dislike:voice" reads as
                // dislike and shows the disliked label.
                Text(context.getString(R.string.history_rate_story), color = creamText)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for ((vote, label) in listOf("like" to R.string.feedback_like, "dislike" to R.string.feedback_dislike)) {
                        // A vote cast from history is the bare word with no reasons, sent with the
                        // entry's trackKey and script.
                        SecondaryStoryButton(context.getString(label), { scope.launch { app.storyRepository.voteStory(entry.trackKey, entry.script, vote) } })
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shares the same displayed text the card shows, using the entry's stored playedAt
            // rather than the current time.
            SecondaryStoryButton(context.getString(R.string.action_share_story), {
                StoryShareHelper.shareStory(
                    context = context,
                    artist = entry.artist,
                    title = entry.title,
                    voicedText = entry.displayVoicedText,
                    narratorId = entry.storyNarrator,
                    trackKey = entry.trackKey,
                    playedAt = entry.playedAt,
                    script = entry.script,
                )
            })
            // Collapsing only clears the flag; tapping the card body toggles it as well.
            TextStoryButton(context.getString(R.string.history_collapse), { expanded = false })
        }
    }
}
