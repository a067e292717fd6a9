package com.evtato.rallycrew.ui.screens

// Ignores the throwable it is given.
internal object EwrcNoOpFinish : (Throwable) -> Unit {
    /**
     * Empty body: passing this where a handler is required drops the error silently.
     */
    override fun invoke(error: Throwable) {}
}
