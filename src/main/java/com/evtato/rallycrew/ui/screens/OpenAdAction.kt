package com.evtato.rallycrew.ui.screens

import com.evtato.rallycrew.data.Ad

/**
 * Passes only the ad's id to the callback, not the ad.
 */
private class OpenAdAction(
    private val onOpenAd: (String) -> Unit,
    private val ad: Ad,
) : Function0<Unit> {
    override fun invoke() = onOpenAd(ad.id)
}
