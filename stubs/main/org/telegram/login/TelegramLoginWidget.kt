// Stand-in for Telegram's login widget (the telegram.org page the app shows): one button that answers
// with the widget's payload fields (id, first_name, username, auth_date, hash) for a fixed test user.
// The hash is a plain SHA-256 of the data-check string: no bot token exists here to sign with.
package org.telegram.login

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import org.json.JSONObject
import java.security.MessageDigest

@Composable
fun TelegramLoginWidget(botUsername: String, onAuth: (JSONObject) -> Unit) {
    TextButton(onClick = {
        val fields = sortedMapOf(
            "auth_date" to (System.currentTimeMillis() / 1000).toString(),
            "first_name" to "Listener",
            "id" to "1001",
            "username" to "listener_of_$botUsername",
        )
        val check = fields.entries.joinToString("\n") { "${it.key}=${it.value}" }
        val hash = MessageDigest.getInstance("SHA-256").digest(check.toByteArray()).joinToString("") { "%02x".format(it) }
        onAuth(JSONObject(fields as Map<*, *>).put("hash", hash))
    }) { Text("Log in with Telegram") }
}
