/*
 * Renders one row of a lazy list of pages. It looks up the page summary by index, shades the row
 * when that page is the model's open page, and asks the model to open it on click. The row shows
 * the title, then the excerpt or a localized fallback, then an optional short timestamp.
 */
package com.obdalia.arengo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdalia.arengo.R
import com.obdalia.arengo.memory.PageSummary

class PageItemContent(private val items: List<PageSummary>, private val model: MemoryModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or the lookup throws before anything is drawn.
        val page = items[i]
        val active = model.open?.id == page.id
        Column(
            Modifier.fillMaxWidth()
                .background(if (active) accentSoft else panel)
                .clickable { model.openPage(page.id) }
                .padding(horizontal = 20.dp, vertical = 14.dp),
        ) {
            Text(page.title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty excerpt is replaced by the localized empty-page string, so the second line
            // always shows text.
            Text(page.excerpt.ifEmpty { stringResource(R.string.empty_page) }, color = muted, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            val stamp = shortWhen(page.updatedAt)
            // When shortWhen yields nothing, the timestamp row is skipped entirely and no blank
            // padded line is left.
            if (stamp.isNotEmpty()) {
                Text(stamp, color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}
