/*
 * Renders the account connection screen as one scrolling column driven by ConnectionModel. Each
 * Connection state picks its own headline, text and buttons, and account actions are forwarded to
 * model methods rather than handled here. PagesSection then shows whether local pages are linked
 * to a workspace folder and offers linking through ConnectPages, syncing, disconnecting and
 * settling listed conflicts. The UI keeps only a few pieces of state of its own: whether the
 * disconnect dialog is open and the choices of the folder step. Everything else is re-read from
 * the model on each recomposition.
 */
package com.obdalia.arengo.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdalia.arengo.R
import com.obdalia.arengo.account.Connection
import com.obdalia.arengo.account.ConnectionModel
import com.obdalia.arengo.memory.ConflictKind
import com.obdalia.arengo.memory.SyncConflict
import com.obdalia.arengo.sync.SyncEngine
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import androidx.compose.ui.res.stringResource

/**
 * Shows the state of the account connection with the action that fits it,
 * followed by the pages sync section.
 */
@Composable
fun ConnectPlace(model: ConnectionModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Uses remember rather than rememberSaveable, so an open dialog does not survive activity
    // recreation. PagesSection can only set this flag, and disconnectPages runs only from the
    // confirm button.
    var confirmingDisconnect by remember { mutableStateOf(false) }

    // Placed before the Column so the dialog shows over the screen while the flag is true.
    // Confirm, cancel and outside dismissal each clear the flag.
    if (confirmingDisconnect) {
        AlertDialog(
            onDismissRequest = { confirmingDisconnect = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmingDisconnect = false
                    model.disconnectPages()
                }, content = disconnectButton)
            },
            dismissButton = {
                TextButton(onClick = { confirmingDisconnect = false }, content = cancelButton)
            },
            title = disconnectTitle,
            text = disconnectBody,
        )
    }

    // verticalScroll comes before padding, so the padding sits inside the scrolling content rather
    // than around a fixed viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(writing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            stringResource(R.string.connect),
            color = ink,
            fontSize = 28.sp,
            fontWeight = FontWeight.Medium,
        )

        // Binding connection in the when subject lets each is branch smart-cast it and read fields
        // such as code, approveUrl, message, reached and email.
        when (val connection = model.connection) {
            Connection.LocalOnly -> {
                Headline(stringResource(R.string.connect_title))
                Body(stringResource(R.string.connect_local_body))
                // LocalPreview is offered only in LocalOnly and SignedOut, the two states where no
                // sign-in is under way or finished.
                LocalPreview(model)
                Action(stringResource(R.string.sign_in)) { model.signIn() }
            }

            Connection.Starting -> {
                Headline(stringResource(R.string.connect_starting))
                // model.origin fills the placeholder in the starting text.
                Body(stringResource(R.string.connect_starting_body, model.origin))
                TextButton(onClick = { model.cancelSignIn() }, content = cancelButtonMuted)
            }

            is Connection.Approving -> {
                Headline(stringResource(R.string.connect_approve_title))
                Text(
                    connection.code,
                    color = ink,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
                Body(stringResource(R.string.connect_approve_body))
                Action(stringResource(R.string.open_website)) {
                    // startActivity throws ActivityNotFoundException when no activity handles
                    // ACTION_VIEW for the URI. Catching it keeps the tap from crashing and leaves
                    // the screen as it was.
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(connection.approveUrl)))
                    } catch (_: ActivityNotFoundException) {
                        // No app can open the link.
                    }
                }
                TextButton(onClick = { model.cancelSignIn() }, content = cancelButtonMuted)
            }

            Connection.Checking -> {
                Headline(stringResource(R.string.connect_checking))
                Body(stringResource(R.string.connect_checking_body))
            }

            is Connection.Waiting -> {
                Headline(stringResource(R.string.connect_waiting))
                Body(connection.message)
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Action(stringResource(R.string.check_again)) { model.checkAgain() }
                    // Sign out is disabled while model.busy is true, whereas Check again stays
                    // enabled.
                    TextButton(onClick = { model.signOut() }, enabled = !model.busy, content = signOutButton)
                }
            }

            is Connection.SignedOut -> {
                Headline(stringResource(R.string.connect_signed_out))
                Body(connection.message)
                LocalPreview(model)
                Action(stringResource(R.string.sign_in)) { model.signIn() }
            }

            is Connection.Connected -> {
                // The reached flag chooses the headline, and the same flag below adds the
                // not-reached text and the Check again button.
                Headline(stringResource(
                    if (connection.reached) R.string.connect_connected else R.string.connect_not_reached,
                ))
                // listOfNotNull drops a missing email or workspace. With both missing, the joined
                // text is empty and Body draws nothing.
                val facts = listOfNotNull(
                    connection.email?.let { stringResource(R.string.connect_as, it) },
                    connection.workspace?.let { stringResource(R.string.connect_workspace, it) },
                )
                Body(facts.joinToString("\n"))
                if (!connection.reached) {
                    Body(stringResource(R.string.connect_not_reached_body))
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    if (!connection.reached) {
                        Action(stringResource(R.string.check_again)) { model.checkAgain() }
                    }
                    TextButton(onClick = { model.signOut() }, enabled = !model.busy, content = signOutButton)
                }
                Body(stringResource(R.string.sign_out_note))
            }
        }

        // The model message appears below whichever state branch ran.
        model.message?.let {
            Text(it, color = accent, fontSize = 15.sp)
        }

        Spacer(Modifier.height(16.dp))
        // The section gets only a callback that opens the confirmation dialog, never a direct path
        // to disconnectPages.
        PagesSection(model, onDisconnect = { confirmingDisconnect = true })
    }
}

