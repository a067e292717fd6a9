/*
 * Clears the shared open-chat id when its owning effect is disposed.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.evtato.rallycrew.RallyCrewApp

internal class ChatOpenIdReset : DisposableEffectResult {
    override fun dispose() {
        RallyCrewApp.openChatId.value = null
    }
}
