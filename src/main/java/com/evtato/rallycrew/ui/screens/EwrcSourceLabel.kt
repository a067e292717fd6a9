/*
 * Builds a one-line label naming the kind of eWRC source, with a race count appended when
 * positive.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evtato.rallycrew.data.EwrcKind
import com.evtato.rallycrew.data.EwrcLink

@Composable
internal fun RowScope.EwrcSourceLabel(kind: EwrcKind, link: EwrcLink) {
    // With starts = 3 the suffix reads " (3 gare)"; zero or negative adds nothing.
    Text(
        "Risultati eWRC da ${kind.label}" +
            if (link.starts > 0) " (${link.starts} gare)" else "",
    )
}