@Composable
private fun PagesSection(model: ConnectionModel, onDisconnect: () -> Unit) {
    val link = model.link
    // Null for every state other than Connected, so later checks treat null as signed out or in
    // the middle of sign-in.
    val connected = model.connection as? Connection.Connected

    Text(
        stringResource(R.string.pages_section),
        color = ink,
        fontSize = 20.sp,
        fontWeight = FontWeight.Medium,
    )

    // The early return leaves only the title and the unavailable note, with no link, sync or
    // conflict controls.
    if (!model.syncAvailable) {
        Body(stringResource(R.string.pages_unavailable))
        return
    }

    if (link == null) {
        // Not linked yet: offer connecting once the account is reachable.
        Body(stringResource(R.string.pages_local_only, model.localPages))
        // This when has no else branch, so connected-but-not-reached draws nothing here.
        when {
            connected != null && connected.reached -> ConnectPages(model)
            connected == null -> Body(stringResource(R.string.pages_sign_in_first))
            // Connected but not reached: the section above already offers
            // checking again. Nothing to add here.
        }
        return
    }

    // Without an email, the first 8 characters of accountId stand in; take returns the whole id if
    // it is shorter.
    Body(stringResource(R.string.pages_linked, link.remoteRootTitle, link.email ?: link.accountId.take(8)))

    // A sync only runs while the account that made the link is signed in;
    // this says why it cannot run otherwise.
    val sameAccount = connected?.accountId == link.accountId
    // The connected != null check, here and in the Row below, keeps signed-out states from showing
    // the other-account note or the sync button. This matters because sameAccount alone would be
    // true whenever both sides are null.
    if (connected != null && !sameAccount) {
        Body(stringResource(R.string.pages_other_account))
    }

    // Text returns Unit, never null, so the elvis branch runs only when lastSyncAt is null. A set
    // timestamp is formatted by longWhen and followed by model.lastReport, or by an empty string
    // when that is null.
    link.lastSyncAt?.let {
        Text(
            stringResource(R.string.pages_last_sync, longWhen(it), model.lastReport ?: ""),
            color = muted,
            fontSize = 14.sp,
        )
    } ?: Text(stringResource(R.string.pages_never_synced), color = muted, fontSize = 14.sp)

    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        if (connected != null && sameAccount) {
            // The label and enabled state both follow model.busy, so during a sync the button
            // shows the syncing text and cannot be tapped again.
            val label = stringResource(if (model.busy) R.string.syncing else R.string.sync_now)
            Action(label, enabled = !model.busy) { model.syncNow() }
        }
        // Disconnect stays available whenever a link exists, even when signed out or on another
        // account, but not while the model is busy.
        TextButton(onClick = onDisconnect, enabled = !model.busy, content = disconnectButtonMuted)
    }

    Body(stringResource(R.string.pages_scope_note))

    if (model.conflicts.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.conflicts_title, model.conflicts.size),
            color = ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        // Choosing needs the linked account signed in and no sync running.
        val canChoose = connected != null && sameAccount && !model.busy
        // Each row resolves its conflict by conflict.id, passing true for keeping the local
        // version and false for taking the workspace one.
        model.conflicts.forEach { conflict ->
            ConflictRow(conflict, canChoose) { keepMine ->
                model.resolve(conflict.id, keepMine)
            }
        }
    }
}

