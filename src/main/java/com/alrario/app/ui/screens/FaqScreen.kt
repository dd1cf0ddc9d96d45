/*
 * Shows a fixed, scrolling list of question and answer cards under a back button, a title and an
 * intro, ending with a contact card. FaqScreen walks the private faqItems list of string resource
 * ids in order and resolves each id through the current context on every composition. onBack is
 * wired only to the back button, so leaving the screen is up to the caller.
 */
package com.alrario.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alrario.app.R
import com.alrario.app.ui.components.AlraRioBackground
import com.alrario.app.ui.components.GlassCard
import com.alrario.app.ui.components.TextStoryButton
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.mutedLavender

/**
 * Each pair is a question id and an answer id, and list order is display order. The last pair
 * reuses the card layout for the contact details, so a new question belongs before it to keep
 * contacts at the end.
 */
private val faqItems = listOf(
    R.string.faq_q1 to R.string.faq_a1,
    R.string.faq_q2 to R.string.faq_a2,
    R.string.faq_q3 to R.string.faq_a3,
    R.string.faq_q4 to R.string.faq_a4,
    R.string.faq_q5 to R.string.faq_a5,
    R.string.faq_q6 to R.string.faq_a6,
    R.string.faq_q7 to R.string.faq_a7,
    R.string.faq_q8 to R.string.faq_a8,
    R.string.faq_q9 to R.string.faq_a9,
    R.string.faq_q10 to R.string.faq_a10,
    R.string.faq_contacts_title to R.string.faq_contacts_body,
)

/** The questions and answers, then how to reach support. */
@Composable
fun FaqScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Every label is read with context.getString during composition, so the text follows this
    // context's current resources.
    val context = LocalContext.current
    AlraRioBackground(modifier) {
        // The status bar inset comes before the scroll, so content never scrolls under the status
        // bar. The padding comes after verticalScroll, so it sits inside the scrolled content and
        // moves with it.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TextStoryButton(context.getString(R.string.action_back), onBack)
            Text(context.getString(R.string.faq_title), style = MaterialTheme.typography.headlineSmall, color = creamText)
            Text(context.getString(R.string.faq_intro), style = MaterialTheme.typography.bodyMedium, color = mutedLavender)
            // Each Pair is destructured into its two resource ids, giving one full-width card per
            // pair with the question styled as a title above the answer.
            for ((question, answer) in faqItems) {
                GlassCard(Modifier.fillMaxWidth()) {
                    Text(context.getString(question), style = MaterialTheme.typography.titleMedium, color = creamText)
                    Text(context.getString(answer), style = MaterialTheme.typography.bodyMedium, color = mutedLavender)
                }
            }
        }
    }
}
