/*
 * Supplies two RowScope text lambdas for button slots, the launcher label in ink and a cancel
 * label in muted, each created once and shared.
 */
package com.obdalia.arengo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obdalia.arengo.R

val launcherButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.launcher), color = ink) }
val cancelShellButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel), color = muted) }
