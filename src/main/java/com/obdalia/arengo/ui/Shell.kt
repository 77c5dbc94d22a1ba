/*
 * Builds the app's top-level screen. On the left is a 160dp column of place buttons, with the
 * connection state under Connect and the launcher offer at its foot; beside it is the pane for the
 * chosen place. It takes the memory and connection view models from the enclosing owner. It saves
 * the memory draft on stop, and re-reads pages on resume and whenever the connection's generation
 * changes. The chosen place and the open dialog live in saveable state, so they survive the
 * activity being recreated. Small helpers turn places and connection states into string resources,
 * and banner picks the line about the workspace link shown over the page list.
 */
package com.obdalia.arengo.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obdalia.arengo.BuildConfig
import com.obdalia.arengo.R
import com.obdalia.arengo.account.Connection
import com.obdalia.arengo.account.ConnectionModel

/**
 * The app's shell: the places on the left, the open place beside them.
 */
@Composable
fun ArengoApp() {
    // Both models come from the enclosing ViewModelStoreOwner, so recomposition gets the same
    // instances; the tests' App reads them back from the activity with these same factories.
    val memory: MemoryModel = viewModel(factory = MemoryModel.Factory)
    val connection: ConnectionModel = viewModel(factory = ConnectionModel.Factory)
    // Starts on Memory, as ShellTest expects; rememberSaveable keeps the choice through
    // recreation.
    var place by rememberSaveable { mutableStateOf(Place.Memory) }
    var offeringLauncher by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current

    // The draft is saved when the app leaves the screen; pages are read again when it comes back.
    DisposableEffect(owner, memory) {
        // The effect is keyed on owner and memory, so if either changes the old observer is
        // disposed and a new one is added, and events never reach a stale model.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> memory.flush()
                Lifecycle.Event.ON_RESUME -> memory.refresh()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // A DisposableEffect block must end in a DisposableEffectResult, and this one is built
        // from the same owner and observer that were just registered.
        ObserverDisposer(owner, observer)
    }
    // Runs on first composition and again each time generation takes a new value, cancelling any
    // run still going, so the page list is re-read after changes on the connection side.
    LaunchedEffect(connection.generation) { memory.refresh() }

    if (offeringLauncher) {
        // Every way out clears offeringLauncher. Confirm then asks for the home screen with
        // ACTION_MAIN and CATEGORY_HOME, and FLAG_ACTIVITY_NEW_TASK lets the start work from
        // whatever Context LocalContext gives. The confirm button reuses launcherButton, so two
        // controls carry that label while the dialog is up.
        AlertDialog(
            onDismissRequest = { offeringLauncher = false },
            text = { Text(stringResource(R.string.launcher_note)) },
            confirmButton = {
                TextButton(onClick = {
                    offeringLauncher = false
                    context.startActivity(
                        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }, content = launcherButton)
            },
            dismissButton = { TextButton(onClick = { offeringLauncher = false }, content = cancelShellButton) },
        )
    }

    // background comes before safeDrawingPadding, so the ground colour fills behind the system
    // bars while the content stays clear of them.
    Row(Modifier.fillMaxSize().background(ground).safeDrawingPadding()) {
        Column(Modifier.width(160.dp).fillMaxHeight().padding(vertical = 16.dp)) {
            // Buttons follow the declaration order of Place.entries, and the current one is drawn
            // in accent.
            Place.entries.forEach { entry ->
                TextButton(onClick = { place = entry }) {
                    Text(stringResource(label(entry)), color = if (entry == place) accent else ink, fontSize = 17.sp)
                }
                // Only the Connect entry carries the connection state line beneath it.
                if (entry == Place.Connect) {
                    Text(
                        stringResource(state(connection.connection)),
                        color = muted, fontSize = 13.sp,
                        modifier = Modifier.padding(start = 12.dp, bottom = 8.dp),
                    )
                }
            }
            // The weighted spacer takes the leftover height and pushes the launcher button to the
            // bottom.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { offeringLauncher = true }, content = launcherButton)
        }
        // maxWidth is the pane's own width, after the 160dp column and the insets. A 1280dp-wide
        // screen leaves roughly 1120dp, over 600, so Memory shows two panes; a 400dp one leaves
        // about 240dp and shows one.
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
            when (place) {
                Place.Memory -> MemoryPane(memory, twoPane = maxWidth >= 600.dp, banner = banner(connection))
                Place.Chats -> Page(R.string.chats_title, stringResource(R.string.chats_body))
                Place.Connect -> ConnectPlace(connection)
                Place.About -> Page(
                    R.string.about,
                    stringResource(R.string.about_body),
                    stringResource(R.string.about_company),
                    stringResource(R.string.about_version, BuildConfig.VERSION_NAME),
                )
            }
        }
    }
}

@Composable
private fun Page(title: Int, vararg lines: String) {
    Column(
        Modifier.fillMaxSize().background(writing).padding(horizontal = 28.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(stringResource(title), color = ink, fontSize = 28.sp, fontWeight = FontWeight.Medium)
        lines.forEach { Text(it, color = ink, fontSize = 16.sp, lineHeight = 24.sp) }
    }
}

/**
 * The when is exhaustive, so adding a Place will not compile until it has a label.
 */
private fun label(place: Place): Int = when (place) {
    Place.Memory -> R.string.memory
    Place.Chats -> R.string.chats
    Place.Connect -> R.string.connect
    Place.About -> R.string.about
}

/**
 * Connected splits on reached, while Starting and Approving share the signing-in text.
 */
private fun state(connection: Connection): Int = when (connection) {
    Connection.Checking -> R.string.state_checking
    is Connection.Connected -> if (connection.reached) R.string.state_connected else R.string.state_not_reached
    Connection.Starting, is Connection.Approving -> R.string.state_signing_in
    is Connection.Waiting -> R.string.state_waiting
    is Connection.SignedOut -> R.string.state_signed_out
    Connection.LocalOnly -> R.string.state_local_only
}

/** What the page list says of the link with the workspace. */
@Composable
private fun banner(model: ConnectionModel): String {
    // Without a link the banner says pages stay local. Otherwise the checks run in order and the
    // first match wins, so a signed-in account that differs from the link's shows the
    // other-account text even when conflicts are pending.
    val link = model.link ?: return stringResource(R.string.banner_local_only)
    val connection = model.connection
    val folder = link.remoteRootTitle
    return when {
        connection is Connection.LocalOnly || connection is Connection.SignedOut ->
            stringResource(R.string.banner_linked_signed_out, folder)
        connection is Connection.Connected && connection.accountId != link.accountId ->
            stringResource(R.string.banner_linked_other_account, folder)
        model.conflicts.isNotEmpty() -> stringResource(R.string.banner_linked_conflicts, folder, model.conflicts.size)
        link.lastSyncAt == null -> stringResource(R.string.banner_linked_never, folder)
        else -> stringResource(R.string.banner_linked, folder)
    }
}
