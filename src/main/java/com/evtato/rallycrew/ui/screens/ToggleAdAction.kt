/*
 * Click callback that launches a coroutine in the given scope and asks the repository to set the
 * ad's open flag.
 */
package com.evtato.rallycrew.ui.screens

import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleAdAction(
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val ad: Ad,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once. The value sent is the inverse of ad.open as captured: an open ad
        // sends false.
        scope.launch { repo.setAdOpen(ad.id, !ad.open) }
    }
}
