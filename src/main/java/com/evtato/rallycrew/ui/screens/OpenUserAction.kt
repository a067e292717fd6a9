/*
 * Wraps a profile so that invoking it hands the profile's uid to onOpenUser.
 */
package com.evtato.rallycrew.ui.screens

import com.evtato.rallycrew.data.UserProfile

private class OpenUserAction(
    private val onOpenUser: (String) -> Unit,
    private val profile: UserProfile,
) : () -> Unit {
    override fun invoke() = onOpenUser(profile.uid)
}
