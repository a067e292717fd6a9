/*
 * Shows the section heading for available navigators with their count in brackets, so an empty
 * list shows "(0)".
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.evtato.rallycrew.data.Ad

internal class NavigatorsTitleItem(private val navs: List<Ad>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        SectionTitle(title = "Navigatori disponibili (${navs.size})")
    }
}
