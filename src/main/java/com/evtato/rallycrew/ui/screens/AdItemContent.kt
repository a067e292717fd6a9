/*
 * Renders one ad in a lazy list as its card, which calls onOpenAd when clicked, with two buttons
 * beneath it. The first button launches a coroutine on the given scope to change the ad's open
 * flag through the repository. The second button only writes the ad into the shared toDelete
 * state, so deleting is up to whatever reads that state.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.ui.AdCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AdItemContent(
    private val items: List<Ad>,
    private val onOpenAd: (Ad) -> Unit,
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val toDelete: MutableState<Ad?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val ad = items[index]
        Column {
            AdCard(ad = ad, onClick = { onOpenAd(ad) })
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Flips the ad: an open ad is closed, and a closed one reopened. The
                            // label below uses the same open test.
                            repo.setAdOpen(
                                id = ad.id,
                                open = !ad.open,
                            )
                        }
                    },
                ) {
                    // Open ads show Reject and closed ads show Approve, so the label names what a
                    // click will do.
                    Text(if (ad.open) "Reject" else "Approve")
                }
                // Nothing is removed here: the ad replaces whatever toDelete held before.
                TextButton(onClick = { toDelete.value = ad }) {
                    Text("Delete")
                }
            }
        }
    }
}
