/*
 * Click callback that stores the captured ad in the shared toDelete state, where readers of that
 * state see it.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.runtime.MutableState
import com.evtato.rallycrew.data.Ad

private class SelectAdForDelete(
    private val ad: Ad,
    private val toDelete: MutableState<Ad?>,
) : () -> Unit {
    override fun invoke() {
        toDelete.value = ad
    }
}
