/*
 * Click callback that passes the captured ad's id to onOpenAd.
 */
package com.evtato.rallycrew.ui.screens

import com.evtato.rallycrew.data.Ad

internal class OpenAdAction(private val onOpenAd: (String) -> Unit, private val ad: Ad) : () -> Unit {
    override fun invoke() { onOpenAd(ad.id) }
}
