/*
 * Two full-width settings rows, a radio choice and a labelled switch, put their selection
 * semantics on the whole Row and give the inner RadioButton or Switch a null callback. The control
 * only draws the state, and a tap anywhere on the row reaches the one handler. Each row's enabled
 * flag both greys the control and blocks the row's click.
 */
package com.alrario.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.alrario.app.ui.theme.creamText
import com.alrario.app.ui.theme.mutedLavender

/** One choice of a settings radio group; the whole row is the tap target. */
@Composable
internal fun PreferenceRadioRow(
    label: String,
    selected: Boolean,
    onSelect: () -> Unit,
    detail: String? = null,
    enabled: Boolean = true,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected, enabled, Role.RadioButton, onClick = onSelect)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick = null makes the RadioButton non-clickable, so it adds no second, smaller tap
        // target inside the selectable row.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Column(Modifier.padding(start = 8.dp)) {
            Text(label, style = MaterialTheme.typography.bodyLarge, color = creamText)
            // The detail line is optional; when it is null only the label is drawn.
            detail?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = mutedLavender) }
        }
    }
}

/** A labelled switch; disabled rows ignore taps. */
@Composable
internal fun SettingSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(checked, enabled, Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all width left after the switch, so the Switch sits at the
        // end edge even for short labels.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = creamText)
        // As in the radio row, null keeps the Switch passive; toggleable calls onCheckedChange
        // with the inverse of checked, so a tap on an off row passes true.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}
