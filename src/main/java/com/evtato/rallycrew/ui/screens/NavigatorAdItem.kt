/*
 * Shows the ad at a given lazy-list index as an AdCard, inset 16dp horizontally, whose click opens
 * that ad by id.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.ui.AdCard

internal class NavigatorAdItem(val items: List<Ad>, val onOpenAd: (String) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items; an index past its end throws.
        val ad = items[i]
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            AdCard(ad, { onOpenAd(ad.id) })
        }
    }
}
