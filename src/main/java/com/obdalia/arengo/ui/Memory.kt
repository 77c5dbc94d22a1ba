/*
 * Renders the memory pane from a MemoryModel. MemoryPane reads model.hold and a local deletion
 * flag to decide which blocking dialogs to layer on top, then chooses a layout from twoPane and
 * model.open. PageList shows one of three things: the startup message, an empty state, or a lazy
 * list keyed by page id. Editor shows a status header and two text fields that pass every edit
 * straight to the model. shortWhen turns an ISO instant string into a short day-and-month label.
 */
package com.obdalia.arengo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.obdalia.arengo.R
import com.obdalia.arengo.memory.PageSummary
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Memory pane: the Pages list and a plain editor. A conflict or a missing
 * page holds the editor behind a dialog that forces one decision. Two-pane on
 * wide panels, single-pane with back on narrow ones.
 */
@Composable
fun MemoryPane(model: MemoryModel, twoPane: Boolean, banner: String, modifier: Modifier = Modifier) {
    // Local remembered state, set only by the editor's remove button. Either dialog button and any
    // dismissal clear it, so the confirmation never reopens by itself.
    var confirmDeletion by remember { mutableStateOf(false) }
    val hold = model.hold
    // Any hold other than None shows this dialog. Conflict selects the conflict strings and
    // actions, and every other hold value selects the missing-page ones.
    if (hold != Hold.None) {
        val conflict = hold == Hold.Conflict
        // onDismissRequest is empty and back press and outside clicks are disabled, so the dialog
        // stays up until model.hold becomes None.
        AlertDialog(
            onDismissRequest = { },
            title = { Text(stringResource(if (conflict) R.string.conflict_title else R.string.missing_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(if (conflict) R.string.conflict_choice else R.string.missing_choice))
                    model.message?.let { Text(it, color = ink) }
                    // Only a conflict adds this third choice. It is the same CopyDraftAction that
                    // the missing case uses as its confirm button.
                    if (conflict) TextButton(onClick = CopyDraftAction(model), content = keepBothButton)
                }
            },
            confirmButton = {
                TextButton(onClick = if (conflict) model::keepMine else CopyDraftAction(model)) {
                    Text(stringResource(if (conflict) R.string.keep_mine else R.string.save_as_new))
                }
            },
            dismissButton = {
                TextButton(onClick = if (conflict) model::useSaved else model::discardTyping) {
                    Text(stringResource(if (conflict) R.string.use_saved else R.string.discard_typing))
                }
            },
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        )
    }
    // Can show at the same time as the hold dialog, since the two conditions are checked
    // separately.
    if (confirmDeletion) {
        // The flag is cleared before model.remove runs, so the dialog closes even if removal
        // changes the open page.
        AlertDialog(
            onDismissRequest = { confirmDeletion = false },
            title = removeTitle,
            text = removeBody,
            confirmButton = {
                TextButton(onClick = { confirmDeletion = false; model.remove() }, content = removeButton)
            },
            dismissButton = {
                TextButton(onClick = { confirmDeletion = false }, content = cancelMemoryButton)
            },
        )
    }
    when {
        // Two-pane always shows both panes, with the list fixed at 300dp and the editor taking the
        // remaining width through weight. Single-pane shows the list when nothing is open and the
        // editor with a back button otherwise.
        twoPane -> Row(modifier.fillMaxSize()) {
            PageList(model, banner, Modifier.width(300.dp).fillMaxHeight().background(panel))
            Editor(model, { confirmDeletion = true }, showBack = false, modifier = Modifier.weight(1f).fillMaxHeight().background(writing))
        }
        model.open == null -> PageList(model, banner, modifier.fillMaxSize().background(panel))
        else -> Editor(model, { confirmDeletion = true }, showBack = true, modifier = modifier.fillMaxSize().background(writing))
    }
}

