/*
 * Keeps the text pieces for remove confirmations, page actions and input hints as top-level
 * lambdas, so each is one shared instance rather than a new lambda per use. The RowScope values go
 * into button-style content slots. titleHint and bodyHint take no receiver and set their own font
 * sizes, which suits placeholder slots.
 */
package com.obdalia.arengo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.obdalia.arengo.R

val keepBothButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.keep_both)) }
val removeTitle: @Composable () -> Unit = { Text(stringResource(R.string.remove_title)) }
val removeBody: @Composable () -> Unit = { Text(stringResource(R.string.remove_body)) }
val removeButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.remove)) }
/**
 * This renders the same R.string.cancel text as cancelButton, but it is a separate value.
 */
val cancelMemoryButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
val newPageButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.new_page), color = accent) }
val backButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.back), color = accent) }
val removeButtonMuted: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.remove), color = muted) }
/**
 * At 28.sp against bodyHint's 18.sp, the title hint draws larger, and both sizes scale with the
 * user's font size setting.
 */
val titleHint: @Composable () -> Unit = {
    Text(stringResource(R.string.title_hint), color = muted, fontSize = 28.sp)
}
val bodyHint: @Composable () -> Unit = {
    Text(stringResource(R.string.body_hint), color = muted, fontSize = 18.sp)
}