/** The step that connects the local pages to a workspace folder, existing or new. */
@Composable
private fun ConnectPages(model: ConnectionModel) {
    // rememberSaveable keeps the open step, the typed name and the pick across recreation. While
    // starting is false, only the Connect pages button shows, and it both opens the step and asks
    // the model to load folders.
    var starting by rememberSaveable { mutableStateOf(false) }
    // Default name for a new folder. Edits are capped at 120 characters by take in onValueChange.
    var name by rememberSaveable { mutableStateOf("Arengo for Android") }
    // Null means create a new folder called name; otherwise this holds the id of one of
    // model.folders.
    var picked by rememberSaveable { mutableStateOf<String?>(null) }

    if (!starting) {
        Action(stringResource(R.string.connect_pages)) {
            starting = true
            model.loadFolders()
        }
        return
    }

    Body(stringResource(R.string.connect_pages_body, model.localPages))
    val folders = model.folders

    Text(stringResource(R.string.connect_pages_where), color = ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    Choice(selected = picked == null, label = stringResource(R.string.connect_pages_new_folder)) { picked = null }
    // The name field shows only while the new-folder choice is selected, but name keeps its text
    // when a folder is picked.
    if (picked == null) {
        TextField(
            value = name,
            onValueChange = { name = it.take(120) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = panel,
                unfocusedContainerColor = panel,
                cursorColor = accent,
            ),
        )
    }
    when {
        // A null list is shown as still loading and an empty list as nothing to pick. Only a
        // non-empty list adds one Choice per folder.
        folders == null -> Text(stringResource(R.string.connect_pages_loading), color = muted, fontSize = 14.sp)
        folders.isEmpty() -> Text(stringResource(R.string.connect_pages_no_folders), color = muted, fontSize = 14.sp)
        else -> folders.forEach { folder ->
            Choice(selected = picked == folder.id, label = folder.title) { picked = folder.id }
        }
    }

    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Enabled when the model is not busy and there is either a picked folder or a non-blank
        // name. For example, a name of three spaces with no pick leaves it disabled.
        Action(
            stringResource(R.string.connect_and_sync),
            enabled = !model.busy && (picked != null || name.isNotBlank()),
        ) {
            // With picked null, find matches no folder, so chosen is null. name is passed to
            // connectPages in every case.
            val chosen = folders?.find { it.id == picked }
                ?.let { SyncEngine.FolderChoice(it.id, it.title) }
            model.connectPages(chosen, name)
            // Closing the step right after the call returns the section to the single Connect
            // pages button, and the result then shows through model state.
            starting = false
        }
        TextButton(onClick = { starting = false }, content = cancelButtonMuted)
    }
}

/**
 * Draws one conflict as a rounded card with its title, a reason and, where it exists, a short
 * workspace preview. Both buttons follow canChoose, and choose receives true for the local version
 * and false for the workspace one.
 */
@Composable
private fun ConflictRow(conflict: SyncConflict, canChoose: Boolean, choose: (Boolean) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(panel)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(conflict.title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        // Used as an expression, this when must cover every ConflictKind, so a new kind cannot
        // compile without a reason string here.
        val reason = when (conflict.kind) {
            ConflictKind.ChangedBoth -> R.string.conflict_changed_both
            ConflictKind.RemovedOnWorkspace -> R.string.conflict_removed_on_workspace
            ConflictKind.RemovedHere -> R.string.conflict_removed_here
        }
        Text(stringResource(reason), color = muted, fontSize = 14.sp)
        // A note removed on the workspace has no workspace version to show.
        if (conflict.kind != ConflictKind.RemovedOnWorkspace) {
            // Joins remoteTitle with the first non-blank line of remoteBody. For example, title
            // "Plan" and body "\n  \nBuy milk" give "Plan · Buy milk". When both are null, the
            // line is empty and skipped.
            val remoteLine = listOfNotNull(conflict.remoteTitle, conflict.remoteBody?.lineSequence()?.firstOrNull { it.isNotBlank() })
                .joinToString(" · ")
            if (remoteLine.isNotBlank()) {
                Text(
                    stringResource(R.string.conflict_workspace_version, remoteLine),
                    color = muted,
                    fontSize = 13.sp,
                    maxLines = 2,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextButton(onClick = { choose(true) }, enabled = canChoose, content = keepMineButton)
            TextButton(onClick = { choose(false) }, enabled = canChoose, content = takeWorkspaceButton)
        }
    }
}

/** While signed out, the workspace at LOCAL_PREVIEW_ORIGIN can be chosen instead of ORIGIN. */
@Composable
private fun LocalPreview(model: ConnectionModel) {
    // A tap passes the opposite of the current useLocalPreview to the model, so the option
    // toggles.
    Choice(selected = model.useLocalPreview, label = stringResource(R.string.connect_local_preview)) {
        model.chooseLocalPreview(!model.useLocalPreview)
    }
}

/**
 * A full-width tappable label used as a radio-like option. Being selected only changes its
 * background and text colour; the caller decides what pick does.
 */
@Composable
private fun Choice(selected: Boolean, label: String, pick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) accentSoft else Color.Transparent)
            .clickable(onClick = pick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = if (selected) accent else ink,
        fontSize = 15.sp,
    )
}

@Composable
private fun Headline(text: String) {
    Text(text, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun Body(text: String) {
    // Blank text draws nothing, which callers rely on to skip empty facts, messages and reports.
    if (text.isBlank()) return
    Text(text, color = ink, fontSize = 16.sp, lineHeight = 24.sp)
}

@Composable
private fun Action(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The label colour is set on the inner Text, so a disabled button keeps its label but shows it
    // in muted colour.
    TextButton(onClick = onClick, enabled = enabled) {
        Text(label, color = if (enabled) accent else muted, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Parses an ISO-8601 instant and formats it in the device's zone as day, short month and 24-hour
 * time. Any parse or format exception yields an empty string, so the last-sync line still renders
 * without a time.
 */
private fun longWhen(iso: String): String = try {
    DateTimeFormatter.ofPattern("d MMM HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(iso))
} catch (_: Exception) {
    ""
}