@Composable
private fun PageList(model: MemoryModel, banner: String, modifier: Modifier) {
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.pages),
                color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f).padding(start = 12.dp),
            )
            // The new-page button is hidden whenever startupMessage is set, matching the branch
            // below that replaces the list with that message.
            if (model.startupMessage == null) TextButton(onClick = model::create, content = newPageButton)
        }
        Text(
            banner,
            color = muted, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 8.dp),
        )
        // Copied to a local so the null check smart-casts it to String for the Text below, which a
        // model property read would not allow.
        val startupMessage = model.startupMessage
        when {
            startupMessage != null -> Column(
                Modifier.padding(horizontal = 20.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(startupMessage, color = ink, fontSize = 16.sp)
            }
            // Reached only when there is no startup message, so an empty list and a startup
            // message never show together.
            model.pages.isEmpty() -> Column(
                Modifier.padding(horizontal = 20.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(stringResource(R.string.no_pages), color = ink, fontSize = 20.sp, fontWeight = FontWeight.Medium)
                Text(stringResource(R.string.no_pages_detail), color = muted, fontSize = 16.sp)
            }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                val rows = model.pages
                val row = PageItemContent(rows, model)
                // Keys come from each PageSummary's id, so Compose keeps each row's item state
                // tied to its page when the list reorders. The !! below requires every key to be
                // non-null.
                val key = ItemKeyFunction({ (it as PageSummary).id }, rows)
                items(
                    rows.size,
                    key = { key(it)!! },
                    contentType = ItemContentTypeFunction(DefaultItemKey, rows),
                ) { row(this, it) }
            }
        }
    }
}

@Composable
private fun Editor(model: MemoryModel, onRemove: () -> Unit, showBack: Boolean, modifier: Modifier) {
    // In two-pane mode Editor is shown even with no page open, so it falls back to a prompt and
    // returns before building the fields.
    if (model.open == null) {
        Column(modifier.padding(28.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.choose_page),
                color = muted, fontSize = 18.sp)
        }
        return
    }
    // Both fields share these colors. Transparent indicators remove the underline so the fields
    // blend into the writing background.
    val field = TextFieldDefaults.colors(
        focusedTextColor = ink,
        unfocusedTextColor = ink,
        focusedContainerColor = writing,
        unfocusedContainerColor = writing,
        cursorColor = accent,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
    )
    Column(modifier) {
        // Header: back (narrow), status, delete.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showBack) {
                TextButton(onClick = model::close, content = backButton)
            }
            Text(
                statusText(model),
                color = muted, fontSize = 13.sp,
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            )
            TextButton(onClick = onRemove, content = removeButtonMuted)
        }
        // The field shows model.title and sends each change to editTitle, so typed text appears
        // only once the model updates title.
        TextField(
            value = model.title,
            onValueChange = model::editTitle,
            textStyle = TextStyle(color = ink, fontSize = 28.sp, fontWeight = FontWeight.Medium),
            placeholder = titleHint,
            colors = field,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        )
        // Weight 1 makes the body fill the height left under the header and title, with a 240dp
        // floor.
        TextField(
            value = model.body,
            onValueChange = model::editBody,
            textStyle = TextStyle(color = ink, fontSize = 18.sp, lineHeight = 28.sp),
            placeholder = bodyHint,
            colors = field,
            modifier = Modifier.fillMaxWidth().weight(1f).heightIn(min = 240.dp).padding(horizontal = 12.dp),
        )
    }
}

@Composable
private fun statusText(model: MemoryModel): String = model.message ?: when (model.notice) {
    EditorNotice.Dirty -> stringResource(R.string.not_saved)
    EditorNotice.Saved -> stringResource(R.string.saved_here)
    EditorNotice.Conflict -> stringResource(R.string.conflict)
    EditorNotice.Missing -> stringResource(R.string.missing)
}

/**
 * Uses the device's default time zone, so the same instant can fall on a different day on another
 * device. Any exception, such as an unparseable string, yields an empty label instead of failing
 * the row.
 */
internal fun shortWhen(iso: String): String = try {
    DateTimeFormatter.ofPattern("d MMM")
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(iso))
} catch (e: Exception) {
    ""
}
