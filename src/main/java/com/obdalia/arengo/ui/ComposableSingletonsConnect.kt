/*
 * Holds ready-made composable lambdas that show localized strings from R.string. Each one is built
 * once when the file loads and reused wherever it is passed. The ones without a receiver fit title
 * and body slots. The RowScope ones fit slots whose content runs in a RowScope, such as Material 3
 * button content. The variants differ only in the string and in the color passed to Text.
 */
package com.obdalia.arengo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obdalia.arengo.R

val disconnectTitle: @Composable () -> Unit = { Text(stringResource(R.string.disconnect_title)) }
val disconnectBody: @Composable () -> Unit = { Text(stringResource(R.string.disconnect_body)) }

/**
 * With no color argument, Text falls back to its default content color from the surrounding slot,
 * unlike the variants below.
 */
val disconnectButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.disconnect)) }
val cancelButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }

/**
 * This shows the same string as cancelButton, but in the muted color instead of the slot default.
 */
val cancelButtonMuted: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel), color = muted) }

val signOutButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.sign_out), color = muted) }
val disconnectButtonMuted: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.disconnect), color = muted) }

val keepMineButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.keep_mine), color = accent) }
val takeWorkspaceButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.take_workspace), color = accent) }
